package com.garsavo.opmw.json;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.Validation;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses the data coming from the server into proper models. It also
 * does light validation and error checking. Whenever possible the data is
 * parsed and acted upon without storing into a model.
 * 
 */
public class Parser {

	/**
	 * Parse the JSONObject header into a Validation. Missing entries keep their
	 * default values and parse errors are ignored. The password settings, SSO url
	 * and registration token are saved for the current customer.
	 * 
	 * @param response
	 * @param json
	 * @param state
	 * @return
	 */
	public static Validation parseValidationInfo(String response, JSONObject json, ApplicationState state) {

		int status = 200;
		int vcode = 0;
		String vmsg = "";
		int pswdLength = 0;
		boolean pswdStrong = false;
		boolean complexPswd = false;
		int userId = 0;
		int custId = 0;
		String serverId = "";
		String ssoUrl = "";
		String reg_token = "";

		// A single try covers every field, so the first value of the wrong type ends parsing and
		// every field after it keeps its default. The order of these reads therefore decides which
		// values survive a bad header.
		try
		{
			if( json.has("status") )		status = json.getInt("status");

			if( json.has("vcode") )			vcode = json.getInt("vcode");

			if( json.has("vmsg") ) 			vmsg = json.getString("vmsg");
			
			if( json.has("pswd_length") )	pswdLength = json.getInt("pswd_length");

			if( json.has("pswd_strong") )	pswdStrong = json.getBoolean("pswd_strong");
			
			if( json.has("complex_pswd") )	complexPswd = json.getBoolean("complex_pswd");

			if( json.has("cust_id") )		custId = json.getInt("cust_id");
			
			// With no user_id in the header, the user id already stored for this device is used.
			if( json.has("user_id") )		userId = json.getInt("user_id");
			else							userId = PrefsUtils.getUserId( state );
			
			if( json.has("server_id") )		serverId = json.getString("server_id");
			
			if( json.has("sso_url") )		ssoUrl = json.getString("sso_url");
			
			if( json.has("reg_token") )		reg_token = json.getString("reg_token");
		}
		catch (Exception e) { }

		// These are written even when the header lacked them, so a missing entry overwrites the
		// stored preference with 0, false or "". The customer id comes from PrefsUtils, not from
		// the cust_id parsed above.
		state.db.startTransaction();
		try
		{
			state.db.setCustomerPreference(PrefsUtils.getCustId(state), 
				"cust_pref_password_length", pswdLength);
			state.db.setCustomerPreference(PrefsUtils.getCustId(state), 
				"cust_pref_password_strong", pswdStrong);
			state.db.setCustomerPreference(PrefsUtils.getCustId(state), 
				"cust_pref_password_complex", complexPswd);
			state.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(state), 
				"cust_pref_sso_url", ssoUrl, state);
			PrefsUtils.setToken(reg_token, state);
		} 
		catch (Exception e) { }
		finally {
			state.db.finishTransaction();
		}
		
