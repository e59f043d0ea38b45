/*
 * Shows a single-choice list of languages and stores the one the user confirms. The
 * "useRegistrationPhrases" argument picks the flow, and the nested loader reads it through the
 * static instance set in onCreateView. In the registration flow the loader uses the registration
 * languages, downloading them when none are stored; otherwise it uses the customer's languages.
 * onResume starts loader 0, and onLoadFinished fills the list and pre-checks the stored language.
 * The OK button applies the checked language, saves it and posts a NextStepAfterFinishingEvent, or
 * shows a message dialog when nothing is checked.
 */
package com.garsavo.opmw.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.Language;
import com.garsavo.opmw.containers.Languages;
import com.garsavo.opmw.containers.NextStepAfterFinishingEvent;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class LanguageSelectionFragment extends OnPointListFragment implements ApplicationEventListener, LoaderManager.LoaderCallbacks<Languages> {

	private static final String LOG_TAG = "LanguageSelectionFragment";
	private static final boolean DBG = false; 

	private ApplicationState rec;
	/**
	 * Most recently created view's fragment, set in onCreateView; the background loader reads this
	 * fragment's arguments through getInstance().
	 */
	private static LanguageSelectionFragment activity;
	/**
	 * Set to the loader each time that loader starts loading.
	 */
	private static LanguagesLoader mLoader;
	
	
	/**
	 * languageNames and languageCodes are parallel arrays in list-row order, rebuilt on every
	 * load; languageCodesList receives the same codes so a row position maps back to a code.
	 */
	String[] languageNames = null;
	String[] languageCodes = null;
	ArrayList<String> languageCodesList = new ArrayList<String>();
	

	
	static public ApplicationState getRec(LanguageSelectionFragment frag) {
		return (ApplicationState) (frag.rec);
	}
	
	static public LanguageSelectionFragment getInstance() {
		return (LanguageSelectionFragment) activity;
	}
	
	public static void setLoader(LanguagesLoader loader) {
		mLoader = loader;
	}
	
	/*
	 * Handle all messages concerning updated i18n phrases in here
	 */

	private void i18n() {
		// Any failure here, such as the view not yet existing, is swallowed, so the title and
		// description simply stay unchanged.
		try {
			this.getActivity().setTitle(rec.phrases.getPhrase("general_select_language"));

			// A "message" argument replaces the layout's description text.
			if (getArguments() != null) {
				if (this.getArguments().containsKey("message"))
					((TextView) this.getView().findViewById(R.id.language_description)).setText(this.getArguments().getString("message"));
			}	
		} catch (Exception e) {
		}				

	}

	/**
	 * Always attaches a Bundle, so later getArguments() calls here get a non-null value even when
	 * the caller passes null.
	 */
	static public LanguageSelectionFragment newInstance(Bundle arguments) {
		LanguageSelectionFragment f = new LanguageSelectionFragment();

		// Supply arguments as an argument.
		if (arguments != null) {
			f.setArguments(arguments);
		}
		else {
			Bundle args = new Bundle();
			f.setArguments(args);

		}

		return f;
	}

	
	private void setLanguagesList(Languages languages) {
		try{
			
			// The code to pre-check comes from the registration code in the registration flow;
			// otherwise it is the user's stored preference, falling back to the registration code.
			String languageCode = "";
			
			
			if (this.getArguments().getBoolean("useRegistrationPhrases")){
				languageCode = PrefsUtils.getRegistrationLanguageCode(rec);
			}
			else{
				
				int memberId = PrefsUtils.getUserId(rec);
				languageCode = rec.db.getStringUserPreference(memberId, "user_pref_language_code", PrefsUtils.getRegistrationLanguageCode(rec)); 
			}
									
			// A null result, as the loader returns after an error, leaves the list and the loading
			// indicator untouched.
			if(languages != null){				

				int number = languages.getNumOfLanguages();

				languageNames = new String[number];
				languageCodes = new String[number];
				

				for(int i = 0; i < number; i++){
					Language language = languages.getLanguageByIndex(i);
					languageNames[i] = language.getName();
					languageCodes[i] = language.getCode();
					
					languageCodesList.add(languageCodes[i]);					
				}

				setListAdapter(new ArrayAdapter<String>(this.getActivity(),
						android.R.layout.simple_list_item_single_choice,
						languageNames));	

				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
				int selectedItem = getListView().getCheckedItemPosition();
				
				
				// Re-checks a row only when none is checked or the checked row's code differs from
				// the stored one; for example, codes ["en","de"] with stored "de" and nothing
				// checked gives indexOf 1, so row 1 is checked and scrolled into view.
				if((selectedItem == AdapterView.INVALID_POSITION) ||
						(!languageCode.equals(languageCodes[selectedItem])))
				{
					
					getListView().setItemChecked(languageCodesList.indexOf(languageCode), true);	
					getListView().setSelection(languageCodesList.indexOf(languageCode));
				}
				
						
				// Set visibility for "Loading Screen, Loading Indicator"

				LinearLayout loading = (LinearLayout) getView().findViewById(R.id.loading);
				// The loading indicator is hidden only after a non-null list has been shown.
				if (loading != null) {
					loading.setVisibility(View.GONE);
				}
				
				
			}
		}
		catch(Exception e){
		}

	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {       
		super.onActivityCreated(savedInstanceState);
		try {
			// rec is resolved lazily in several callbacks because any of them may run first;
			// registering as active fragment lets ApplicationState route events here.
			if (rec == null) {
				rec = (ApplicationState) (this.getActivity().getApplication());
				rec.setActiveFragment(this);
			}
			
			

			Button ok_button = ((Button) (this.getView().findViewById(R.id.ok_button)));

			ok_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// getCheckedItemPosition returns INVALID_POSITION (-1) when no row is
						// checked, which sends control to the dialog branch.
						int position = getListView().getCheckedItemPosition();
						if (position > -1) {
							LanguageSelectionFragment.getRec(LanguageSelectionFragment.this).phrases.applyLanguage(languageCodesList.get(position), LanguageSelectionFragment.this.getArguments().getBoolean("useRegistrationPhrases"));
							// Both flows store the chosen code as the registration language, which
							// the loading screen's language check reads on later starts. The two
							// flows post different next-step events.
							PrefsUtils.setRegistrationLanguageCode(LanguageSelectionFragment.getRec(LanguageSelectionFragment.this), languageCodesList.get(position));
							// Both flows save the code, but only the registration flow passes true
							// to applyLanguage, and the two flows post different step numbers.
							if(LanguageSelectionFragment.this.getArguments().getBoolean("useRegistrationPhrases")){
								EventBus.getDefault().post(new NextStepAfterFinishingEvent(1, null));
							}
							else{
								EventBus.getDefault().post(new NextStepAfterFinishingEvent(6, null));
							}
						}
						else{
							// With no row checked, a cancelable generic message dialog is shown
							// whose button listener does nothing.
							Bundle arguments = new Bundle();
							arguments.putString("title", LanguageSelectionFragment.getRec(LanguageSelectionFragment.this).phrases.getPhrase("general_select_language"));
							arguments.putString("message", LanguageSelectionFragment.getRec(LanguageSelectionFragment.this).phrases.getPhrase("customer_lang_not_supported"));
							arguments.putSerializable("ok", LanguageSelectionFragment.getRec(LanguageSelectionFragment.this).phrases.getPhrase("general_ok"));
							arguments.putBoolean("setCancelable", true);
							
							
							CustomDialogFragment d = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, arguments);
							d.subscribeToDialogEvents(new DialogEventListener() {
								
								@Override
								public void onButtonClicked(int which, Bundle arguments) {
								}
							});
							d.show(getFragmentManager(), "dialog28");						
						}
						
					} catch (Exception e) {
					}
				}
			});
			
			setHasOptionsMenu(true);
			
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		// Break for anything not handled within the following cases
		default:

			break;
		}
	} 
	
	@Override
	public Loader<Languages> onCreateLoader(int id, Bundle args) {
		// Each loader gets the fragment's ApplicationState so it can read the database off the
		// main thread.
		return new LanguagesLoader(this.getActivity(), rec);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflaterFromActivity, ViewGroup container, Bundle savedInstanceState) {

		// The layout is inflated through a themed context so its views pick up the
		// StyledIndicators style instead of the activity's theme.
		ContextThemeWrapper cw = new ContextThemeWrapper( this.getActivity(), R.style.StyledIndicators);
		LayoutInflater inflater = (LayoutInflater) cw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.language_selection, container, false);

		

		if (rec == null) {
			rec = (ApplicationState) (this.getActivity().getApplication());
			rec.setActiveFragment(this);
		}

		// Published here so LanguagesLoader.loadInBackground can find this fragment's arguments.
		activity = this;
		return rootView;
	}
	
	
	/*
	 * Handle all messages concerning updated i18n phrases in here
	 */
	@Override
	public void onLanguageUpdate() {
		
		try {
			i18n();
		} catch (Exception e) {
		}			
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		return false;
	}	

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		
		try {

			if (rec == null) {
				rec = (ApplicationState) (this.getActivity().getApplication());
			}

			// Check for fragment result if we are onResume() in the activity
			// (either first time or returning from resumePaused()

			if (this.isVisible()) {
				// When the arguments carry a requestCode, the activity's stored result is
				// forwarded to onActivityResult once; resetting requestCode and the activity's
				// result code to 0 keeps it from being replayed on the next resume.
				Bundle tempBundle = this.getArguments();

				if (tempBundle != null) {

					if (tempBundle.containsKey("requestCode")) {
						onActivityResult(tempBundle.getInt("requestCode"),
								((ResultsInterface) this.getActivity()).getResultCode(), 
								((ResultsInterface) this.getActivity()).getResultIntent());						
						tempBundle.putInt("requestCode", 0);

						((ResultsInterface) this.getActivity()).setResultCode(0);
					}

				}
			}

			
			Bundle bundle = new Bundle();
			// initLoader reuses an existing loader with id 0 rather than creating a new one, so a
			// later resume gets the cached list through onStartLoading instead of reloading.
			getLoaderManager().initLoader(0, bundle, this);
			
			
			i18n();
			
		}catch(Exception e){
		}						
	}

	@Override
	public void onStateUpdate(int state, Bundle data) {
		//no op		
		
	}	

	@Override
	public void onValidationUpdate(int code, String message) {

		// Before rec is set there is no application state to validate against, so the update is
		// dropped.
		if (rec == null) {
			return;
		}

		try {
			ValidationUtils.processActivityValidationRequest(this.getActivity(),
					code, message, rec);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Background loader that reads the language list for whichever flow the current fragment
	 * instance is in and caches it in mLangauges.
	 */
	static public class LanguagesLoader extends AsyncTaskLoader<Languages> {

		Languages mLangauges;
		ApplicationState rec;

		/**
		 * This constructor needs to be called by your fragment
		 * 
		 * @param context
		 *            , The context from which this class is being called.
		 * @param rec
		 *            , The application state.
		 */

		public LanguagesLoader(Context context, ApplicationState rec) {
			super(context);
			this.rec = rec;			
		}

		@Override
		public void onReset() {
			// Dropping the cached list makes the next start run a fresh background load.
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// Reset other variables
			mLangauges = null;
		}

		@Override
		public void onStartLoading() {
			try {
				
				// If we currently have a result available, deliver
				// it immediately.
				LanguageSelectionFragment.setLoader(this);
				
				// Without a cached list a background load is forced; with one, it is delivered
				// straight away.
				if (mLangauges == null  && (this.isStarted())) {
					// If the data is not currently available, start a load.

					forceLoad();
				} else {
					deliverResult(mLangauges);					
				}

				super.onStartLoading();

			} catch (Exception e) {
			}
		}

		@Override
		public Languages loadInBackground() {

			try {
				// Loads only when the database exists, a fragment instance is registered and its
				// arguments contain the flow flag; otherwise the previous cached value, null at
				// first, is returned.
				if (rec.db != null && LanguageSelectionFragment.getInstance() != null && LanguageSelectionFragment.getInstance().getArguments().containsKey("useRegistrationPhrases")) {
					if (LanguageSelectionFragment.getInstance().getArguments().getBoolean("useRegistrationPhrases")) {		
						// Nothing else stores the registration list, so it is fetched while none is stored.
						if (rec.db.getRegistrationLanguages() == null)
							SyncUtils.genericDownloadAndParse(rec, Request.getRegistrationLanguageURL(rec, null), json -> Parser.parseRegistrationLanguages(json, rec));
						// Read after the optional download, so a just-parsed list is returned on
						// the same pass.
						mLangauges = rec.db.getRegistrationLanguages();
					} else {
						
						// In the non-registration flow the list is the customer's languages, keyed
						// by the stored customer id.
						mLangauges = rec.db.getCustomerLanguages(PrefsUtils.getCustId(rec));
					} 

				}

				return mLangauges;
			} catch (Exception e) {
				// Any failure yields null, which setLanguagesList ignores.
				return null;
			}
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Languages> loader, Languages languages) {
		
		try {

			setLanguagesList(languages);

		} catch (Exception e) {
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Languages> loader) {
		
	}

}
