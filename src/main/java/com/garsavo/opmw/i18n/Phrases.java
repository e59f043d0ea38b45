/*
 * Keeps the app's UI text in one key-to-text map: built-in English defaults are written first,
 * then text bundled in an asset and text from per-language JSON files is laid over them.
 * applyLanguage is the entry point. It looks up a language record in the database and applies the
 * cached file if one exists; if not, downloadAndApplyLanguage fetches the file on a background
 * thread, saves it and applies it. A successful apply updates currentWorkingLanguageCode, stores
 * the choice in the user or registration preferences, and calls back the foreground activity on
 * the UI thread. Most failures fall back to the defaults, and a file that cannot be applied is
 * deleted. keepLanguages and removeRegistrationLanguages prune cached files against lists from the
 * server and trigger downloads where needed, while getPhrase returns the key itself when no text
 * is known.
 */
package com.garsavo.opmw.i18n;

import android.app.Activity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Language;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Simple class that handles the application's language phrases.
 * 
 */
public class Phrases
{
	/**
	 * Holds a phrase key and its value.
	 */
	public class PhraseHolder
	{
		/**
		 * Identity of the phrase: equals compares only this field, so two holders with the same
		 * key match even if their text differs.
		 */
		private String key;
		/**
		 * Display text for the key; when the key has no entry in the map, getPhrasePair puts the
		 * key itself here.
		 */
		private String value;
		
		public PhraseHolder(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		public String getKey()
		{
			return this.key;
		}

		public String getValue()
		{
			return this.value;
		}

		/**
		 * Changing the key also changes which holders this one is equal to, because equals looks
		 * at the key alone.
		 */
		public void setKey(String key)
		{
			this.key = key;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		/**
		 * Returns the text rather than the key, so anything that renders the holder through
		 * toString shows the phrase, or the key when it was missing.
		 */
		@Override
		public String toString()
		{
			return this.value;
		}

		/**
		 * Equality by key only: ("yes", "Yes") equals ("yes", "Oui"), which lets list lookups find
		 * a phrase whatever its current translation.
		 */
		@Override
		public boolean equals(Object o)
		{
			return ((PhraseHolder) o).getKey().equals(this.getKey());
		}

	}

	private static final boolean DBG = false;
	private static final String LOG_TAG = "Phrases";

	/**
	 * Stores the language phrases.
	 */
	private HashMap<String, String> phrases = new HashMap<String, String>();

	/**
	 * Stores the language code for the currently selected language.
	 */
	private String currentWorkingLanguageCode;

	/**
	 * Stores the location of the language file for the current language.
	 */
	private File languageFile = null;

	/**
	 * Application context.
	 */
	private ApplicationState appState = null;

	/**
	 * Constructor.
	 * 
	 * @param appState
	 *            Application context.
	 */
	public Phrases(ApplicationState appState)
	{
		// The constructor does not fill the map, so getPhrase returns raw keys until
		// setDefaultPhrases or an applyLanguage call has run.
		this.appState = appState;		
		// Starts as the built-in default code even though no phrases are loaded yet; applyLanguage
		// and getCurrentWorkingLanguageCode compare against the same literal.
		this.currentWorkingLanguageCode = "defen";
	}	

	/**
	 * Restores the default English phrases and marks the default language as current.
	 */
	private void applyDefaultLanguage()
	{
		// restore default english phrases.
		this.setDefaultPhrases();
		// setDefaultPhrases only puts entries and never removes any, so a key present only in a
		// previously loaded language keeps its translated text after this reset.
		this.currentWorkingLanguageCode = "defen";
		
		// Tells the foreground activity to redraw with the restored text; this runs after the code
		// is reset, so a listener reading getCurrentWorkingLanguageCode sees the default code.
		this.languagePhrasesUpdated();
	}
	
	
	/**
	 * Synchronized on this instance, like getPhrase, getPhrasePair and setDefaultPhrases, so a
	 * lookup waits until a whole language has been written instead of seeing a half-updated map.
	 * Returns false for any exception during parsing, so callers only need to check the result.
	 */
	private synchronized boolean applyPhrases(String phrasesString, boolean discardDefaults)
	{
		try
		{
			// With discardDefaults false the English defaults and asset overlay are reloaded
			// first, so keys missing from the language JSON still show English text. With true the
			// JSON is laid over whatever the map already holds.
			if (!discardDefaults)
			{
				// setDefaultPhrases itself calls applyPhrases with discardDefaults true for the
				// asset, so the order is: defaults, then asset text, then this language's JSON,
				// each overwriting the one before.
				this.setDefaultPhrases();				
			}
			
			// A string that is not a JSON object throws here and ends in the catch below,
			// returning false without touching the map beyond the defaults already restored.
			JSONObject phrasesObject = new JSONObject(phrasesString);
			// The parser is given the shared map to write entries into; its boolean alone decides
			// whether listeners are told and what the caller sees.
			boolean parsed = Parser.parseLanguageFile(phrasesObject, this.phrases);			
			
			if (parsed)
			{				
				// Listeners are notified only when parsing succeeded; a failed parse leaves the UI
				// to the caller's fallback, which usually calls applyDefaultLanguage and notifies
				// from there.
				this.languagePhrasesUpdated();				
			}
			
			// Callers use false to delete the source file and fall back to defaults.
			return parsed;
		}
		catch (Exception e)
		{
			return false;
		}
	}
		
	/**
	 * Called from the UI thread and from the download thread, so the callback is always posted
	 * through runOnUiThread rather than invoked directly. With no active activity nothing is
	 * notified and the change shows up only when screens next read their phrases.
	 */
	private void languagePhrasesUpdated()
	{
		// The activity is read once and captured; if another activity becomes active before the
		// runnable runs, the one captured here still receives the callback.
		final Activity activeActivity = this.appState.getActiveActivity();
		if (activeActivity != null)
		{
			activeActivity.runOnUiThread(new Runnable()
			{
				// Only activities that implement ApplicationEventListener get onLanguageUpdate;
				// any other active activity is skipped silently.
				@Override
      			public void run()
      			{
      				// if the activity implements the listener, callback.
      				if (activeActivity instanceof ApplicationEventListener)
      				{
      					((ApplicationEventListener) activeActivity).onLanguageUpdate();
      				}
      			}
			});
			
		}	
	}
	
	/**
	 * Download and save the specified language file.
	 * 
	 * @param language 
	 */
	private void downloadAndApplyLanguage(final Language language, final boolean updatePrefs)
	{
		// All work runs on a new thread and this method returns at once, so the caller learns the
		// outcome only through onLanguageUpdate and the stored preferences. updatePrefs chooses
		// the registration flow: the download URL, the file location and which preference store
		// receives the code.
		Thread languageDownloadThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Names the thread so it can be told apart in thread dumps and logs.
				Thread.currentThread().setName("DownloadAndParseLanguagesThread");
				
				// Any exception that escapes the steps below is caught at the end and ends the
				// thread quietly. For example, a null language fails on its first use here, and in
				// that case the defaults are not applied.
				try
				{	
					// initialize directory.
					File languageFolder = new File(Path.LANGUAGE_DIRECTORY);
							
					// create the directory if necessary
					boolean existsOnSdCard = FileUtils.ensureDirectory(Path.LANGUAGE_DIRECTORY);			
							
					// Without a writable language directory nothing can be cached, so the defaults
					// are restored and the user gets the write-error toast.
					if (!existsOnSdCard)
					{
						// we could not write to the SD card for some reason
						Phrases.this.applyDefaultLanguage();
						// The message is passed as a phrase key and an error code rather than as
						// text, so the toast can be localized with whatever phrases are loaded at
						// that moment.
						Messenger.displayToast("sd_card_write_error", ErrorCode.DIRECTORY_COULD_NOT_BE_CREATED, Phrases.this.appState);
						// Returns before any download; currentWorkingLanguageCode is already reset
						// to the default code by applyDefaultLanguage.
						return;
					}
					
					// create a holder to capture the value from the download utility
					ValueHolder<Integer> holder = new ValueHolder<Integer>(ErrorCode.NO_ERROR);
					
					// Assigned only in the regular-language branch; the registration branch hands
					// its parsed JSON straight to the callback instead.
					String jsonData;										
					
					// used for registration
					if (updatePrefs)
					{
						// download registration language file.
						Phrases.this.languageFile = null;
						// The registration URL is built from the language code, while the regular
						// branch below uses the numeric id. The null check after this call assumes
						// the callback has finished before the call returns.
						SyncUtils.genericDownloadAndParse(Phrases.this.appState, Request.getRegistrationLanguageURL(Phrases.this.appState, language.getCode()), new SyncUtils.RunnableArg()
						{
							@Override
							public void run(JSONObject firstParameter)
							{
								try
								{
									// Set to registration language.
									Parser.parseRegistrationLanguages(firstParameter, Phrases.this.appState);
									// This path must match the registration name built in
									// getLanguageFile, and removeRegistrationLanguages strips the
									// same prefix and suffix to get the code back: code fr gives
									// REGISTRATION_LANGUAGE_DIRECTORY/registration_fr.json. In
									// this branch languageFile is cleared before the download and
									// assigned only here, inside the callback; if it is still null
									// afterwards, the defaults are applied instead.
									Phrases.this.languageFile = new File(Path.REGISTRATION_LANGUAGE_DIRECTORY + "/" + "registration_" + language.getCode() + ".json");
								}
								catch (Exception e)
								{
									// languageFile stays null, so the defaults are applied below.
								}
								
							}
						});
						
						if (Phrases.this.languageFile == null)
						{
							// Covers both a failed download and an exception in the callback,
							// since either one leaves languageFile null.
							Phrases.this.applyDefaultLanguage();
							return;
						}
					}
					else // used for normal language file
					{					
						// download the file from the server.	
						jsonData = Phrases.this.appState.connector.downloadString(Request.getLanguageURL(Phrases.this.appState, language.getId()), holder, 0, true);
					
						// abort if the download did not succeed.
						if (holder.getValue() != ErrorCode.NO_ERROR)
						{
							// holder starts as NO_ERROR, so only an error code written by
							// downloadString during the call leads to this fallback.
							Phrases.this.applyDefaultLanguage();
							// Nothing was written to disk yet in this branch, so there is no file
							// to delete.
							return;
						}
						
						// attempt to parse the file
						JSONObject jsonObject;
						
						// The raw response must be a JSON object; anything else, including an
						// empty body, leads to defaults.
						try
						{
							// Parsed in its own try so a malformed response is told apart from a
							// failure while saving, which also cleans up a file.
							jsonObject = new JSONObject(jsonData);
						}
						catch (Exception e)
						{
							// No file exists yet at this point, so restoring defaults is the whole
							// recovery.
							Phrases.this.applyDefaultLanguage();
							return;
						}
						
						
						// parse the language from the response.
						Language firstLanguage = null;
						try
						{
							// parseLanguage builds the language record, including its code and
							// phrase block, from the response. An id of -1 counts as invalid in
							// the next check.
							firstLanguage = Parser.parseLanguage(jsonObject);	
							
							// sanity check the language before proceeding; if invalid, abort.
							if (firstLanguage == null || firstLanguage.getId() == -1)
							{
								// A missing record or id -1 is treated as an unusable response and
								// nothing is saved.
								Phrases.this.applyDefaultLanguage();
								return;
							}
							
							// update current phrase location.
							Phrases.this.languageFile = new File(languageFolder, firstLanguage.getCode());
							
							// save the phrases to the language file.
							if (FileUtils.ensureDirectory(languageFolder.getAbsolutePath()))
							{
								// Only the phrase block is saved, under the code taken from the
								// response. getLanguageFile builds the same bare-code name inside
								// the same folder, and this is what lets a later applyLanguage
								// find the cached copy without downloading again.
								Parser.saveJSONtoFile(firstLanguage.getPhrases(), Phrases.this.languageFile.getAbsolutePath(), Phrases.this.appState, false);
							}
						}
						catch (Exception e)
						{
							// we have a file; attempt to remove it.
							try
							{
								// If parseLanguage itself threw, firstLanguage is still null and
								// this line throws too; the inner catch absorbs it and the
								// fallback below still runs.
								File failedFile = new File(languageFolder, firstLanguage.getCode());
								// Removes a file that may be partly written, so the next
								// applyLanguage sees no file and downloads again instead of
								// reading a broken cache.
								failedFile.delete();
							}
							catch (Exception ex)
							{
								// ignore!
							}
							
							// we gotta fall back to default.
							Phrases.this.applyDefaultLanguage();	
							// Ends the thread after the fallback; the lines below only run when
							// the file was saved, or was located in the registration branch.
							return;
						}
					
					}
					
					// apply the language.
					boolean applied = Phrases.this.applyPhrases(Parser.readStringFromFile(Phrases.this.languageFile.getAbsolutePath(), Phrases.this.appState), false);
					
					// cannot apply phrases?  There is probably an error in the file.  Fall back to default.
					if (!applied)
					{						
						// A file that fails to apply is deleted, so the next applyLanguage call
						// finds it missing and starts a fresh download instead of retrying the
						// same content.
						Phrases.this.languageFile.delete();
						// Restores English text and resets the current code, so preferences are
						// not updated with a language that did not load.
						Phrases.this.applyDefaultLanguage();	
						return;
					} 
					else
					{						
						// Records the requested language's code, which is the value the preference
						// stores receive below.
						Phrases.this.currentWorkingLanguageCode = language.getCode();
						
						// update user preferences.
						if (Phrases.this.appState.db != null && !updatePrefs)
						{
							// Regular languages are stored per user id under
							// user_pref_language_code, the same key applyLanguage reads to decide
							// whether the preferred language changed.
							Phrases.this.appState.db.setUserPreference(PrefsUtils.getUserId(Phrases.this.appState), 
									"user_pref_language_code", 
									Phrases.this.currentWorkingLanguageCode);
						}
						// update registration preferences.
						else if (Phrases.this.appState.db != null && updatePrefs)
						{
							// Registration languages go to the registration preference instead of
							// the per-user one. Both branches require a database; without one the
							// language is applied but no choice is stored.
							PrefsUtils.setRegistrationLanguageCode(Phrases.this.appState, Phrases.this.currentWorkingLanguageCode);
						}
					}
					
					// we're done; it's important to note we're in a new thread here, so NO UI EVENTS EXCEPT VIA A TOAST.
				}
				catch (Exception e)
				{
					// ignore!
				}				
			}
		});
		
