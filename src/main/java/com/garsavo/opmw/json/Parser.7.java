package com.garsavo.opmw.json;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Language;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.containers.LibraryItems;
import com.garsavo.opmw.containers.MyStatus.MyStatus;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.TypeUtils;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class Parser {

	// -----------------------------------------------------------------
	// Parser functions
	// -----------------------------------------------------------------
	/**
	 * Parse the specified JSON and load all the phrases in the dictionary.
	 * 
	 * @param jsonObject
	 * @param dictionary
	 * 
	 * @return true if all phrases were loaded, false on any error
	 */
	public static boolean parseLanguageFile(final JSONObject jsonObject, final HashMap<String, String> dictionary) {

		// On any error false is returned, but phrases put before the failing entry remain in the
		// dictionary.
		try {
			// Get the phrases sub-object of the language...
			final JSONArray phrases = jsonObject.getJSONArray("phrases");
			final int numPhrases = phrases.length();

			for (int i = 0; i < numPhrases; i++) {
				// Get the item from the list...
				final JSONObject phrase = phrases.getJSONObject(i);

				// Gather the data elements...
				String key = "";
				// The short keys "k" and "v" win over the longer names. A phrase with none of them
				// is stored under an empty key or with an empty value. Duplicate keys overwrite,
				// so the last one wins.
				if (phrase.has("k")) {
					key = phrase.getString("k");
				} else if (phrase.has("key")) {
					key = phrase.getString("key");
				}

				String value = "";
				if (phrase.has("v")) {
					value = phrase.getString("v");
				} else if (phrase.has("text")) {
					value = phrase.getString("text");
				} else if (phrase.has("phrase")) {
					value = phrase.getString("phrase");
				}

				// Store the phrase...
				dictionary.put(key, value);
			}

			// Done...
			return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Parse the specified JSON to create a list of the languages available for
	 * download...
	 * 
	 * @param jsonObject
	 * @param baseApplication
	 */
	public static void parseLanguages(final JSONObject jsonObject, final ApplicationState baseApplication) {

		// Languages to keep and whether each one has changed...
		final ArrayList<String> keepers = new ArrayList<String>();
		final ArrayList<Boolean> changes = new ArrayList<Boolean>();

		// Build a list of languages to keep...
		final StringBuilder builder = new StringBuilder("-1");

		// Start the transaction...
		baseApplication.db.startTransaction();

		// Any error ends parsing silently. The finally block still calls finishTransaction, so
		// languages saved before the error stay, and neither the redundant-language delete nor the
		// phrase cleanup runs.
		try {
			final int defaultLanguage = jsonObject.getInt("default");

			// Get the list of languages...
			final JSONArray languages = jsonObject.getJSONArray("languages");
			final int numLanguages = languages.length();

			// Add any new languages...
			String selected = "";
			for (int i = 0; i < numLanguages; i++) {
				// Get the item from the list...
				final JSONObject language = languages.getJSONObject(i);

				// Gather the data elements...
				final int langId = language.getInt("langid");
				final String code = language.getString("code");
				final String name = language.getString("name");
				final int version = language.getInt("version");

				// See if the language is the default...
				boolean lang_default = false;
				if (langId == defaultLanguage) {
					lang_default = true;
					// If no langid matches "default", selected stays the empty string.
					selected = code;
				}

				// If the language already exists and the version has changed
				// then it needs to be redownloaded...
				Language existing = null;
				// Only the default language is looked up, so every other language is saved with
				// lang_keep false.
				if (lang_default) {
					existing = baseApplication.db.getCustomerLanguage(PrefsUtils.getCustId(baseApplication), code);
				}

				ValueHolder<Boolean> lang_keep = new ValueHolder<Boolean>(false);
				if (existing != null) {
					// lang_keep becomes true only when a stored default language has a different
					// version from the incoming one, e.g. stored 4 and received 5.
					final boolean tmp = (existing.getVersion() != version);
					lang_keep = new ValueHolder<Boolean>(tmp);
				}

				// Save the language...
				baseApplication.db.saveCustomerLanguage(PrefsUtils.getCustId(baseApplication), langId, code, name, version,
						lang_default, lang_keep);
				// keepers and changes are parallel lists. Index i of each describes the same
				// language code, and keepLanguages receives them together.
				keepers.add(code);
				changes.add(lang_keep.getValue());

				// Append the ID to the list of languages to keep...
				builder.append(", ");
				// The keep list starts at "-1" and gains ", id" for each language, so langids 3
				// and 7 give "-1, 3, 7"; with no languages it is just "-1".
				builder.append(langId);
			}

			// Remove languages that are no longer present...
			baseApplication.db.deleteRedundantLanguages(PrefsUtils.getCustId(baseApplication), builder.toString());

			// Clean up the phrases...
			baseApplication.phrases.keepLanguages(keepers, changes, selected);
		} catch (Exception e) {
		} finally {
			// Commit the transaction...
			baseApplication.db.finishTransaction();
		}
	}

	/**
	 * Parse the JSON and create all the "library" items. Library items include
	 * nuggets, courses, testsets, and skillprofiles. All objects are sorted by
	 * name ascending.
	 * 
	 * If there was a JSON issue, the items parsed so far are returned.
	 * 
	 * @param jsonObject
	 * 
	 * @return An ArrayList<LibraryItem> containing all the libItem JSON
	 *         payload.
	 */
	public static ArrayList<LibraryItem> parseLibraryItems(final JSONObject jsonObject) {

		final LibraryItems library = new LibraryItems(null);

		// A missing required field (id, name, description, duration, and type for nuggets) throws
		// and stops all further parsing. Items added so far are still sorted and returned.
		try {

			int id = 0;
			String name = "";
			String desc = "";
			String tags = "";
			int duration = 0;
			double rating = 0;
			String type = "";
			String filename = "";
			String category = "";
			// -----------------------------------------------------------------
			// NUGGETS
			// -----------------------------------------------------------------

			if (jsonObject.has("nuggets")) {
				// Get the json list of nuggets...
				final JSONArray nuggets = jsonObject.getJSONArray("nuggets");
				final int numNuggets = nuggets.length();

				for (int n = 0; n < numNuggets; n++) {
					// Get the item from the list...
					final JSONObject nugget = nuggets.getJSONObject(n);

					// Gather the data elements...
					id = nugget.getInt("id");

					name = nugget.getString("name");
					desc = nugget.getString("description");
					duration = nugget.getInt("duration");
					type = nugget.getString("type");

					// Optional fields are reset for every item because the variables are shared
					// across all four lists. Leaving a reset out would carry the previous item's
					// value over.
					filename = "";
					// For nuggets the filename slot carries the mime_type value, empty when
					// absent.
					if (nugget.has("mime_type")) {
						filename = nugget.getString("mime_type");
					}

					tags = "";
					if (nugget.has("metatags")) {
						tags = nugget.getString("metatags");
					}

					rating = 0;
					if (nugget.has("rating")) {
						rating = nugget.getDouble("rating");
					}

					// Save nugget
					category = "nugget";
					library.add(new LibraryItem(id, name, desc, tags, rating, duration, type, filename, category));
				}
			}

			// -----------------------------------------------------------------
			// COURSES
			// -----------------------------------------------------------------

			if (jsonObject.has("courses")) {
				// Get the json list of courses...
				final JSONArray courses = jsonObject.getJSONArray("courses");
				final int numCourses = courses.length();

				for (int m = 0; m < numCourses; m++) {
					final JSONObject course = courses.getJSONObject(m);

					// Gather the data elements...
					id = course.getInt("id");

					name = course.getString("name");
					desc = course.getString("description");
					duration = course.getInt("duration");

					// For courses this value goes into the category argument, and the item's type
					// is always "course". It defaults to "course" when the JSON has no type.
					type = "course";
					if (course.has("type")) {
						type = course.getString("type");
					}

					filename = "";

					tags = "";
					if (course.has("metatags")) {
						tags = course.getString("metatags");
					}

					rating = 0;
					if (course.has("rating")) {
						rating = course.getDouble("rating");
					}

					// Save course
					library.add(new LibraryItem(id, name, desc, tags, rating, duration, "course", filename, type));
				}
			}

			// -----------------------------------------------------------------
			// TESTSETS
			// -----------------------------------------------------------------

			if (jsonObject.has("testsets")) {

				final JSONArray testsets = jsonObject.getJSONArray("testsets");
				final int numTestsets = testsets.length();

				for (int t = 0; t < numTestsets; t++) {
					// Get the item from the list...
					final JSONObject testset = testsets.getJSONObject(t);

					// Gather the data elements...
					id = testset.getInt("id");

					name = testset.getString("name");
					desc = testset.getString("description");
					duration = testset.getInt("duration");

					type = "testset";
					filename = "";

					tags = "";
					if (testset.has("metatags")) {
						tags = testset.getString("metatags");
					}

					rating = 0;
					if (testset.has("rating")) {
						rating = testset.getDouble("rating");
					}

					// Save testsets
					category = "testset";
					library.add(new LibraryItem(id, name, desc, tags, rating, duration, type, filename, category));
				}
			}

			// -----------------------------------------------------------------
			// SKILLPROFILES
			// -----------------------------------------------------------------

			if (jsonObject.has("skillprofiles")) {

				final JSONArray skillprofiles = jsonObject.getJSONArray("skillprofiles");
				final int numSkillprofiles = skillprofiles.length();

				for (int s = 0; s < numSkillprofiles; s++) {
					// Get the item from the list...
					final JSONObject skillprofile = skillprofiles.getJSONObject(s);

					// Gather the data elements...
					id = skillprofile.getInt("id");

					name = skillprofile.getString("name");
					desc = skillprofile.getString("description");
					duration = skillprofile.getInt("duration");

					type = "skillprofile";
					filename = "";

					tags = "";
					if (skillprofile.has("metatags")) {
						tags = skillprofile.getString("metatags");
					}

					rating = 0;
					if (skillprofile.has("rating")) {
						rating = skillprofile.getDouble("rating");
					}

					// Save skillprofile
					category = "skillprofile";
					library.add(new LibraryItem(id, name, desc, tags, rating, duration, type, filename, category));
				}
			}
		}

		// Handle JSON exceptions
		catch (Exception ex) {

		}

		// Sort and load to return
		library.sortAssignmentsByNameAsc();
		final ArrayList<LibraryItem> libraryItems = library.getLibraryItems();
		return libraryItems;
	}

	/**
	 * Parse the JSON and create the myStatusData object with all of the
	 * Assignment data
	 * 
	 * @param jsonObject
	 * 
	 * @return
	 */
	public static MyStatus parseMyStatus(final JSONObject jsonObject, final ApplicationState baseApplication) {

		final MyStatus myStatusObject = new MyStatus();

		try {
			// Handle validation information...
			int status = 200;
			// Missing validation fields default to status 200, vcode 0 and an empty message. An
			// error here is swallowed, and the item lists below are still parsed.
			if (jsonObject.has("status")) {
				status = jsonObject.getInt("status");
			}

			int vcode = 0;
			if (jsonObject.has("vcode")) {
				vcode = jsonObject.getInt("vcode");
			}

			String vmsg = "";
			if (jsonObject.has("vmsg")) {
				vmsg = jsonObject.getString("vmsg");
			}

			handleVCode(baseApplication, status, vcode, vmsg);
		} catch (Exception e) {
		}

		// -----------------------------------------------------------------
		// NUGGETS
		// -----------------------------------------------------------------
		myStatusObject.setNuggets(getMyStatusItems(jsonObject, "nuggets", baseApplication, true));

		// -----------------------------------------------------------------
		// COURSES
		// -----------------------------------------------------------------
		myStatusObject.setCourses(getMyStatusItems(jsonObject, "courses", baseApplication, false));

		// -----------------------------------------------------------------
		// ASSESSMENTS
		// -----------------------------------------------------------------
		myStatusObject.setAssessmentSets(getMyStatusItems(jsonObject, "testsets", baseApplication, false));

		// -----------------------------------------------------------------
		// SKILLPROFILES
		// -----------------------------------------------------------------
		myStatusObject.setSkillProfiles(getMyStatusItems(jsonObject, "skillprofiles", baseApplication, false));

		// Done...
		return myStatusObject;
	}

	/**
	 * Parse the specified notifications JSON and store the data
	 * 
	 * @param jsonObject
	 * @param baseApplication
	 * @param isUpdate
	 * 
	 * @return
	 */
	public static boolean parseNotifications(final JSONObject jsonObject, final ApplicationState baseApplication, final boolean isUpdate) {

		// Write the JSON to a file
		saveJSONtoFile(jsonObject, "notifications.json", baseApplication);

		if (jsonObject != null) {

			// Build a list of notifications to keep...
			final StringBuilder builder = new StringBuilder("-1");

			// Start the transaction...
			baseApplication.db.startTransaction();

			try {

				JSONArray notifications = null;

				// Pull the notifications from the JSON...
				if (isUpdate) {
					// Update mode reads "notifications_changed" and full mode reads "messages". If
					// the chosen array is absent nothing is saved and the keep list stays "-1".
					if (jsonObject.has("notifications_changed")) {
						notifications = jsonObject.getJSONArray("notifications_changed");
					}
				} else {
					if (jsonObject.has("messages")) {
						notifications = jsonObject.getJSONArray("messages");
					}
				}

				// Add or replace any notifications...
				int numNotifications = 0;
				if (notifications != null) {
					numNotifications = notifications.length();
				}

				for (int i = 0; i < numNotifications; i++) {
					// Get the item from the list...
					final JSONObject notification = notifications.getJSONObject(i);

					// Gather the data elements...
					final int id = notification.getInt("id");
					final String date = notification.getString("date");
					final String title = notification.getString("title");
					final String text = notification.getString("text");
					final boolean viewed = notification.getBoolean("viewed");

					// Save the notification...
					baseApplication.db.saveUserNotification(PrefsUtils.getUserId(baseApplication), id, (viewed ? 1 : 0));
					baseApplication.db.saveNotification(id, date, title, text);

					// Append the ID to the list of notifications to keep...
					builder.append(", ");
					builder.append(id);
				}

				// Remove notifications that are no longer present in the full
				// list...
				if (!isUpdate) {
					// Only a full list prunes by the keep list. An update instead passes just the
					// ids listed under notifications_deleted.
					baseApplication.db.deleteRedundantNotifications(PrefsUtils.getUserId(baseApplication), builder.toString());
				}
				// Or delete the deleted notifications, by having the
				// notifications_deleted tag in the JSON...
				else {
					final StringBuilder builder2 = new StringBuilder("-1");

					JSONArray deleted = null;

					if (jsonObject.has("notifications_deleted")) {
						deleted = jsonObject.getJSONArray("notifications_deleted");
					}

					int numDeleted = 0;
					if (deleted != null) {
						numDeleted = deleted.length();
					}
					for (int i = 0; i < numDeleted; i++) {
						final JSONObject notification = deleted.getJSONObject(i);
						builder2.append(", ");
						// Entries in notifications_deleted are objects with an "id". One without
						// an id adds -1, so id 8 followed by an empty object gives "-1, 8, -1".
						builder2.append(notification.has("id") ? notification.getInt("id") : "-1");
					}

					// Delete...
					baseApplication.db.deleteNotifications(PrefsUtils.getUserId(baseApplication), builder2.toString());
				}

				// true is returned only after every notification and the delete step succeeded. On
				// an error false is returned, though finishTransaction still runs over the rows
				// already saved.
				return true;
			} catch (Exception e) {
			} finally {
				// Commit the transaction...
				baseApplication.db.finishTransaction();
			}
		}

		return false;
	}

	/**
	 * Parse the specified nuggets JSON and save to the database...
	 * 
	 * @param jsonObject
	 * @param baseApplication
	 * @param isUpdate
	 * 
	 * @return
	 */
	public static boolean parseNuggets(final JSONObject jsonObject, final ApplicationState baseApplication, final boolean isUpdate) {

		// Build a list of nuggets to keep...
		final StringBuilder builder = new StringBuilder("-1");

		// Start the transaction...
		baseApplication.db.startTransaction();

		try {

			JSONArray nuggets = null;

			// In full mode a missing "nuggets" array throws and the method returns false. In
			// update mode a missing "nuggets_changed" just skips to the delete step.
			if (isUpdate) {
				// Pull the nuggets from the JSON...
				if (jsonObject.has("nuggets_changed")) {
					nuggets = jsonObject.getJSONArray("nuggets_changed");
				}
			} else {
				// Pull the nuggets from the JSON...
				nuggets = jsonObject.getJSONArray("nuggets");
			}

			// Add or replace each nugget...
			if (nuggets != null) {
				final int numNuggets = nuggets.length();

				for (int i = 0; i < numNuggets; i++) {
					// Get the item from the list...
					final JSONObject nugget = nuggets.getJSONObject(i);

					// Gather the data elements...

					// Basic / Always Exists
					final int id = nugget.getInt("id");
					final String name = nugget.getString("name");
					final String description = nugget.getString("description");
					final int duration = nugget.getInt("duration");
					// duration is in minutes; duration_secs defaults to it times 60 (5 gives 300)
					// unless the JSON sends its own value.
					int duration_secs = (duration * 60);
					if (nugget.has("duration_secs")) {
						duration_secs = nugget.getInt("duration_secs");
					}
					final int status = nugget.getInt("status");

					final boolean approved = nugget.getBoolean("approved");
					final String type = nugget.getString("type").toLowerCase();

					final boolean optional = nugget.getBoolean("optional");
					final String asset_filename = nugget.getString("asset_filename");
					final String asset_hash = nugget.getString("asset_hash");
					final int asset_filesize = nugget.getInt("asset_filesize");

					int alt_locker_id = 0;
					if (nugget.has("alt_locker_id")) {
						alt_locker_id = nugget.getInt("alt_locker_id");
					}

					String alt_filename = "";
					if (nugget.has("alt_filename")) {
						alt_filename = nugget.getString("alt_filename");
					}

					String alt_hash = "";
					if (nugget.has("alt_hash")) {
						alt_hash = nugget.getString("alt_hash");
					}

					int alt_filesize = 0;
					if (nugget.has("alt_filesize")) {
						alt_filesize = nugget.getInt("alt_filesize");
					}

					final String image = nugget.getString("image");
					int image_size = 0;
					if (nugget.has("image_size")) {
						image_size = nugget.getInt("image_size");
					}

					// Points and game score default to -1 when absent, so they differ from a sent
					// 0.
					int obj_user_points = -1;
					if (nugget.has("obj_user_points")) {
						obj_user_points = nugget.getInt("obj_user_points");
					}

					String gameScoreType = "";
					int gameScore = -1;
					if (nugget.has("game_score_type")) {
						gameScoreType = nugget.getString("game_score_type");
					}
					if (nugget.has("game_score")) {
						gameScore = nugget.getInt("game_score");
					}

					String metatags = "";
					if (nugget.has("metatags")) {
						metatags = nugget.getString("metatags");
					}

					String display_tags = "";
					if (nugget.has("display_tags")) {
						display_tags = nugget.getString("display_tags");
					}

					boolean user_rating = false;
					if (nugget.has("user_rating")) {
						user_rating = nugget.getBoolean("user_rating");
					}

					double rating = 0;
					if (nugget.has("rating")) {
						rating = nugget.getDouble("rating");
					}

					double rating_user = 0;
					if (nugget.has("rating_user")) {
						rating_user = nugget.getDouble("rating_user");
					}

					int linked_forum = 0;
					if (nugget.has("linked_forum")) {
						linked_forum = nugget.getInt("linked_forum");
					}

					int attest_id = 0;
					if (nugget.has("attest_id")) {
						attest_id = nugget.getInt("attest_id");
					}

					String attest_msg = "";
					if (nugget.has("attest_msg")) {
						attest_msg = nugget.getString("attest_msg");
					}

					boolean wifi_only = false;
					if (nugget.has("wifi_only")) {
						wifi_only = nugget.getBoolean("wifi_only");
					}

					// Absent dates default to "1970-01-01 00:00:00" rather than an empty string.
					String due_date = "1970-01-01 00:00:00";
					if (nugget.has("due_date")) {
						due_date = nugget.getString("due_date");
					}

					boolean favorite = false;
					if (nugget.has("favorite")) {
						favorite = nugget.getBoolean("favorite");
					}

					String favorite_date = "1970-01-01 00:00:00";
					if (nugget.has("favorite_date")) {
						favorite_date = nugget.getString("favorite_date");
					}

					String language = "";
					if (nugget.has("language")) {
						language = nugget.getString("language");
					}

					boolean required_time = false;
					if (nugget.has("required_time")) {
						required_time = nugget.getBoolean("required_time");
					}

					String notes = "";
					if (nugget.has("notes")) {
						notes = nugget.getString("notes");
					}

					String assigned_date = "1970-01-01 00:00:00";
					if (nugget.has("assigned_date")) {
						assigned_date = nugget.getString("assigned_date");
					}

					String completed_date = "1970-01-01 00:00:00";
					if (nugget.has("completed_date")) {
						completed_date = nugget.getString("completed_date");
					}

					String avail_end = "1970-01-01 00:00:00";
					if (nugget.has("avail_end")) {
						avail_end = nugget.getString("avail_end");
					}

					boolean recommended = false;
					if (nugget.has("recommended")) {
						recommended = nugget.getBoolean("recommended");
					}

					int recommended_by_id = 0;
					if (nugget.has("recommended_by_id")) {
						recommended_by_id = nugget.getInt("recommended_by_id");
					}

					String recommended_by_name = "";
					if (nugget.has("recommended_by_name")) {
						recommended_by_name = nugget.getString("recommended_by_name");
					}

					String recommended_date = "1970-01-01 00:00:00";
					if (nugget.has("recommended_date")) {
						recommended_date = nugget.getString("recommended_date");
					}

					String foreign_source = "";
					if (nugget.has("foreign_source")) {
						foreign_source = nugget.getString("foreign_source");
					}

					String mime_type = "";
					if (nugget.has("mime_type")) {
						mime_type = nugget.getString("mime_type");
					}

					boolean equivalent_completion = false;
					if (nugget.has("equivalent_completion")) {
						equivalent_completion = nugget.getBoolean("equivalent_completion");
					}

					String user_like = "";
					if (nugget.has("user_like")) {
						user_like = nugget.getString("user_like");
					}

					int assignment_likes = 0;
					if (nugget.has("likes")) {
						assignment_likes = nugget.getInt("likes");
					}

					// Fall back to the customer preference when the nugget doesn't say
					String hasMobile;
					// A mobile_browser value on the nugget wins. Otherwise the customer preference
					// cust_pref_outside_content, false when unset, gives "Y" or "N".
					if (nugget.has("mobile_browser")) {
						hasMobile = nugget.getString("mobile_browser");
					} else {
						final boolean cust_outside_content = baseApplication.db.getBooleanCustomerPreference(PrefsUtils.getCustId(baseApplication), "cust_pref_outside_content", false);
						hasMobile = ((cust_outside_content) ? "Y" : "N");
					}
					// Save user assignment
					baseApplication.db.saveUserAssignment(PrefsUtils.getUserId(baseApplication), id, "nugget", status, approved, optional,
							obj_user_points, rating_user, favorite, favorite_date, notes, assigned_date, completed_date, avail_end, "",
							recommended, recommended_by_id, recommended_by_name, recommended_date, user_like);

					// Save assignment
					baseApplication.db.saveAssignment(id, "nugget", name, description, duration, asset_filesize, image, image_size, asset_hash,
							gameScoreType, gameScore, metatags, display_tags, user_rating, rating, linked_forum, attest_id, attest_msg, wifi_only, due_date, "", "", language,
							duration_secs, required_time, foreign_source, equivalent_completion, assignment_likes, hasMobile, 0);

					// Save nugget
					baseApplication.db.saveAssignmentNugget(id, TypeUtils.getNuggetType(asset_filename, type.toLowerCase().equals("cellcast")), asset_filename, alt_filename, alt_hash,
							alt_filesize, alt_locker_id, mime_type);

					// Append the ID to the list of nuggets to keep...
					builder.append(", ");
					builder.append(id);

					// Insert tests and prereqs
					parseAssignmentTestAndPrereqs(PrefsUtils.getUserId(baseApplication), nugget, id, "nugget", baseApplication);

					// Insert custom fields and params
					final Assignment assignment = new Assignment(PrefsUtils.getUserId(baseApplication), id, "nugget", name, true, equivalent_completion);
					parseCustomFieldsAndParams(baseApplication, PrefsUtils.getUserId(baseApplication), nugget, assignment);
				}
			}

			// Remove nuggets that are no longer present in the full list... or
			if (!isUpdate) {
				// The JSON is written to nuggets.json only in full mode, and only after every
				// nugget was saved without error.
				saveJSONtoFile(jsonObject, "nuggets.json", baseApplication);
				baseApplication.db.deleteRedundantAssignments(PrefsUtils.getUserId(baseApplication), "nugget", builder.toString());
			}
			// Or delete the deleted nuggets, by having the nuggets_deleted tag
			// in the JSON...
			else {

				final StringBuilder builder2 = new StringBuilder("-1");

				JSONArray deleted = null;
				if (jsonObject.has("nuggets_deleted")) {
					deleted = jsonObject.getJSONArray("nuggets_deleted");
				}

				int numNuggets = 0;
				if (deleted != null) {
					numNuggets = deleted.length();
				}

				for (int i = 0; i < numNuggets; i++) {
					final JSONObject nugget = deleted.getJSONObject(i);
					builder2.append(", ");
					// Deleted entries without an "id" contribute -1, the same as the seed value.
					builder2.append(nugget.has("id") ? nugget.getInt("id") : "-1");
				}

				// Delete...
				baseApplication.db.deleteAssignments(PrefsUtils.getUserId(baseApplication), "nugget", builder2.toString());
			}

			// true only when every step succeeded. After an error, rows saved so far still pass
			// through finishTransaction and the method returns false.
			return true;
		} catch (Exception e) {
		} finally {
			// Commit the transaction...
			baseApplication.db.finishTransaction();
		}

		return false;
	}
}