		return new Validation(status, vcode, vmsg, 
				pswdLength, pswdStrong, complexPswd, 
				userId, custId, 
				serverId, ssoUrl);
	}
	
	public static String readStringFromFile(String filename, ApplicationState state) {
		return readStringFromFile(filename, state, false);
	}

	/**
	 * This method saves JSON to disk for preprocessing
	 * 
	 * @param json
	 * @param filename
	 * @param state
	 */
	public static void saveJSONtoFile(JSONObject json, String filename,
			ApplicationState state)
	{
		saveJSONtoFile( json.toString(), filename, state );
	}

	/**
	 * This method forces the hash map to return the key as the value and not an
	 * equivalent string in another language. This needed if there is one
	 * Database to be used for the English, French etc versions so that the
	 * language switch or language preference does not affect the integrity of
	 * the data.
	 * 
	 * @param map
	 * @return
	 */
	public static boolean useLanguageKeysAsValues(HashMap<String, String> map)
	{
		// Putting an existing key back into a HashMap is not a structural change, so the key set
		// can be walked while values are replaced. An empty map returns true.
		try
		{
			Set<String> keys = map.keySet();

			for (String key : keys)
			{
				map.put(key, key);
			}

			return true;
		} 
		catch (Exception e) {
			return false;
		}
	}


	/**
	 * This method parses out the changed & deleted entries of the alt shortcuts
	 * and saves them to the database
	 * 
	 * @param json
	 * @param alt_shortcuts
	 * @param defaultShortcut
	 * @param state
	 * @param isDirtySync
	 * @return false if the JSON could not be parsed
	 */
	public static boolean parseAltShortcuts(JSONObject json, JSONArray alt_shortcuts, 
			JSONObject defaultShortcut, ApplicationState state, boolean isDirtySync) 
	{
		boolean success_flag = true;
		JSONArray jsonShortcuts2 = null;

		ArrayList<Integer> dbOPUI = new ArrayList<Integer>();
		state.db.startTransaction();
		try
		{
			// A delta sync reads the changed shortcuts from ui1_changed. A full sync takes the
			// alt_shortcuts array, which may be null and then saves nothing.
			if( isDirtySync && json != null )
			{
				if( json.has("ui1_changed") )	jsonShortcuts2 = json.getJSONArray("ui1_changed");
			} 
			else jsonShortcuts2 = alt_shortcuts;

			// Each shortcut's position in the array becomes its display order: 0, 1, 2 and so on.
			int order = 0;
			int jsonShortcutCount = 0;

			if( jsonShortcuts2 != null )
			{
				jsonShortcutCount = jsonShortcuts2.length();
				for (int x = 0; x < jsonShortcutCount; x++) 
				{
					JSONObject jsShortcut = jsonShortcuts2.getJSONObject(x);
					// id, shortcut_name, shortcut_filename, shortcut_filesize and
					// shortcut_filehash are required. A missing one throws JSONException, skips
					// every later entry and the delete step, and makes the method return false.
					int alt_shortcut_id = jsShortcut.getInt("id");
					int shortcut_id = -1;
					if( jsShortcut.has("shortcut_id") ) shortcut_id = jsShortcut.getInt("shortcut_id");
					String name = jsShortcut.getString("shortcut_name");
					String description = ( jsShortcut.has("shortcut_description") ) ? jsShortcut.getString("shortcut_description") : "";
					String table_code = jsShortcut.getString("shortcut_filename");
					int fileSize = jsShortcut.getInt("shortcut_filesize");
					String fileHash = jsShortcut.getString("shortcut_filehash");
					int image_size  = 0;
					if( jsShortcut.has("image_size") ) 		image_size = jsShortcut.getInt("image_size");
					String test_player  = "Native";
					if( jsShortcut.has("test_player") ) 	test_player= jsShortcut.getString("test_player");

					// Collects every id in this response, so the full-sync cleanup below keeps
					// them.
					dbOPUI.add(alt_shortcut_id);
					ArrayList<Integer> opCodes = new ArrayList<Integer>();
					opCodes.add(shortcut_id);
					Shortcut downloadShortcut = new Shortcut(alt_shortcut_id, shortcut_id, name, description, table_code, fileSize, fileHash,
							image_size, "", 0, "", test_player);
					state.db.saveOPUI(downloadShortcut);
					state.db.saveUserOPUI(PrefsUtils.getUserId( state ), alt_shortcut_id, false, order);
					order++;
				}
			}
			//save default shortcut
			if( isDirtySync == false )
			{
				// The default shortcut goes after the list. With three alt shortcuts at orders 0
				// to 2, it gets order 3. An id of 0 means there is no default shortcut.
				if( defaultShortcut != null && defaultShortcut.has("id") && defaultShortcut.getInt("id") != 0 )
				{
					int alt_shortcut_id = defaultShortcut.getInt("id");
					int shortcut_id = defaultShortcut.getInt("shortcut_id");
					String table_code = defaultShortcut.getString("shortcut_filename");
					String name = defaultShortcut.getString("shortcut_name");
					int fileSize = defaultShortcut.getInt("shortcut_filesize");
					String fileHash = defaultShortcut.getString("shortcut_filehash");
					int image_size  = 0;
					if( defaultShortcut.has("image_size") ) 	image_size = defaultShortcut.getInt("image_size");
					String test_player  = "Native";
					if( defaultShortcut.has("test_player") ) 	test_player= defaultShortcut.getString("test_player");

					dbOPUI.add(alt_shortcut_id);
					Shortcut downloadShortcut = new Shortcut(alt_shortcut_id, shortcut_id, name, "", table_code, fileSize, fileHash, image_size,
							"", 0, "", test_player);
					state.db.saveOPUI(downloadShortcut);
					state.db.saveUserOPUI(PrefsUtils.getUserId( state ), alt_shortcut_id, false, jsonShortcutCount);
				}
				
				//remove the user's shortcuts that are not in this response
				state.db.deleteRedundantUserOpui( dbOPUI, PrefsUtils.getUserId( state ));
			}
			//remove deleted opcodes on delta sync
			else
			{
				// A delta sync removes only the entries named in ui1_deleted, keyed by shortcut_id
				// rather than id. With no such key an empty list is passed.
				ArrayList<Integer> listDelete = new ArrayList<Integer>();

				if( json.has("ui1_deleted") )
					jsonShortcuts2 = json.getJSONArray("ui1_deleted");

				else jsonShortcuts2 = null;

				int count = 0;
				if( jsonShortcuts2 != null ) count = jsonShortcuts2.length();

				for (int x = 0; x < count; x++)
				{
					JSONObject jsShortcut2 = jsonShortcuts2.getJSONObject(x);
					listDelete.add( jsShortcut2.getInt("shortcut_id") );
				}

				state.db.deleteUserOpui( listDelete, PrefsUtils.getUserId( state ) );
			}
		}
		catch (JSONException e) 	{ success_flag = false; }
		finally { state.db.finishTransaction(); }

		return success_flag;
	}

	/**
	 * This method parses out the JSON components and routes them if the json is dirty
	 * 
	 * @param dirtyJson
	 * @param sections - names of the sections to parse
	 * @param parseAll - parse every section regardless of the section names
	 * @param state
	 * @param isDirtySync
	 */
	public static void parseDirtySections(JSONObject dirtyJson,
			String sections, boolean parseAll,  ApplicationState state, boolean isDirtySync)
	{
		long before, after;
		boolean success_flag = true;

		// Each section has its own try, so a JSONException in one section skips only that section
		// and leaves success_flag unchanged. Only the boolean results of the parse calls clear the
		// flag.
		before = System.currentTimeMillis();
		// Section names match by substring, so any requested name containing "env" selects this
		// block. When parseAll is false, sections must not be null.
		if( parseAll || sections.contains("env"))
		{
			try
			{
				if( dirtyJson.has("environment") )
					success_flag &= parseEnvironment( dirtyJson.getJSONObject("environment"), state );
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("nugget"))
		{
			try
			{
				if( dirtyJson.has("nugget_assignments") )
				{
					JSONObject json = dirtyJson.getJSONObject("nugget_assignments");
					success_flag &= parseNuggets( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("course"))
		{
			try
			{
				if( dirtyJson.has("course_assignments") )
				{
					JSONObject json = dirtyJson.getJSONObject("course_assignments");
					success_flag &= parseCourses( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("scorm"))
		{
			try
			{
				if( (dirtyJson.has("scorm_courses")) || (dirtyJson.has("scorm_assignments")) )
				{
					// A delta sync reads scorm_assignments and a full sync reads scorm_courses. If
					// only the other key is present, getJSONObject throws and the section is
					// skipped.
					JSONObject json = (isDirtySync) ? dirtyJson.getJSONObject("scorm_assignments") : dirtyJson.getJSONObject("scorm_courses");
					success_flag &= parseScormCourses( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("testset"))
		{
			try
			{
				if( dirtyJson.has("testset_assignments") )
				{
					JSONObject json = dirtyJson.getJSONObject("testset_assignments");
					success_flag &= parseAssessmentSets( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("skillpro"))
		{
			try
			{
				if( dirtyJson.has("skillprofiles") )
				{
					// Skill profiles arrive as an object on a delta sync and as an array on a full
					// sync, and each shape goes to a different overload.
					if( isDirtySync )
					{
						success_flag &= null != parseSkillProfiles(null, dirtyJson.getJSONObject("skillprofiles"), 
								state, isDirtySync, null, false );
					}
					else
					{
						JSONArray jArray = dirtyJson.getJSONArray("skillprofiles");
						success_flag &= parseSkillProfiles( jArray, state, isDirtySync );
					}
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("act"))
		{
			try
			{
				if( dirtyJson.has("activity_assignments") )
				{
					JSONObject json = dirtyJson.getJSONObject("activity_assignments");
					success_flag &= parseActivities( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}
		
		before = System.currentTimeMillis();
		if( parseAll || sections.contains("event"))
		{
			try
			{
				if( dirtyJson.has("event_assignments") )
				{
					JSONArray json = dirtyJson.getJSONArray("event_assignments");
					success_flag &= parseEvents( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		if( parseAll || sections.contains("gam"))
		{
			before = System.currentTimeMillis();
			try
			{
				// Games are parsed here only on a delta sync.
				if( dirtyJson.has("games") && isDirtySync )
				{
					JSONObject json = dirtyJson.getJSONObject("games");
					success_flag &= parseGames( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}
		
		before = System.currentTimeMillis();
		if( parseAll || sections.contains("assess"))
		{
			try
			{
				if( dirtyJson.has("assessments") )
				{
					JSONArray json = dirtyJson.getJSONArray("assessments");
					success_flag &= parseAssessments( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("notif"))
		{
			try
			{
				if( dirtyJson.has("notifications") )
				{
					JSONObject json = dirtyJson.getJSONObject("notifications");
					success_flag &= parseNotifications( json, state, isDirtySync );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("announce"))
		{
			try
			{
				if( dirtyJson.has("announcements") )
				{
					JSONObject json = dirtyJson.getJSONObject("announcements");
					// Announcements, playlists, phone numbers, branding, languages and access
					// hours return no result, so they never block the sync acknowledgement.
					parseAnnouncements( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("playlist"))
		{
			try
			{
				if( dirtyJson.has("playlists") )
				{
					JSONArray json = dirtyJson.getJSONArray("playlists");
					parsePlaylists( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("phone"))
		{
			try
			{
				if( dirtyJson.has("phonenumbers") )
				{
					JSONObject json = dirtyJson.getJSONObject("phonenumbers");
					parseCellcastInfo( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("brand"))
		{
			try
			{
				if( dirtyJson.has("branding") )
				{
					JSONObject json = dirtyJson.getJSONObject("branding");
					parseBranding( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("lang"))
		{
			try
			{
				if( dirtyJson.has("languagelist") )
				{
					JSONObject json = dirtyJson.getJSONObject("languagelist");
					parseLanguages( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("access"))
		{
			try
			{
				if( dirtyJson.has("accesshours") )
				{
					JSONObject json = dirtyJson.getJSONObject("accesshours");
					parseAccessHours( json, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}

		before = System.currentTimeMillis();
		if( parseAll || sections.contains("shortcut") || sections.contains("ui1"))
		{
			try
			{
				if( dirtyJson.has("alt_shortcuts") || dirtyJson.has("ui1") )
				{
					JSONArray json = isDirtySync ? null : dirtyJson.getJSONArray("alt_shortcuts");
					JSONObject json2 = isDirtySync? dirtyJson.getJSONObject("ui1"): null;
					if (isDirtySync) {
						JSONObject defaultShortcut = dirtyJson.has("shortcut")? dirtyJson.getJSONObject("shortcut") : null;
						success_flag &= parseAltShortcuts( json2, json, defaultShortcut, state, isDirtySync );
					}
					else 
						success_flag &= parseAltShortcuts( json, dirtyJson.getJSONObject("shortcut"), state, isDirtySync );
					
				}
				//remove all user shortcuts when the default shortcut is unset
				else if( !isDirtySync && dirtyJson.has("shortcut") )
				{
					JSONObject defaultShortcut = dirtyJson.getJSONObject("shortcut");
					// A default shortcut with shortcut_id 0 and no alt shortcut list clears the
					// user's stored shortcuts.
					if (defaultShortcut.getInt("shortcut_id") == 0) {
						ArrayList<Integer> dbOPUI = new ArrayList<Integer>();
						dbOPUI.add(-1);
						state.db.deleteRedundantUserOpui( dbOPUI, PrefsUtils.getUserId( state ));
					}
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
			
			before = System.currentTimeMillis();
			try
			{
				if( dirtyJson.has("shortcut") )
				{
					// When alt shortcuts arrive in the same response, parseShortcut is told to
					// delay its download.
					boolean delay_download = ( dirtyJson.has("alt_shortcuts") ||  dirtyJson.has("ui1") ) ? true : false;
					JSONObject json = dirtyJson.getJSONObject("shortcut");
					parseShortcut( json, delay_download, state );
				}
			} catch (JSONException e) { }
			after = System.currentTimeMillis();
		}
		
		// The hierarchy is never covered by parseAll. It is fetched only when display_hierarchy is
		// named, using the stored hierarchy version, 0 if unset.
		if( sections != null && sections.contains("display_hierarchy") )
		{
			int hierarchy_ver = state.db.getIntCustomerPreference(
					PrefsUtils.getCustId(state),
					"cust_pref_hierarchy_ver", 0);
			downloadHierarchy(state, hierarchy_ver);
		}
		
		// The server is acknowledged only if every section that reports a result succeeded.
		if( success_flag )	
		{
			String url = Request.getSyncAcknowledgeURL( state );
			state.connector.sendRequest( url , 0 );
		}
	}
	
	/**
	 * This method parses and saves the games to the database and requests
	 * their badges
	 * 
	 * @param json
	 * @param state
	 * @param isDiffResponse
	 * @return false if the games could not be parsed
	 */
	public static boolean parseGames(	JSONObject json, final ApplicationState state,
			boolean isDiffResponse) 
	{
		// The full game list is also saved to game_list.json. Delta responses are not saved.
		if( !isDiffResponse ) 
			saveJSONtoFile(json, "game_list.json", state);
		
		JSONArray games;
		// Starting with -1 keeps the id list from being empty. Games 5 and 9 give "-1, 5, 9".
		StringBuilder listIds = new StringBuilder("-1");
		
		state.db.startTransaction();
		try
		{
			// A delta response reads games_changed, which may be missing. A full response requires
			// games, and its absence makes the method return false.
			games = (isDiffResponse) ? (json.has("games_changed") ? json.getJSONArray("games_changed") : null ) : json.getJSONArray("games");
			if( games != null ) {
				int length = games.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject game = games.getJSONObject(i);
					// Empty game objects are skipped and are not added to the id list.
					if( game.length() == 0 )	continue;
					final int gameIdDownload = game.getInt("game_id");
					String type = game.getString("game_type");
					String name = game.getString("game_name");
					String desc = game.getString("game_desc");
					String gameStart = game.has("game_start") ? game.getString("game_start") : "";
					String gameEnd = game.getString("game_end");
					int passingScore = game.getInt("game_points");
					int points = game.getInt("user_points");
					
					String thumbnailImage = game.has("thumbnail_image") ? game.getString("thumbnail_image") : "";
					int thumbnailSize = game.has("thumbnail_size") ? game.getInt("thumbnail_size") : 0;
					int pubVer = game.has("pub_ver") ? game.getInt("pub_ver") : 0;
					// The leaderboard flags default to true when absent.
					boolean lbShowMaster = game.has("lb_show_master") ? game.getBoolean("lb_show_master") : true;
					boolean lbShowGroup = game.has("lb_show_group") ? game.getBoolean("lb_show_group") : true;
					boolean lbShowChallenge = game.has("lb_show_challenge") ? game.getBoolean("lb_show_challenge") : true;
					
					state.db.saveGame(gameIdDownload, name, desc, type, thumbnailImage, thumbnailSize, 
							gameStart, gameEnd, passingScore, pubVer, lbShowMaster, lbShowGroup, lbShowChallenge);
					
					HashMap<String,String> opts = new HashMap<String,String>();
					if( game.has("params") ) 
					{
						JSONObject optsJSON = game.getJSONObject("params");
						Iterator<String> optKeys = optsJSON.keys();
						while (optKeys.hasNext()) 
						{
							String key = optKeys.next();
							// Only string-valued params are kept. Numbers, booleans and nested
							// values are dropped.
							if (optsJSON.get(key) instanceof String)
								opts.put(key, optsJSON.getString(key));
						}
					}
					
					state.db.saveUserGame(gameIdDownload, PrefsUtils.getUserId(state), points, opts);

					// Stored groups are cleared and rewritten only when game_groups is present.
					// Otherwise the existing groups stay.
					if (game.has("game_groups")) {
						state.db.cleanUserGameGroups(PrefsUtils.getUserId(state), gameIdDownload);
						JSONArray gameGroupsJSON = game.getJSONArray("game_groups");
						int length1 = gameGroupsJSON.length();
						for (int j = 0; j < length1; j++) {
							JSONObject groupJSON = gameGroupsJSON.getJSONObject(j);
							int group_id = groupJSON.getInt("group_id");
							String group_name = groupJSON.getString("group_name");
							state.db.saveUserGameGroup(PrefsUtils.getUserId(state), gameIdDownload, group_id, group_name);
						}
					}	
					listIds.append(", "+ gameIdDownload);

					if ( game.has("objects") )
						parseGameDetail( game, gameIdDownload, true, state);
					
					// A badge download failure is handled here by the token check and does not
					// stop the remaining games.
					try {
						SyncUtils.genericDownloadAndParse(state, Request.getGameBadgesURL(state, gameIdDownload), 
								new SyncUtils.RunnableArg() {
							@Override
							public void run(JSONObject json) { 
								parseGameBadges(json, gameIdDownload, state);
							}
						});
					} catch (OnPointParseException e) {
						SyncUtils.isTokenStillAuthorized(state, e.getStatusCode(), e.getvCode(), true);
					} 
				}
			}
			// A full response removes the user's games that are absent from the list. A delta
			// response removes only the ids in games_deleted.
			if( !isDiffResponse ) 
				state.db.deleteRedundantGames(PrefsUtils.getUserId(state), listIds.toString());
			else {
				listIds = new StringBuilder("-1");
				JSONArray game_delete = json.has("games_deleted") ? json.getJSONArray("games_deleted") : null;
				int count = game_delete != null ? game_delete.length() : 0;
				for (int i = 0; i < count; i++) {
					JSONObject obj = game_delete.getJSONObject(i);
					// An entry with no id adds -1, which keeps the list well formed.
					listIds.append(", "+(obj.has("id") ? obj.getInt("id") : "-1"));
				}
				state.db.deleteGames(PrefsUtils.getUserId(state), listIds.toString());
			}
		} catch (Exception e) { return false; } 
		finally { state.db.finishTransaction(); }
		return true;
	}
}