		// Nothing tracks or cancels this thread. Overlapping calls each run to completion, and
		// whichever finishes last decides the loaded phrases, languageFile and the current code.
		languageDownloadThread.start();
	}
	
	/**
	 * Looks for valid existing language file on the specified file system.  If no language file
	 * is found, it first attempts to download it, then apply it.
	 * 
	 * @param languageCode
	 * @param registrationLanguage
	 * @return false if the language file is being downloaded, true otherwise.
	 */
	public boolean applyLanguage(String languageCode, boolean registrationLanguage)
	{	
		// this is the default language we can apply already.
		if (languageCode.equals("defen"))
		{
			// restore default english phrases.
			this.applyDefaultLanguage();
			
			// Applies the defaults synchronously, so this branch never waits on a download.
			this.languagePhrasesUpdated();
			
			// Returns before any database access, so the stored preferred language is left as it
			// was.
			return true;
		}
		// developer mode: use the phrase keys as values.
		else if (languageCode.equals("devkeys"))
		{
			// The parser is given the shared map in developer mode; the map is not reset to
			// defaults first, so any keys loaded before stay in it.
			Parser.useLanguageKeysAsValues(this.phrases);
			
			// Notification is posted before currentWorkingLanguageCode is set on the next line;
			// when this runs on the UI thread the posted callback executes later and sees the new
			// code.
			this.languagePhrasesUpdated();
			
			// mark the currently selected language.
			this.currentWorkingLanguageCode = languageCode;
			
			// update user preferences.
			if (this.appState.db != null)
			{
				// Unlike the default-language branch, developer mode is stored as the preferred
				// language, so it is what getStringUserPreference returns afterwards.
				this.appState.db.setUserPreference(PrefsUtils.getUserId(this.appState), 
						"user_pref_language_code", 
						languageCode);
			}
			
			// True means no download was started; developer mode never needs a file.
			return true;			
		}
		
		Language language = null;
		// With no database, language stays null and the method returns below without changing
		// anything.
		if (this.appState.db != null)
		{		
			// check registration if we are registering.
			if (registrationLanguage)
			{
				// fetch the registration language.
				language = this.appState.db.getRegistrationLanguage(languageCode);
			}
			else
			{
				// fetch the regular customer language.
				language = this.appState.db.getCustomerLanguage(PrefsUtils.getCustId(this.appState), languageCode);
			}
		}
		
		// An unknown code, or no database, returns true meaning "not downloading" without changing
		// the phrases, the current code or any preference.
		if (language == null)
		{
			// Callers that treat true as "applied" should note that here nothing was applied at
			// all.
			return true;
		}
		
		// update user preference if needed.
		String userPreferredLanguage = this.appState.db.getStringUserPreference(PrefsUtils.getUserId(this.appState), "user_pref_language_code", "defen");
		
		// db is non-null here because language can only be set inside the database check above.
		// The stored preference defaults to the default code, so choosing any other code on a
		// fresh install triggers the update.
		if (!userPreferredLanguage.equals(languageCode))
		{
			// Runs before the file is checked or applied, so it happens even when the apply below
			// later fails and falls back to defaults.
			Updater.updatePreferredLanguage(languageCode, this.appState);
		}
		
		// location of language file.  This is where we're going to look for the file.
		File languageFile = Phrases.getLanguageFile(languageCode, registrationLanguage, this.appState);

		// file is unknown or does not exist; download it before proceeding.
		if (languageFile == null || !languageFile.exists())
		{
			// Also taken when getLanguageFile returned null because the directory could not be
			// created; the download thread then fails its own directory check and applies the
			// defaults.
			this.downloadAndApplyLanguage(language, registrationLanguage);
			// False is the only result that means the language is still pending; the
			// onLanguageUpdate callback later reports completion.
			return false; // the file is being downloaded.
		}
		
		// the file exists, so continue.
		if (languageFile != null && languageFile.exists())
		{
			// Reads and parses the cached file on the caller's thread. With discardDefaults false,
			// keys the file lacks keep their English default text.
			boolean applied = this.applyPhrases(Parser.readStringFromFile(languageFile.getAbsolutePath(), this.appState), false);
			
			if (!applied)
			{
				// Deleting the unreadable file means a repeat call downloads a fresh copy instead
				// of failing on the same content again.
				languageFile.delete();
				// The current code is reset to the default and no preference is written, but true
				// is still returned below.
				this.applyDefaultLanguage();
			}
			else
			{
				// Set only after a successful parse, so a failed apply never leaves this field
				// naming a language whose text was not loaded.
				this.currentWorkingLanguageCode = languageCode;
				
				// update user preferences.
				if (this.appState.db != null)
				{
					// Written after every successful apply, including when the code already
					// matched the stored preference.
					this.appState.db.setUserPreference(PrefsUtils.getUserId(this.appState), 
							"user_pref_language_code", 
							languageCode);
				}
			}
		}

		// True here means no download is pending, not that the requested language is now active.
		return true;		
	}

	/**
	 * Get the file containing the necessary language peferences.
	 * 
	 * @param code
	 *            Language code.
	 * @param registration
	 *            Whether this is a registration language.
	 * @param appState
	 *            Application context.
	 */
	public static File getLanguageFile(String code, boolean registration, ApplicationState appState)
	{
		// Any exception while building the path returns null, which applyLanguage treats like a
		// file that does not exist.
		try
		{
			// if registration language, return the file name for the given language.
			if (registration)
			{
				// The registration branch neither creates the directory nor checks that the file
				// exists, so it returns a non-null File unless an exception occurs.
				return new File(Path.REGISTRATION_LANGUAGE_DIRECTORY + "/" + "registration_" + code + ".json");
			}
			else
			{
				// The regular-language folder has to exist before a path inside it can be relied
				// on, unlike the registration branch above.
				File languageFolder = new File(Path.LANGUAGE_DIRECTORY);
				
				// create the directory if necessary.
				boolean exists = FileUtils.ensureDirectory(Path.LANGUAGE_DIRECTORY);
				
				// if the language folder does not exist, we cannot determine what the language file is.
				if (!exists)
				{
					// Being static, this method still shows a toast through the given appState
					// when the folder cannot be created.
					Messenger.displayToast("sd_card_write_error", ErrorCode.DIRECTORY_COULD_NOT_BE_CREATED, appState);
					// Null tells the caller the location is unknown; applyLanguage responds by
					// starting a download, which repeats the directory check itself.
					return null;
				}
					
				// The file is named by the bare code with no extension, e.g. code de gives
				// LANGUAGE_DIRECTORY/de, which matches the name downloadAndApplyLanguage saves
				// under and the names keepLanguages compares.
				return new File(languageFolder, code);		
			}
		}
		catch (Exception ex)
		{
			return null;
		}
		
	}
	
	/**
	 * Get the currently select language.
	 * 
	 * @return See above.
	 */
	public String getCurrentWorkingLanguageCode()
	{
		// Changes only after a successful apply or a return to defaults; while a download is
		// pending it still reports the previous code.
		return this.currentWorkingLanguageCode;
	}
	
	/**
	 * Translate a language code into the correspnding phrase.
	 * 
	 * @param code
	 *            Language code.
	 */
	public final synchronized String getPhrase(String code)
	{
		// Synchronized with applyPhrases and setDefaultPhrases, so a lookup made while a language
		// is being applied waits until the whole map is written.
		String phrase = this.phrases.get(code);
		
		if (phrase == null)
		{
			// A missing key comes back as itself, e.g. getPhrase("no_such_key") returns
			// "no_such_key", so missing translations show up on screen as keys rather than as
			// null.
			return code;
		}
		else
		{
			return phrase;
		}
	}

	/**
	 * Retrieves both the key and value of a phrase.
	 * 
	 * @param code
	 *            Language code.
	 */
	public final synchronized PhraseHolder getPhrasePair(String code)
	{
		// Same lookup and fallback as getPhrase, but it keeps the key alongside the text for
		// callers that need both.
		String phrase = this.phrases.get(code);
		
		if (phrase == null)
		{
			// Key and value are the same string, so toString shows the key itself when no text is
			// known.
			return new PhraseHolder(code, code);
		}
		else
		{
			// A new holder is built on every call; changing its value with setValue does not
			// change the map.
			return new PhraseHolder(code, phrase);
		}
	}

	/**
	 * Delete the language files on the SD card that are not listed in the given language codes
	 * or whose flag is set.
	 * 
	 * This method also ascertains that the language for the newly selected customer by the user
	 * is downloaded if it is not already there.
	 * 
	 * @param languageCodes		- All the language codes that were downloaded from the server.
	 * @param listToKeep		- Flags for the associated language codes; a set flag means the file is deleted and downloaded again.
	 * @param selectedCode		- Language code corresponding to the new customer that was just selected to login.
	 */
	public void keepLanguages(ArrayList<String> languageCodes, ArrayList<Boolean> listToKeep, String selectedCode)
	{
		// delete all files in the language directory.
		File folder = new File(Path.LANGUAGE_DIRECTORY);
				
		// only clean up if the language folder is available.
		if (FileUtils.ensureDirectory(Path.LANGUAGE_DIRECTORY))
		{
			// loop through all files inside the language folder.
			for (File file: folder.listFiles())
			{				
				if (file == null)
				{
					continue;
				}
				
				// Each file is handled in its own try, so one failed lookup or delete does not
				// stop the rest of the folder from being checked.
				try
				{
					// Get the language code.
					String fileName = file.getName();
					
					// Find the index in the array list.
					int index = languageCodes.indexOf(fileName);
											
					// This file was not downloaded. Delete this file.
					if (index == -1)
					{
						// Names are compared with the raw codes, e.g. with codes [fr, de] and
						// flags [false, true], the file es is deleted here, de is deleted below
						// because its flag is set, and fr is kept.
						file.delete();			
					}
					else
					{
						// This file is present in the list. Check if it is to be kept or not.
						boolean toKeep = listToKeep.get(index);
						
						// Indicates that this file should be deleted.
						if (toKeep == true)
						{
							// A set flag deletes the cached copy, so the selected language further
							// down is downloaded again instead of read from the stale file.
							file.delete();
						}
					}		
				}
				catch (Exception ex)
				{
					// continue executing.
				}
			}
		}
		
		// retrieve the active language code.
		String activeCode = this.appState.db.getStringUserPreference(PrefsUtils.getUserId(this.appState), "user_pref_language_code", "defen");
		
		// get the language object for the newly chosen customer
		Language language = this.appState.db.getCustomerLanguage(PrefsUtils.getCustId(this.appState), selectedCode);
		
		// need to download the file.
		try
		{
			// default language active, so download the new one
			if (activeCode.equals("defen"))
			{
				// While the default language is active, the selected customer's language is always
				// downloaded, even if a cached file survived the cleanup.
				this.downloadAndApplyLanguage(language, false);
			}
			else // check the selected code in the language list. 
			{
				// Only whether the code is listed matters here; the index is then used to read its
				// flag from the parallel list.
				int index = languageCodes.indexOf(selectedCode);
				
				// An unlisted selected code had any cached file deleted in the loop above, so a
				// download is the only way to get it back.
				if (index == -1)
				{
					// this language is not in the list. download it.
					this.downloadAndApplyLanguage(language, false);
				}
				else
				{
					// Get whether this file should be downloaded again or not.
					boolean toKeep = listToKeep.get(index);
					
					// Need to download this new customer language file.
					if (toKeep == true)
					{
						// The language record is read from the database again just before
						// downloading, so the download sees the latest stored record.
						language = this.appState.db.getCustomerLanguage(PrefsUtils.getCustId(this.appState), selectedCode); // refresh to make sure all data is there
						// Its cached file was deleted in the loop above, so this download replaces
						// it rather than competing with an old copy.
						this.downloadAndApplyLanguage(language, false);
					}
					else // set the language here because nothing is being downloaded.
					{
						// A listed code with a clear flag kept its file, so applyLanguage can load
						// it right away; if the file is missing anyway, applyLanguage starts the
						// download itself.
						this.applyLanguage(selectedCode, false);
					}
				}
			}

		}
		catch (Exception ex)
		{
			// ignore!
		}
	}
	
	/**
	 * Removes the registration language files that are not in the given list and downloads the
	 * current registration language if needed.
	 * 
	 * @param languageCodes
	 */
	public void removeRegistrationLanguages(ArrayList<String>  languageCodes)
	{
		// delete all files in the registration language directory.
		File folder = new File(Path.REGISTRATION_LANGUAGE_DIRECTORY);
				
		// only clean up if the language folder is available.
		if (FileUtils.ensureDirectory(Path.REGISTRATION_LANGUAGE_DIRECTORY))
		{
			// loop through all files inside the language folder.
			for (File file: folder.listFiles())
			{				
				if (file == null)
				{
					continue;
				}
				
				// Each file is checked in its own try, so a failing name or delete does not end
				// the cleanup loop.
				try
				{
					// Get the language code.
					String fileName = file.getName().replace("registration_", "").replace(".json", "");
					
					// Only membership matters here; registration files carry no refresh flag,
					// unlike the customer language files.
					boolean found = languageCodes.contains(fileName);
											
					// This language is not in the list. Delete this file.
					if (!found)
					{
						// Removes registration languages the server no longer lists; the current
						// registration language is handled below.
						file.delete();			
					}
				}
				catch (Exception ex)
				{
					// continue executing.
				}
			}
		}
		
		// retrieve the active registration language code.
		String currentCode = PrefsUtils.getRegistrationLanguageCode(this.appState);
		
		// get the registration language object
		Language registrationLanguage = this.appState.db.getRegistrationLanguage(currentCode);
		
		// need to download the file.
		try
		{
			// default language active, so download
			if (currentCode.equals("defen"))
			{
				// With the default code active, a registration download is always requested, even
				// when a matching file is already cached.
				this.downloadAndApplyLanguage(registrationLanguage, true);
			}
			else // check the current code in the language list. 
			{
				// Only the -1 case is acted on; a listed code keeps its cached file and nothing is
				// applied or downloaded here.
				int index = languageCodes.indexOf(currentCode);
				
				// An unlisted current code had its file deleted in the loop above, so it is
				// fetched again in the registration flow.
				if (index == -1)
				{
					// this language is not in the list. download it.
					this.downloadAndApplyLanguage(registrationLanguage, true);
				}
			}

		}
		catch (Exception ex)
		{
			// ignore!
		}
	}	
	
	/**
	 * Store the default en-US phrases.
	 */
	public synchronized void setDefaultPhrases()
	{
		// Puts overwrite one key at a time and never clear the map; because the method is
		// synchronized, a concurrent getPhrase sees either the state before the whole reset or
		// after it. Values with %1$d or %2$s are positional format strings, e.g.
		// String.format("%1$d of %2$d", 3, 10) gives "3 of 10".
		this.phrases.put("count_m_of_n", "%1$d of %2$d");
		// A one-argument form of the counter above, e.g. 7 gives "7".
		this.phrases.put("count_n", "%1$d");
		
		// These text values are shown when neither the asset nor a downloaded language file
		// supplies the key.
		this.phrases.put("app_name", "Northwind CellCast");
		this.phrases.put("app_home", "CellCast Home");
		this.phrases.put("app_version", "Version %1$s"); // %1$s will be replaced by the version number.
		this.phrases.put("cellcast", "CellCast |");
		this.phrases.put("app_powered_by_onpoint", "Powered by Northwind");
		this.phrases.put("app_copyright", "Copyright (c) 2009-2015 Northwind Labs, Inc.");
		this.phrases.put("course_exit", "Exit Course");
		
		this.phrases.put("preferences", "Preferences");
		
		this.phrases.put("pref_sync_header", "Synchronization Settings");
		this.phrases.put("pref_sync_comm", "Enable Communication");
		this.phrases.put("pref_sync_comm_summary", "Allows the application to access the internet.");
		
		this.phrases.put("pref_sync_ssl", "Use SSL");
		this.phrases.put("pref_sync_ssl_summary", "All communications use Secure Socket Layer encryption.");
		
		this.phrases.put("pref_sync_file", "File Downloads");
		this.phrases.put("pref_sync_file_summary", "Enable file downloads.");
		
		this.phrases.put("pref_sync_autosync", "Automatic Sync");
		this.phrases.put("pref_sync_autosync_summary", "Enable periodic nugget synchronization.");
		
		this.phrases.put("pref_sync_autocleanup", "Only Keep Sync Content");
		this.phrases.put("pref_sync_autocleanup_summary", "This will delete any content not on your sync list from your device.");
		
		this.phrases.put("pref_sync_hide_notifications", "Hide Sync Notifications");
		this.phrases.put("pref_sync_hide_notifications_summary", "This will disable synchronization notifications from showing in the notification area.");
		
		this.phrases.put("pref_pres_header", "Presentation Settings");
		this.phrases.put("pref_pres_verbose", "Use Verbose Mode");
		this.phrases.put("pref_pres_verbose_summary", "In verbose mode most status icons will be replaced with words.");
		
		this.phrases.put("pref_pres_language", "Choose Language");
		this.phrases.put("pref_pres_language_summary", "Choose the language of the interface.");
		
		this.phrases.put("pref_pres_language_header", "Select Language");
		this.phrases.put("login", "Login");

		this.phrases.put("login_user_header", "User Settings");
		this.phrases.put("login_user_username", "Username");
		this.phrases.put("login_user_username_summary", "Enter your username.");
		this.phrases.put("login_user_username_dialog", "Enter your username.");
		
		this.phrases.put("login_user_password", "Password");		
		this.phrases.put("login_user_password_summary", "Enter your password.");		
		this.phrases.put("login_user_password_dialog", "Enter your password.");
		this.phrases.put("login_user_password_dialog_expired", "Your current session has expired.  Please enter your password to resume your session.");
		
		this.phrases.put("login_user_remember", "Remember me");
		this.phrases.put("login_user_remember_summary", "Check this to be remembered the next time you use the application.");
		
		this.phrases.put("login_server_header", "Server Settings");
		this.phrases.put("login_server_address", "Set Server Address");
		this.phrases.put("login_server_address_summary", "Enter the URL or IP address for the server.");
		this.phrases.put("login_server_address_dialog", "Enter Server Address");
		
		this.phrases.put("login_error", "The username or password you specified was incorrect.");
		this.phrases.put("login_error_dismiss", "Go Back");
		
		this.phrases.put("sync", "Sync Now");
		
		this.phrases.put("id", "ID:");
		this.phrases.put("score", "Last Score:");
		this.phrases.put("name", "Name:");
		this.phrases.put("description", "Description:");
		this.phrases.put("duration", "Duration:");
		this.phrases.put("title", "Title:");
		this.phrases.put("message", "Message:");
		this.phrases.put("author", "Author:");
		this.phrases.put("date", "Date:");
		
		this.phrases.put("status", "Status:");
		this.phrases.put("status_not_attempted", "Not attempted");
		this.phrases.put("status_incomplete", "Incomplete");
		this.phrases.put("status_provisionally_completed", "Provisionally completed");
		this.phrases.put("status_completed", "Completed");
		this.phrases.put("status_passed", "Passed");
		this.phrases.put("status_failed", "Failed");

		this.phrases.put("download", "Download:");
		this.phrases.put("download_not_started", "Not started");
		this.phrases.put("download_in_progress", "In progress");
		this.phrases.put("download_completed", "Completed");
		
		this.phrases.put("type", "Type:");
		this.phrases.put("type_video", "Video");
		this.phrases.put("type_audio", "Audio");
		this.phrases.put("type_slides", "Slides");
		this.phrases.put("type_cellcast", "CellCast");
		this.phrases.put("type_course", "Course");
		this.phrases.put("type_html", "HTML");
		this.phrases.put("type_pdf", "PDF");
		this.phrases.put("type_epub", "ePub");
		this.phrases.put("type_testset", "Assessment Set");
		
		// Single-letter keys are looked up like any others; only the key string has to match what
		// callers pass to getPhrase.
		this.phrases.put("s", "Sync:");
		this.phrases.put("d", "Duration:");
		this.phrases.put("t", "Type:");
		this.phrases.put("p", "Points:");
		this.phrases.put("yes", "Yes");
		this.phrases.put("no", "No");		
		this.phrases.put("ok", "OK");
		this.phrases.put("cancel", "Cancel");
		this.phrases.put("general_retry", "Retry");
		
		this.phrases.put("english", "English");
		this.phrases.put("general_select_language", "Select Language");
		
		this.phrases.put("launch", "Launch");
		this.phrases.put("general_assignments", "Assignments");
		this.phrases.put("assignments_toggle_sync", "Toggle Sync Status");
		this.phrases.put("assignments_sort", "Sort Items");
		this.phrases.put("sort_A_to_Z", "Alphabetically (A-Z)");
		this.phrases.put("sort_Z_to_A", "Alphabetically (Z-A)");
		this.phrases.put("sort_by_type", "By type");
		this.phrases.put("sort_by_duration", "By duration");
		this.phrases.put("sort_by_size", "By file size");
		this.phrases.put("sort_by_status", "By completion status");
		this.phrases.put("nugget_header", "Assignment Details");
		this.phrases.put("nugget_video_header", "Northwind Media Player");
		
		this.phrases.put("course_header", "Course Details");
		this.phrases.put("assessment_set_header", "Assessment Set Details");
		this.phrases.put("skill_profile_header", "Skill Profile Details");
		
		this.phrases.put("assignment_button_test", "Test");
		this.phrases.put("assignment_button_play_content", "Play Content");
		this.phrases.put("assignment_message_download_header", "This Content Needs to Be Downloaded");
		this.phrases.put("assignment_message_download_now", "Would you like to download this content now?");
		this.phrases.put("assignment_message_preparing", "Preparing to download...");
		this.phrases.put("assignment_message_started", "Download started");
		this.phrases.put("assignment_message_downloading", "Downloading (in bytes)...");
		this.phrases.put("assignment_message_hashing", "Verifying hash...");
		this.phrases.put("assignment_message_decompressing", "Extracting files...");
		this.phrases.put("assignment_message_encrypting", "Encrypting files...");
		this.phrases.put("assignment_message_completed", "Completed");		
		this.phrases.put("assignment_message_paused", "Paused");
		this.phrases.put("assignment_message_resumed", "Resumed");
		this.phrases.put("assignment_message_failed", "Failed");
		this.phrases.put("assignment_message_permanently_failed", "Permanently failed");
		this.phrases.put("assignment_message_canceled", "Canceled");
		this.phrases.put("assignment_message_download_completed", "Download completed");
		this.phrases.put("assignment_take_test_header", "Take Test");
		this.phrases.put("assignment_take_test_message", "To complete this assignment, you need to take the associated test. Would you like to take the test now?");
		
		this.phrases.put("assignment_decryption_message", "Decrypting files... Please wait.");
		this.phrases.put("assignment_obfuscation_message", "Erasing unencrypted content... Please wait.");
		
		this.phrases.put("test_header", "Test Details");
		this.phrases.put("test_not_allowed", "You are not allowed to take this test yet. Please view the content first.");
		this.phrases.put("test_button_start_test", "Start Test");
		// Uses %1$s rather than %1$d, so the question number can be passed as a string or a
		// number.
		this.phrases.put("test_question_header", "Question %1$s"); // %1$s will be replaced by the question number.
		this.phrases.put("test_question_next", "Next");
		this.phrases.put("test_question_back", "Back");
		this.phrases.put("test_complete_header", "Test Complete");
		this.phrases.put("test_complete_text", "The test is complete. It will be graded upon submission to the Northwind server. " +
				"The test will be marked 'Provisionally Complete' until the results are returned to your device. Your device will " +
				"sync on its own during the normal sync period.");
		
		this.phrases.put("assignment_button_cellcast", "Call CellCast");
		this.phrases.put("assignment_completion_header", "Assignment Completion");
		this.phrases.put("assignment_completion_text", "Did you complete this assignment?");
		
		this.phrases.put("assignment_error_not_retrieved", "Error: Assignment %1$s was not fully retrieved.");
		this.phrases.put("assignment_error_cellcast_number_missing", "CellCast number is not found. Synchronize and try again.");
		this.phrases.put("assignment_error_cellcast_browse_failed", "Failed to notify the server of the current nugget.");
		
		this.phrases.put("assignment_button_stop_playback", "Stop Playback");
		this.phrases.put("assignment_add_to_sync_folder", "Add to Sync Folder");
		this.phrases.put("assignment_change_reflected_on_sync", "The change will be reflected on the next sync.");
		this.phrases.put("assignment_remove_from_sync_folder", "Remove from Sync Folder");
		this.phrases.put("assignment_remove_optional", "Remove Optional Assignment");
		
		this.phrases.put("general_messages", "Messages");
		this.phrases.put("messages", "Messages");
		this.phrases.put("notifications", "Notifications");
		this.phrases.put("notification_header", "Notification Details");
		this.phrases.put("announcements", "Announcements");
		this.phrases.put("announcement_header", "Announcement Details");
		
		this.phrases.put("message_mark_as_unread", "Mark as Unread");
		this.phrases.put("message_mark_as_read", "Mark as Read");
		this.phrases.put("message_message_delete", "Delete");
		
		this.phrases.put("search", "Search");
		this.phrases.put("search_hint", "Search");

		this.phrases.put("search_item_header", "Catalog Item Details");
		this.phrases.put("search_downloading_header", "Downloading Catalog");
		this.phrases.put("search_downloading_wait", "Please wait...");
		this.phrases.put("search_item_header_add_to_assignments", "Add to Assignments");
		this.phrases.put("search_item_messages_changes_upon_sync", "Changes to the assignment list will be applied when the app synchronizes.");
		
		this.phrases.put("recording_wizard", "Create Audio CellCast");
				
		this.phrases.put("button_text_call_wizard", "Call Recording Wizard");
		this.phrases.put("recording_wizard_description", "The Northwind Recording Wizard is a service that will allow you to record, review, and publish content.\n\n" +
				"After connecting to the wizard, a customized IVR menu system will assist you in creating a CellCast Nugget complete with an assessment and publish the Nugget to a group of users.");
		
		this.phrases.put("about", "About");
		this.phrases.put("about_text", "Northwind's CellCast Solution is a fast, economical, and innovative way to create, notify, deliver, and track mobile" +
				" learning content with associated interactive assessments and surveys to mobile workers via any cellular phone, VOIP client or standard telephone handset.");
		
		this.phrases.put("no_items_to_display", "There are no items in this category.");
		
		this.phrases.put("unforseen_error", "Unforeseen error occurred. Please try later.");
		
		this.phrases.put("empty_file", "The server sent an empty file.");
		
		this.phrases.put("no_internet", "No Internet connection. Please try later."); 
		
		this.phrases.put("loading_completed", "Loading completed.");
		this.phrases.put("loading_wait", "Loading. Please wait...");
		this.phrases.put("logged_in_successfully", "Logged in successfully.");
		this.phrases.put("error", "Error");
		
		this.phrases.put("sync_service_header", "Northwind Synchronization Monitor");
		this.phrases.put("sync_service_running", "The background service is running.");
		this.phrases.put("sync_service_not_running", "The background service is not running.");
		this.phrases.put("sync_service_button_start", "Start Background Syncing");
		this.phrases.put("sync_service_button_stop", "Stop Syncing");
		this.phrases.put("sync_service_status", "Status of Background Synchronization:");
		this.phrases.put("sync_service_status_not_determined", "The sync status cannot be determined.");
		this.phrases.put("sync_service_notification_running", "Background Sync Running");
		this.phrases.put("sync_service_notification_header", "Northwind Sync Engine");
		
		this.phrases.put("sync_service_notification_status", "Syncs every %1$d minutes."); // %1$d will be replaced by the number of minutes
		this.phrases.put("sync_service_notification_disabled", "Auto sync is disabled.");

		this.phrases.put("notification_transfer", "%1$s is being transferred");
		this.phrases.put("sync_service_notification_update", "Northwind CellCast has new updates available.");
		
		this.phrases.put("pref_sync_period", "Set Sync Period");
		this.phrases.put("pref_sync_period_summary", "Specify how often the app should sync with the server.");
		this.phrases.put("pref_sync_period_set_period_header", "Sync Period");
		this.phrases.put("pref_sync_period_set_period_subheader", "Set the Sync Period:");
		
		this.phrases.put("pref_pres_thumbnails", "Use Thumbnails");
		this.phrases.put("pref_pres_thumbnails_summary", "Enable this option to see thumbnails of your assignments in the assignments list.");
		
		this.phrases.put("once_a_day", "Once a day");
		this.phrases.put("every_other_day", "Every other day");
		this.phrases.put("every_minute", "Every minute");
		this.phrases.put("every_minutes", "Every %1$d minutes"); // %1$d will be replaced by the number of minutes.
		this.phrases.put("every_hour", "Every hour");
		this.phrases.put("every_hours", "Every %1$d hours"); // %1$d will be replaced by the number of hours.
		this.phrases.put("every_hour_minutes", "Every hour %1$d minutes"); // %1$d will be replaced by the number of minutes.
		this.phrases.put("every_hours_minutes", "Every %1$d hours %2$d minutes"); // %1$d will be replaced by the number of hours, %2$d will be replaced by the number of minutes.
		this.phrases.put("hour", "< %1$d hour ago"); // %1$d will be replaced by the hour.
		this.phrases.put("hours", "%1$d hours ago"); // %1$d will be replaced by the hour.
		this.phrases.put("minute_ago", "< a minute ago");
		this.phrases.put("minutes_ago", "%1$d minutes ago"); // %1$d will be replaced by the number of minutes
		this.phrases.put("day", "%1$d day ago"); // %1$d will be replaced by the number of days.
		this.phrases.put("yesterday", "Yesterday at %1$s"); // %1$s will be replaced by yesterday's time.
		this.phrases.put("tomorrow", "Tomorrow at %1$s");
		this.phrases.put("days", "%1$d days ago at %2$s"); // %1$d will be replace by the number of days and %2$s will be replaced by the time e.g. at 7:25
		this.phrases.put("minute", "%1$d min");
		this.phrases.put("minutes", "%1$d mins");
		
		this.phrases.put("view_content", "View Content");
		
		this.phrases.put("button_start_resume", "Start/Resume");
		
		this.phrases.put("connection_timeout", "Connection has timed out. Possible reasons are weak Internet link, incorrect server configuration, or high server load.");
		
		this.phrases.put("status_menu", "Status");
		this.phrases.put("has_sd_card", "SD card available:");
		this.phrases.put("use_sd_card", "SD card used:");
		this.phrases.put("storage_area", "Current storage area:");
		this.phrases.put("total_storage", "Total storage capacity:");
		this.phrases.put("storage_available", "Total storage available:");
		this.phrases.put("storage_by_onpoint", "Storage used by Northwind:");
		this.phrases.put("battery_strength", "Battery strength:");
		this.phrases.put("last_sync", "Last sync:");
		this.phrases.put("unknown", "Unknown");
		this.phrases.put("not_logged_in", "Not Logged In");
		// Takes an integer, e.g. 512 gives "512 MB"; passing a fractional size would throw from
		// String.format.
		this.phrases.put("mb", "%1$d MB");
		
		this.phrases.put("file_download_error_header", "File Download");
		this.phrases.put("file_download_error", "File download aborted. Please try again later.");
		this.phrases.put("file_download_version_error", "The file that was downloaded does not match the version on the server.");
		
		this.phrases.put("general_mymedia", "My Media");		
		this.phrases.put("my_pictures", "My Pictures");
		this.phrases.put("my_podcasts", "My Podcasts");
		this.phrases.put("my_videos", "My Videos");
		this.phrases.put("recorded_media", "Recorded Media");
		this.phrases.put("my_status", "My Status");
		this.phrases.put("device_status", "Device Status");
		this.phrases.put("download_utility", "Download Utility");
		this.phrases.put("recorded_media_no_files", "You have no recorded items.");
		
		this.phrases.put("my_pictures_description", "This screen allows you to take a new picture or select a picture stored on the device and " +
				"upload it to your 'My Media' folder in the Web Manager.");
		this.phrases.put("take_picture", "Take a Picture");
		this.phrases.put("select_picture", "Select a Picture");
		
		this.phrases.put("my_podcasts_description", "This screen allows you to record a new podcast or select a podcast stored on the device and " +
				"upload it to your 'My Media' folder in the Web Manager.");
		this.phrases.put("record_podcast", "Record a Podcast");
		this.phrases.put("select_podcast", "Select a Podcast");
		
		this.phrases.put("my_videos_description", "This screen allows you to shoot a new video or select a video stored on the device and " +
				"upload it to your 'My Media' folder in the Web Manager.");
		this.phrases.put("shoot_video", "Shoot a Video");
		this.phrases.put("select_video", "Select a Video");
		
		this.phrases.put("save_and_upload", "Save and Upload");		
		this.phrases.put("upload", "Upload"); 
		this.phrases.put("preview", "Preview");
		this.phrases.put("filename", "File Name:");
		this.phrases.put("share", "Share:");
		
		this.phrases.put("connection_failed", "Connection cannot be established. Please verify the server address.");
		this.phrases.put("connection_ssl_failed", "The server cannot be verified. The hostname in the SSL certificate does not match the address you entered.");
		this.phrases.put("login_warning", "Please specify full login information.");
		
		this.phrases.put("pref_security_header", "Security Settings");
		this.phrases.put("pref_security_password", "Request Password");
		this.phrases.put("pref_security_password_summary", "Demand user's password even if the user is remembered.");	
		this.phrases.put("password_prompt_header", "Enter Your Password");
		this.phrases.put("password_message", "You must enter your password to access content.");
		this.phrases.put("password_incorrect", "The password you entered was not correct. Please try again.");
		this.phrases.put("password_change_header", "Change Your Password");

		this.phrases.put("pref_about_header", "About");
		this.phrases.put("pref_about", "About Mobile App");		
		this.phrases.put("pref_about_summary", "Details about the CellCast Mobile App");
		
		this.phrases.put("pref_licenses", "Open Source Licenses");
		this.phrases.put("pref_licenses_summary", "Notices from open source libraries used.");
		
		this.phrases.put("pref_version", "Update to Latest Version");
		this.phrases.put("pref_version_summary", "Latest Version: %1$s\nInstalled Version: %2$s"); // %1$s -> latest version, %2$s -> installed version
			
		this.phrases.put("submit", "Submit");
		
		this.phrases.put("logout", "Logout");
		
		this.phrases.put("file_browser_cannot_view_folder", "Cannot view this folder");
		this.phrases.put("device_type", "Device Type:");
		
		this.phrases.put("save", "Save");
		this.phrases.put("record_podcast_title", "Record Podcast");
		
		this.phrases.put("save_picture_dialog_title", "Save Picture");
		this.phrases.put("save_picture_dialog_text", "Do you want to save the captured picture?");
		
		this.phrases.put("save_podcast_dialog_title", "Save Podcast");
		this.phrases.put("save_podcast_dialog_text", "Do you want to save the recorded podcast?");		

		this.phrases.put("save_video_dialog_title", "Save Video");
		this.phrases.put("save_video_dialog_text", "Do you want to save the shot video?");
		
		this.phrases.put("upload_media_dialog_title", "Upload");
		this.phrases.put("upload_media_dialog_text", "Do you want to upload the content to the server?");
		
		this.phrases.put("upload_screen_file_not_saved", "not saved yet");
		this.phrases.put("upload_screen_content_not_saved_dialog_title", "Content Not Saved");
		this.phrases.put("upload_screen_content_not_saved_dialog_text", "If you leave this screen, the recorded content will be lost. Do you wish to return to the previous screen?");
		
		this.phrases.put("upload_screen_changes_not_saved_dialog_title", "Changes Not Saved");
		this.phrases.put("upload_screen_changes_not_saved_dialog_text", "If you leave this screen, your recent changes will be lost. Do you wish to return to the previous screen?");
		
		this.phrases.put("upload_screen_uploading_file", "Uploading File");
		this.phrases.put("upload_screen_error_could_not_upload", "File upload failed. Please try again later.");
		
		this.phrases.put("upload_screen_saving_file", "Saving File");
		this.phrases.put("upload_screen_error_could_not_save", "Saving file failed. Please try again later.");			
		
		this.phrases.put("downloads_utility", "Download Utility");
		
		this.phrases.put("file_transfer_manager_item_options", "Transfer Options");
		this.phrases.put("file_transfer_manager_item_pause", "Pause Transfer");		
		this.phrases.put("file_transfer_manager_item_resume", "Resume Transfer");
		this.phrases.put("file_transfer_manager_item_open", "Open Assignment");
		this.phrases.put("file_transfer_manager_item_cancel", "Cancel Transfer");
		this.phrases.put("file_transfer_manager_item_download_now", "Download Now");
		this.phrases.put("file_transfer_manager_item_upload_now", "Upload Now");
		
		this.phrases.put("networks", "My Networks");	
		this.phrases.put("forums", "My Forums");		
		this.phrases.put("blogs", "My Blogs");
		this.phrases.put("forum_items_load_more", "Load More Items...");
		this.phrases.put("refresh", "Refresh");
		this.phrases.put("edit", "Edit");	
		this.phrases.put("post", "Post");
		this.phrases.put("forum_post_message", "Post Message");
		this.phrases.put("forum_post_comment", "Post comment");
		this.phrases.put("forum_posting_message", "Sending Message");
		this.phrases.put("forum_loading_message", "Loading");
		this.phrases.put("forum_edit_comment", "Edit Comment");
		this.phrases.put("forum_edit_message", "Edit Message");
		this.phrases.put("forum_edit_post_text", "You may edit your post or choose to delete it.");
		this.phrases.put("forum_edit_comment_text", "You may edit your comment or choose to delete it.");
		// Takes one integer through a plain %d, e.g. 37 gives "37/140".
		this.phrases.put("forum_text_size", "%d/140"); // 0/140
		this.phrases.put("forum_post_share", "Share on Twitter");
		this.phrases.put("forum_new_post_text", "Enter your message and optionally choose to share it on twitter too.");
		this.phrases.put("forum_new_comment_text", "Enter your reply message.");
		
		this.phrases.put("file_not_uploaded", "The file you selected has not been uploaded to the server.");		
		this.phrases.put("attach_file_options_menu", "File Attachment Options");
		this.phrases.put("preview_or_upload", "Preview or Upload");
		
		this.phrases.put("new_post", "New Post");
		this.phrases.put("forum_comment", "Forum Comments");
		this.phrases.put("forum_options_menu", "Forum Item Options");
		this.phrases.put("blog_options_menu", "Blog Item Options");
		
		this.phrases.put("view_attachment", "View Attachment");
		// The two %s markers are filled in order: downloaded size first, then expected size.
		this.phrases.put("attachment_download_failed", "Downloading the attachment failed.  Downloaded size was %s while %s was expected.");
		this.phrases.put("remove_attachment", "Remove Attachment");
		this.phrases.put("add_attachment", "Attach a File");
		this.phrases.put("select", "Select File");		
		this.phrases.put("manage_approval", "Approve/Disapprove Message");
		this.phrases.put("manage_approval_text", "Would you like to approve this message? (Selecting 'no' will leave it pending approval.)");
				
		this.phrases.put("pending", "Pending Approval ");
		this.phrases.put("reply", "Reply");
		
		this.phrases.put("upload_avatar", "Upload User Avatar");
		this.phrases.put("upload_avatar_description", "Select or take a picture to upload and use as your user avatar image.");
		this.phrases.put("avatar_message_uploading", "Uploading Avatar (in bytes)");
		
		/**
		 * Widget configuration activity.
		 */
		this.phrases.put("settings", "Settings");
		// Keys for the widget configuration screens; like every other default they can be replaced
		// by the asset overlay at the end of this method.
		this.phrases.put("widget_configuration", "Choose a Registration Method");
		this.phrases.put("manually_configure", "Manually Configure");
		this.phrases.put("use_activation_code", "Registration Code");
		this.phrases.put("use_demo_description", "Automatically login with a trial account.");
		this.phrases.put("use_demo_login", "Use Trial Account");
		this.phrases.put("widget_activation_message", "Welcome to CellCast Mobile App.  Please select a method to use to register your account.");
		this.phrases.put("please_wait", "Please Wait");
		this.phrases.put("press_back_again_to_exit", "Press the back key again to exit the application.");
		
		this.phrases.put("activation_code", "Enter Your Registration Details");
		this.phrases.put("activation_message", "In the field below enter the registration code that you were provided.");
		this.phrases.put("password_hint", "Choose Your Password");		
		this.phrases.put("activation_code_hint", "Enter Registration Code");
		this.phrases.put("activate", "Register and Login");
		this.phrases.put("activation_phase0", "Enter registration code.");
		this.phrases.put("activation_phase1", "Communicating with registration server...");
		this.phrases.put("activation_phase2", "Responding with challenge answer...");
		this.phrases.put("activation_phase3", "Registering with content server...");
		this.phrases.put("activation_phase4", "Setting your password on the gateway...");
		this.phrases.put("activation_phase5", "Registration completed successfully! Logging in...");
		
		this.phrases.put("activation_failed", "Registration failed. Please check details and try again.");
		this.phrases.put("activation_timeout", "Registration timed out. Please try again.");
		this.phrases.put("activation_failed_bad_code_or_password", "Invalid format for registration code. Please try again.");
		this.phrases.put("activation_failed_server_settings_invalid", "The registration server did not supply the expected response. " + 
																	  "Please contact your administrator and ensure the system is configured correctly.");
		this.phrases.put("activation_change_password", "Your password was not accepted. Please create a stronger password.");
		this.phrases.put("activation_continue_to_change_password", "Change Password");
		this.phrases.put("registration_set_password", "Set Password");
		this.phrases.put("registration_new_password", "Enter New Password");
		this.phrases.put("registration_new_password_description", "You must create a new password now.");
		
		this.phrases.put("widget_version", "New CellCast Version Available");
		// Both %s markers are filled in argument order, installed version first and latest second,
		// as the trailing note says.
		this.phrases.put("new_widget_version", "You are running version %s of the app. The latest version is %s. ");	//installed, latest
		this.phrases.put("new_widget_version_required", "You are running version %s of the app. The latest version is %s. You must upgrade before you can continue.");//installed, latest
		this.phrases.put("update_app", "Update");
		this.phrases.put("exit", "Exit");
		this.phrases.put("open_settings", "Open Settings");
		this.phrases.put("please_enable_third_party_apps_title", "Third-Party Apps");
		this.phrases.put("please_enable_third_party_apps", "In order to update to the latest version, you must enable installation of applications from 'unknown sources' in your phone's 'Application Settings'." + 
															" Click 'Open Settings' below to go to the settings screen where you can enable the 'unknown sources' option.");
		
		this.phrases.put("pref_screen_activate_summary", "Use this to logout and reset all settings.");
		
		this.phrases.put("outside_access_hours", "Your allowed access hours prevent you from accessing content.  Please try again durining normal business hours.");
		this.phrases.put("password_change_message", "Your password must be changed.  Please enter your old password in the box provided and then enter a new password in the box provided.");
		this.phrases.put("password_invalid", "The password you entered was not valid. Please try again.");
		this.phrases.put("password_current", "Current Password");
		this.phrases.put("password_new", "New Password");
		
		this.phrases.put("clean_working_directory", "Remove Unused Files Downloaded by the App");
		this.phrases.put("clear_working_directory", "Remove Files Downloaded by the App");	
		this.phrases.put("delete_scorm_apis", "Remove SCORM APIs Downloaded by the App");
		this.phrases.put("cleaning_working_directory", "Removing Files Downloaded by the App");		
		this.phrases.put("add_entry", "Add Entry");
		this.phrases.put("approved", "approved");
		this.phrases.put("cancel", "Cancel");
		this.phrases.put("char_count", "Characters");
		this.phrases.put("delete", "Delete");
		this.phrases.put("confirm_delete", "Are you sure you want to delete?");
		this.phrases.put("confirm_remove", "Are you sure you want to remove the attachment from this post?");
		this.phrases.put("description", "Description");
		this.phrases.put("file_extension", "File Extension");
		this.phrases.put("file_name", "File Name");
		this.phrases.put("file_size", "File Size");
		this.phrases.put("file_title", "File Title");
		this.phrases.put("my_forums", "My Forums");
		this.phrases.put("my_media", "My Media");
		this.phrases.put("position_count", "Position Count");
		this.phrases.put("post", "Post");
		this.phrases.put("select_forum", "Please select a forum to add an entry.");
		this.phrases.put("bitmap_decoding_failed", "Image decoding failed.");		
		
		// file transfer messages
		this.phrases.put("assignment_file_download_failed", "Assignment download failed. Download will be reattempted.");
		this.phrases.put("assignment_file_download_permanently_failed", "Assignment download failed. You may attempt again later.");
		this.phrases.put("assignment_file_download", "Assignment Download");
		this.phrases.put("file_upload", "File Upload");
		this.phrases.put("file_upload_failed", "File upload failed. Upload will be reattempted.");
		this.phrases.put("file_upload_permanently_failed", "File upload failed. You may attempt again later.");
		this.phrases.put("file_uploading", "Uploading (in bytes)...");
		this.phrases.put("file_hash_failed", "Downloaded file is corrupted.");
		this.phrases.put("file_download", "File Download");
		this.phrases.put("file_download_failed", "File download failed. Download will be reattempted.");
		this.phrases.put("file_download_permanently_failed", "File download failed. You may attempt again later.");
		this.phrases.put("upload_completed", "Upload completed");		
		
		this.phrases.put("cannot_convert_server_response_to_json", "Server's response could not be processed. Please try again later.");		
		this.phrases.put("offline_mode", "You are now working offline.");
		
		this.phrases.put("updates_not_sent_in_offline", "Progress updates were not sent to the server because you are working offline.");
		this.phrases.put("updates_failed_to_send", "Unable to send progress updates. Please try again later.");
		
		this.phrases.put("password_change_failed_in_offline", "Your password was NOT changed because you are working offline. Please connect and try again.");
		this.phrases.put("password_change_failed", "Your password was NOT changed due to an error. Please try again later.");
		// The minimum length is passed as an integer through %1$d.
		this.phrases.put("password_change_failed_not_long_enough", "Your password must be at least %1$d characters long.");
		this.phrases.put("password_change_failed_not_strong_enough", "Your password must contain a numeral.");
		this.phrases.put("password_change_failed_not_strong_enough_no_char", "Your password must contain a character.");		
		
		this.phrases.put("sd_card_write_error", "Problem writing to the SD card. Some content might not be available.");
		this.phrases.put("file_not_found", "File not found on the SD card filesystem.");
		
		/**
		 * Assignments screen.
		 */
		this.phrases.put("assignments_required_label", "Required");
		this.phrases.put("assignments_required", "Assigned Items");
		this.phrases.put("assignments_learning_path", "Learning Paths");
		this.phrases.put("assignments_playlists_required", "Playlists");
		this.phrases.put("assignments_optional_label", "Optional");
		this.phrases.put("assignments_optional", "User Selections");	
		this.phrases.put("assignments_playlists_optional", "User Playlists");
		
		this.phrases.put("show_contents", "Show Associated Tests");
		this.phrases.put("hide_contents", "Hide Associated Tests");
		this.phrases.put("hide_skillprofile_contents", "Hide contents");
		this.phrases.put("show_skillprofile_contents", "Show contents");
		
		/**
		 * Skill profiles.
		 */
		this.phrases.put("skill_profile_skip_completed_assignment_header", "Skip Assignment %1$d/%2$d");
		this.phrases.put("skill_profile_skip_completed_assignment_text", "You have previously completed this assignment. Would you like to skip it?");
		this.phrases.put("skill_profile_launch_next_assignment_header", "Launch Assignment %1$d/%2$d");
		this.phrases.put("skill_profile_launch_next_assignment_text", "You have completed the current assignment. Would you like to launch the next assignment?");
		this.phrases.put("skill_profile_completed_header", "Skill Profile Completed");
		this.phrases.put("skill_profile_completed_text", "You have completed the skill profile.");
		this.phrases.put("skill_profile_start_over_header", "Start Skill Profile Over");
		this.phrases.put("skill_profile_start_over_text", "You have completed the skill profile. Would you like to start over?");
		this.phrases.put("skill_profile_cannot_take_assignment_header", "Invalid Selection");
		this.phrases.put("skill_profile_cannot_take_assignment_text", "You cannot take this assignment prior to completing all preceding items.");
		
		
		this.phrases.put("reset_bookmark", "Reset Bookmark");
		this.phrases.put("reset_test_bookmark", "Reset Test Bookmark");
		
		this.phrases.put("all", "All");
		this.phrases.put("by_status", "By Status");
		
		// The action code is passed as an integer through %1$d.
		this.phrases.put("validation_code_received", "Special action code %1$d has been received."); // 1234
		this.phrases.put("generic_error_item_not_retrieved", "The current item was not fully retrieved. Please try again.");
		this.phrases.put("generic_error_item_removed_on_server", "The current item has been removed from your profile on the server.");
		this.phrases.put("log_is_now_enabled", "Logging is now enabled.");
		this.phrases.put("log_is_now_disabled", "Logging is now disabled.");
		
		this.phrases.put("incompatible_gateway_version", "The gateway version is old. The application might not work as expected.");
		
		/**
		 * Transfers
		 */
		this.phrases.put("transfer_downloads", "Downloads");
		this.phrases.put("transfer_high", "High-Priority Downloads:");
		this.phrases.put("transfer_low", "Low-Priority Downloads:");
		this.phrases.put("transfer_uploads", "Uploads");
		this.phrases.put("transfer_all", "All Uploads:");
		this.phrases.put("transfer_pending", "Pending Uploads:");		
		this.phrases.put("transfer_none", "None");
		
		/**
		 * Generic tranfser manager messages.
		 */
		this.phrases.put("tranfser_manager_preparing_upload", "Preparing to upload...");
		this.phrases.put("tranfser_manager_upload_started", "Upload started");
		this.phrases.put("tranfser_manager_uploading", "Uploading (in bytes)...");
		this.phrases.put("tranfser_manager_upload_completed", "Completed");
		this.phrases.put("tranfser_manager_upload_paused", "Paused");
		this.phrases.put("tranfser_manager_upload_resumed", "Resumed");
		this.phrases.put("tranfser_manager_upload_failed", "Failed");
		this.phrases.put("tranfser_manager_upload_permanently_failed", "Permanently failed");
		this.phrases.put("tranfser_manager_upload_canceled", "Canceled"); 
		
		this.phrases.put("hide_download", "Hide Progress");
		this.phrases.put("hide_upload", "Hide Progress");
		this.phrases.put("cancel_download", "Cancel Download");
		this.phrases.put("cancel_upload", "Cancel Upload");
		this.phrases.put("logging_in", "Logging in. Please wait...");
				
		this.phrases.put("end_session", "End Session");
		this.phrases.put("view_link", "Open Link");
		
		this.phrases.put("choose_server", "Choose Server");
		this.phrases.put("settings_server_production", "Production Server");
		this.phrases.put("settings_server_staging", "Staging Server");
		this.phrases.put("signing_in", "Signing in...");
		this.phrases.put("already_on_specified_server_title", "Already Logged In");
		this.phrases.put("already_on_specified_server", "You are already logged into the specified server.");
		this.phrases.put("wipe_device", "Logout and Erase Content");
		this.phrases.put("switch_users", "Switch Users");
		
		this.phrases.put("session_extend", "Extend Session?");
		this.phrases.put("session_about_to_expire", "Your current session will expire in %1$d seconds.");
		
		/**
		 * Assingment test messages.
		 */
		this.phrases.put("assignment_skip_completed_test_header", "Skip Test %1$d/%2$d");
		this.phrases.put("assignment_skip_completed_test_text", "You have previously completed this test. Would you like to skip it?");
		this.phrases.put("assignment_launch_next_test_header", "Launch Test %1$d/%2$d");
		this.phrases.put("assignment_launch_next_test_text", "You have completed the current test. Would you like to launch the next test?");
		this.phrases.put("assignment_start_over_header", "Start Assignment Tests Over");
		this.phrases.put("assignment_start_over_text", "You have completed the assignment tests. Would you like to start over?");
		this.phrases.put("assignment_cannot_take_test_header", "Invalid Selection");
		this.phrases.put("assignment_cannot_take_test_text", "You cannot take this test prior to completing all preceding items.");
		
		this.phrases.put("answer_required", "You must answer the question before proceeding.");
		this.phrases.put("openid_logging_in", "Logging in with SSO Provider...");
		this.phrases.put("openid_login_expires", "SSO Token Valid Until");
		
		this.phrases.put("test_max_attempts", "You are not allowed to take this test again.");

		this.phrases.put("notification_new_assignments", "New assignments");
		this.phrases.put("notification_new_messages", "New messages");
		this.phrases.put("notification_most_recent", "Your most recent");
		this.phrases.put("options_developer", "Developer Mode");
		
		/**
		 * Can't play error.
		 */
		this.phrases.put("failed_to_get_dependency_title", "Required Application Not Installed");
		this.phrases.put("failed_to_get_dependency", "The application required to view this file was not installed.");
		
		/**
		 * MyStatus.
		 */
		this.phrases.put("mystatus", "My Status");
		this.phrases.put("mystatus_nuggets", "Nuggets");
		this.phrases.put("mystatus_courses", "Courses");
		this.phrases.put("mystatus_skillprofile", "Skill Profiles");
		this.phrases.put("mystatus_assessment", "Assessment Sets");
		this.phrases.put("test_review", "Review");
		this.phrases.put("reload", "Reload");
		
		/**
		 * Settings menu.
		 */
		this.phrases.put("settings_erase", "Erase Data and Resynchronize");
		this.phrases.put("settings_erase_description", "Wipes all assignment data and content files, and performs a full sync.");
		this.phrases.put("about_tandc", "Terms and Conditions");
		this.phrases.put("about_tandclink", "https://www.company.example/ula");
		/**
		 * Assessment result screen.
		 */
		this.phrases.put("assessment_results", "Assessment Results");
		this.phrases.put("assessment_submitted", "Your assessment is being submitted for grading.");
		this.phrases.put("survey_submitted", "Your survey is being submitted.");
		this.phrases.put("assessment_results_offline", "Your device is currently not online and your test results cannot be displayed.  Your results will be submitted on your next sync.");
		// The {1} and {2} markers are not format specifiers, so String.format would leave them
		// unchanged; whatever shows this text has to replace them itself.
		this.phrases.put("assessment_results_message", "You answered {1} questions(s) correctly out of a total of {2} graded questions.");		
		this.phrases.put("assessment_score", "Score");
		this.phrases.put("your_score", "Your Score");
		this.phrases.put("passing_score", "Passing Score");
		this.phrases.put("answers", "Answers");
		this.phrases.put("assessment_correct", "Correct");
		this.phrases.put("assessment_incorrect", "Incorrect");
		this.phrases.put("assessment_non_graded", "Non-Graded");
		this.phrases.put("remediation", "Remediation");
		this.phrases.put("device_unregister", "Unregister Device");
		this.phrases.put("test_timestaken", "Times Taken");
		
		/**
		 * Feedback messages.
		 */
		this.phrases.put("feedback_take_test_header", "Take Survey");
		this.phrases.put("feedback_take_test_message", "To complete this assignment, you need to take the associated survey. Would you like to take the survey now?");
		this.phrases.put("feedback_header", "Survey Details");
		this.phrases.put("feedback_button_start_test", "Start Survey");
		this.phrases.put("feedback_complete_header", "Survey Complete");
		this.phrases.put("feedback_submitted", "Your survey is being submitted.");
		this.phrases.put("feedback_results_offline", "Your device is currently not online, and your feedback will be submitted on your next sync.");
		
		this.phrases.put("test", "test");
		this.phrases.put("feedback", "survey");
		
		this.phrases.put("assignment_launch_next_feedback_header", "Launch Survey %1$d/%2$d");
		// Uses the same brace markers as the results message, so it needs the same replacement
		// rather than String.format.
		this.phrases.put("assignment_launch_next_assessment_text", "You have completed the current {1}. Would you like to launch the next {2}?");
		
		this.phrases.put("device_unregister_confirm", "Confirm that you want to unregister the application. All related content and data will be wiped from your device.");
		
		this.phrases.put("general_customlink", "Custom Link");
		
		/**
		 * Learning Path messages.
		 */
		this.phrases.put("lp_add_to_sync", "The Learning Path content has not been set to download and must be downloaded before you can start the Learning Path. Would you like to download the content");
		this.phrases.put("lp_downloading", "The Learning Path content is in the process of downloading. You will be able to start the Learning Path when the download is complete");
		this.phrases.put("lp_problem", "There is a problem with this Learning Path");
		this.phrases.put("lp_no_assignments", "There are no assignments in this Learning Path");
		this.phrases.put("lp_order", "Assignments must be taken in order");
		
		/**
		 * Learning Path messages.
		 */
		
		this.phrases.put("lp_item_download", "Would you like to download the selected item by itself or download it along with all other remaining items in this Learning Path?");
		this.phrases.put("lp_item_download_btn", "Just This Item");
		this.phrases.put("lp_all_download_btn", "All Items");		
		this.phrases.put("lp_next", "Next");
		this.phrases.put("lp_previous", "Previous");
		this.phrases.put("lp_exit", "Exit");
		
		/**
		 * Epub screens
		 */
		this.phrases.put("epub_select_text_instructions", "To complete this action select some text and then press the \"copy\" button in the action bar.");
		this.phrases.put("epub_notes", "Notes");
		// Values here contain HTML entity text, so how they look depends on whether the screen
		// renders them as HTML.
		this.phrases.put("epub_previous", "&lt Previous");
		this.phrases.put("epub_next", "Next &gt;");
		this.phrases.put("epub_add_note", "Add Note");
		this.phrases.put("epub_remove_note", "Delete Note");
		this.phrases.put("epub_save_note", "Save Note");
		this.phrases.put("epub_no_bookmarks", "There are no bookmarks for this document.");
		this.phrases.put("epub_no_notes", "There are no notes for this page.");
		this.phrases.put("epub_bookmarks", "Bookmarks");
		this.phrases.put("epub_add_bookmark", "Add Bookmark");
		this.phrases.put("epub_remove_bookmark", "Remove Bookmark");
		this.phrases.put("epub_highlight", "Highlight");
		this.phrases.put("epub_remove_highlight", "Remove All Highlights");
		
		
		this.phrases.put("no_microphone", "Recording sound is not supported. Please plug in a headset with a microphone, and try again.");
		this.phrases.put("no_camera", "No Camera. Recording video is not supported on this device.");
		
		this.phrases.put("password_change_menu", "Change Password");
		
		this.phrases.put("pref_disable_acra", "Disable Error Reporting");
		this.phrases.put("pref_acra_disabled", "No error reporting is taking place.");
		this.phrases.put("pref_acra_enabled", "Error reporting is enabled.");
		
		this.phrases.put("search_noresults", "No items in the catalog match your search.");
		this.phrases.put("searching", "Searching... please wait.");
		
		/**
		 * Gamification phrases.
		 */
		this.phrases.put("general_gamification", "Games");
		this.phrases.put("gamification_content_downloading", "Game information is being downloaded.  Please wait.");
		this.phrases.put("game_list_header", "Game List");
		this.phrases.put("game_expiration", "Ends:");
		this.phrases.put("game_does_not_expire", "Never");
		this.phrases.put("game_points", "Game Points");
		this.phrases.put("game_profile", "My Profile");
		this.phrases.put("game_how_to", "How to Play");
		this.phrases.put("games_active", "Active Games");
		this.phrases.put("games_finished", "Finished Games");
		this.phrases.put("games_access_finished", "You cannot access items in a finished game.");
		this.phrases.put("game_assignments", "Game");
		this.phrases.put("game_leaderboard", "Leaderboard");
		this.phrases.put("game_profile_active_games", "ACTIVE GAMES");
		this.phrases.put("game_profile_active_game", "ACTIVE GAME");
		this.phrases.put("game_badges", "Badges");
		this.phrases.put("game_no_badges", "You have not earned any badges yet.");
		this.phrases.put("game_no_trophies", "You have not earned any trophies yet.");
		this.phrases.put("game_how_to_play_intro", "Learning should be fun.");
		this.phrases.put("game_how_to_play_courses", "Courses earn up to 100 points (depending on length)");
		this.phrases.put("game_how_to_play_activities", "Activities earn up to 100 points (depending on length)");
		this.phrases.put("game_how_to_play_tests", "Tests earn up to 100 points (depending on length)");
		this.phrases.put("game_how_to_play_docs", "Documents earn up to 100 points (depending on length)");
		this.phrases.put("game_how_to_play_nuggets", "Nuggets earn 25 points");
		this.phrases.put("game_how_to_play_bonus", "Plus, earn 500 bonus points for completion of a game!");
		this.phrases.put("game_item_unavailable", "Not Available");
		this.phrases.put("game_item_unsupported", "Online Only");
		this.phrases.put("game_launch", "Go");
		this.phrases.put("game_assign", "Available in Catalog");
		this.phrases.put("game_detail", "Game Detail");
		this.phrases.put("barcode_install_title", "Install Barcode Scanner?");
		this.phrases.put("barcode_install_message", "This application requires Barcode Scanner. Would you like to install it?");
		
		/**
		 * Activity screens.
		 */
		this.phrases.put("activity_required_title", "Required Activities");
		this.phrases.put("activity_title", "Activities");
		this.phrases.put("activity_type", "Activity");
		this.phrases.put("activity_closure", "Closure Expectation");
		this.phrases.put("activity_date", "Date Completed");
		this.phrases.put("activity_comments", "Comments");
		this.phrases.put("activity_comments_blank", "No Comments Entered");
		this.phrases.put("activity_comments_blank_detail", "You did not enter any comments.  Would you like to complete the activity without entering any text?");
		this.phrases.put("activity_file", "Select File");
		this.phrases.put("activity_file_upload", "Activity File Upload");
		this.phrases.put("activity_complete", "Complete Activity");
		this.phrases.put("activity_upload_required", "Required File Upload");
		this.phrases.put("activity_upload_optional", "Optional File Upload");
		this.phrases.put("activity_due_date", "Due Date");
		this.phrases.put("activity_file_required", "A file upload is required.  Would you like to upload now?");
		this.phrases.put("activity_confirmation", "Your activity completion has been submitted.");
		
		/**
		 * Menu labels.
		 */
		this.phrases.put("shortcut_menu", "Custom UI/UX");		
		
		/**
		 * Comments dialog.
		 */
		this.phrases.put("rate_comment", "Rate This Item");
		this.phrases.put("rate_comment_stars_text", "Provide Your Rating");
		this.phrases.put("rate_comment_instructions", "Enter your comments below.  Comments will be visible to other users.");
		this.phrases.put("rating_assignment_not_attempted", "You cannot rate the content until you have accessed it and any associated tests (if applicable).");
		
		/**
		 * Pull to refresh states.
		 */
		this.phrases.put("pull_to_refresh", "Pull to refresh...");
		this.phrases.put("release_to_refresh", "Release to refresh...");
		this.phrases.put("game_updating_leaderboard", "Updating leaderboard...");
		this.phrases.put("gamestream_loading", "Loading latest entries...");
		this.phrases.put("gamestream_getmore", "Load more entries");
		this.phrases.put("update", "Update");
		this.phrases.put("game_accel_points", "Accel.");
		this.phrases.put("game_game_points_col", "Game");
		this.phrases.put("game_accel_points_col", "Accel.");
		
		/**
		 * Waiting for test messages.
		 */
		this.phrases.put("loading_test_results", "Waiting for the results of the test...");
		
		/**
		 * Forum acknowledgement.
		 */
		this.phrases.put("forum_acknowledgement_title", "Notice");
		this.phrases.put("forum_acknowledgement", 
				"BY CLICKING THE \u201cI ACCEPT\u201d BOX, YOU ACKNOWLEDGE THAT YOU ARE PA" +
				"RTICIPATING IN A CONFIDENTIAL COMMUNICATION CHANNEL GOVERNED BY COMPANY" +
				" PRIVACY POLICIES AND AGREE THAT YOU WILL UTILIZE THIS CHANNEL FOR ITS I" +
				"NTENDED PURPOSE AND ABIDE BY THE COMPANY POLICIES REGARDING THE PROTECTION OF" +
				" PRIVILEGED, CONFIDENTIAL AND PROPRIETARY INFORMATION THAT MAY BE PRESENTED OR REFERENCED HEREIN.");
		this.phrases.put("forum_acknowledgement_ok", "I Accept");
		this.phrases.put("forum_acknowledgement_cancel", "Reject");
		
		
		this.phrases.put("test_question_finish", "Finish");
		
		// These values are date and time patterns rather than display text, so a translation must
		// keep them valid pattern letters for the formatter that reads them.
		this.phrases.put("date_format", "dd-MMM-yyyy");
		this.phrases.put("date_format_short", "dd-MMM");
		this.phrases.put("time_format", "h:mm a");
		this.phrases.put("syncing_item", "Retrieving item details...");
		this.phrases.put("pin_mismatch", "The PIN you just entered did not match. Please create your PIN again.");
		
		this.phrases.put("geofence1_label", "Moved Outside Range");
		this.phrases.put("geofence1_description", "You have exited the approved area to maintain access this application.\n\nPlease re-enter the approved area to regain access.");
		this.phrases.put("geofence2_label", "Out of Range");
		this.phrases.put("geofence2_description", "You are not within the approved area to access this application.\n\nPlease move to the approved area to regain access.");
		this.phrases.put("geofence3_label", "Location Permission");
		this.phrases.put("geofence3_description", "This application cannot be accessed without confirmation that you are within the required area.\n\nPlease enable location data via your device settings to regain access.");
		
		this.phrases.put("geo_in_title", "Geofencing Is Enabled");
		this.phrases.put("geo_in", "You are now in an approved area. You may use this application only while you are within the allowed area.\n\nPress continue to access.");
		
		this.phrases.put("access_hours_label", "Outside of Working Hours");
		this.phrases.put("access_hours_description", "This application can only be accessed during your scheduled work hours.\n\nPlease attempt to access again after you have successfully clocked in.");
		
		this.phrases.put("welcome_title", "Welcome to CellCast!");
		this.phrases.put("welcome_text", "Here begins your journey into a wide world of learning on the go. Training is easy when you can do it anywhere at any time.");
		this.phrases.put("welcome_text_swipe", "\n\nSwipe forward to proceed.");
		
		this.phrases.put("pre_reg_title", "Let's Go!");
		this.phrases.put("pre_reg_text", "You will need a registration code in order to use this application. If you have been provided one, you can input it on the next screen.");
		
		this.phrases.put("reg_title", "Registration");
		this.phrases.put("reg_text", "Please enter your code above, or tap the QR code button to scan a QR code if you have one.");
		
		this.phrases.put("general_accept", "Accept");
		this.phrases.put("general_reject", "Reject");
		
		this.phrases.put("acknowledgement", "Acknowledgement");
		
		// The two pieces are joined with a single space carried at the start of the second
		// literal.
		this.phrases.put("cmi5_multi_au_intro", "Welcome! You've launched a course with multiple activities. "
				+ "To complete the content the MENU must be selected to access all activities and complete your learning journey.");

		// apply the newer phrases bundled in the assets on top of the defaults.
		BufferedReader reader = null;
		
		try
		{
			// A missing recent_phrases asset makes open throw IOException, caught below, which
			// leaves only the built-in defaults above in place.
			reader = new BufferedReader(new InputStreamReader(this.appState.getAssets().open("recent_phrases")));
			StringBuilder phrases = new StringBuilder();
			String line;
			
			// Reads the whole asset line by line before parsing, since applyPhrases needs the
			// complete JSON text in one string.
			while ((line = reader.readLine()) != null)
			{
				// Line breaks are added back so the text keeps its line structure; JSON parsing
				// ignores the whitespace either way.
				phrases.append(line).append('\n');
			}
			
			String phraseString = phrases.toString();

			// Must pass true: with false, applyPhrases would call setDefaultPhrases again, which
			// would reach this line again and recurse without end. A parse failure here returns
			// false, and the built-in defaults stay as they are.
			this.applyPhrases(phraseString, true);
		}
		catch (IOException ex)
		{
			
		}
		finally
		{
			// The reader is null when open failed, so there is nothing to close in that case.
			if (reader != null)
			{
				try
				{
					// Closing is done in finally so the asset stream is released whether reading
					// succeeded or threw.
					reader.close();
				}
				catch (IOException ex)
				{
					
				}
			}
		}
	}	
}
