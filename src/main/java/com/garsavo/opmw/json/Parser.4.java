package com.garsavo.opmw.json;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.CustomFieldsAndParams;
import com.garsavo.opmw.util.PrefsUtils;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

	
	public static void parseAssignmentTestAndPrereqs(int userId, JSONObject json, int assignId, String type, ApplicationState mAppState) {
		try {
			JSONArray tests = null;
			// "test_info" wins only when it is non-empty. Otherwise "tests" is used. If neither
			// yields entries, no tests are saved, but prerequisites are still parsed.
			if (json.has("test_info") && json.getJSONArray("test_info").length() > 0)
				tests = json.getJSONArray("test_info");
			else if (json.has("tests"))
				tests = json.getJSONArray("tests");
			
			if (tests != null && tests.length() > 0) {
				for (int i=0,len=tests.length(); i<len; i++) {
					
					// "id" takes precedence over "test_id". If neither is present, the exception
					// ends the loop here, and the remaining tests and the prerequisites are
					// skipped.
					int testId = tests.getJSONObject(i).has("id") ? tests.getJSONObject(i).getInt("id") : tests.getJSONObject(i).getInt("test_id");
					
					// The array index is stored with each test, so the saved order follows the
					// server's order.
					mAppState.db.saveAssignmentTest(assignId, type, testId, i);

					// A value of -1 marks a missing status, attempt count or score. A missing
					// version defaults to 1.
					int status = tests.getJSONObject(i).has("sco_status") ? tests.getJSONObject(i).getInt("sco_status") : -1;
					int attempts = tests.getJSONObject(i).has("attempts") ? tests.getJSONObject(i).getInt("attempts") : -1 ;
					int score = tests.getJSONObject(i).has("score") ? tests.getJSONObject(i).getInt("score") : -1 ;
					int version = tests.getJSONObject(i).has("version_no") ? tests.getJSONObject(i).getInt("version_no") : 1 ;
					
					if (status > -1)
						mAppState.db.saveUserTest(PrefsUtils.getUserId(mAppState), type,assignId, testId, version, status, attempts, score, 0);
					else
						mAppState.db.saveUserTest(PrefsUtils.getUserId(mAppState), type,assignId, testId, version, status, attempts, score, 0);
					
				}
			}

			// This runs only if every test parsed. Any failure is swallowed, so callers cannot
			// tell that tests or prerequisites were skipped.
			parsePrerequisites(userId, json, assignId, type, mAppState);

		} catch (Exception e) { }
	}
	
	
	public static void parseBranding(JSONObject json, ApplicationState mAppState) {

		mAppState.db.startTransaction();
		try {
			
			int brand_id = json.getInt("id");
			int brand_size = json.getInt("filesize");
			String brand_file = json.getString("filename");

			// The filename is replaced only after brand_file has been read. The database keeps the
			// server's name, while the JSON written below carries the local branding path.
			if (json.has("filename") && !json.getString("filename").equals("")) {
                json.put("filename", Path.BRANDING_DIRECTORY + "/" + PrefsUtils.getCustId(mAppState));
            }

			mAppState.db.saveCustomerBranding(PrefsUtils.getCustId(mAppState), brand_id, brand_size, brand_file);

		} catch (Exception ignored) { }
		
		finally { mAppState.db.finishTransaction(); }
		
		// This runs outside the transaction and even when a missing "id", "filesize" or "filename"
		// stopped the save above.
		saveJSONtoFile(json, "branding.json", mAppState);
	}
	

	public static void parseCellcastInfo(JSONObject json, ApplicationState mAppState) {

		if (null != json && json.has("primary")) {
			mAppState.db.startTransaction();
			try {

				// Dashes are stripped before parsing, so "12-34" becomes 1234. Only "primary" is
				// checked first. A missing or non-numeric "opri" or "mobile" throws, and nothing
				// is saved.
				long primary = Long.parseLong(json.getString("primary").replace("-", ""));
				long opri = Long.parseLong(json.getString("opri").replace("-", ""));
				long mobile = Long.parseLong(json.getString("mobile").replace("-", ""));
				mAppState.db.saveCustomerCellcast(PrefsUtils.getCustId(mAppState), primary, opri, mobile);

			} catch (Exception ignored) { }
			finally { mAppState.db.finishTransaction(); }
		}
		
	}
	
    /**
     * Parses the courses returned from the API.
     * 
     * For a full result, courses not included are deleted; when
     * parsing only the changed courses, the courses listed in
     * "courses_deleted" are deleted.
     * 
     * @return false if parsing failed
     */
    public static boolean parseCourses(JSONObject json, ApplicationState mAppState, boolean changedOnly) {
    	 
    	// Starting with "-1" keeps the comma-joined id list from ever being empty, so it can be
    	// handed straight to the delete call. With courses 12 and 40 it becomes "-1, 12, 40"; with
    	// no courses it stays "-1".
    	StringBuilder assign_list = new StringBuilder("-1");
	    
    	mAppState.db.startTransaction();
    	try {

            JSONArray courses=null;
    		// In changed-only mode, a response without "courses_changed" saves no courses but
    		// still processes "courses_deleted". In full mode, a missing "courses" throws and the
    		// method returns false.
    		if (changedOnly) {
                if (json.has("courses_changed"))
                    courses = json.getJSONArray("courses_changed");
            }
    		else
    			courses = json.getJSONArray("courses");

    		
    		if (courses != null) {
                int len = courses.length();
                for (int i=0;i<len;i++) {

                    JSONObject data = courses.getJSONObject(i);

                    /* Generic Info */
                    int course_id = data.getInt("id");
                    String title = data.getString("name");
                    String desc = data.getString("description");
                    int duration = data.getInt("duration"); // in minutes
                    // When the server omits seconds, the value is derived from minutes, so 15
                    // minutes becomes 900.
                    int duration_secs = (data.has("duration_secs")) ? data.getInt("duration_secs") : duration * 60;
                    int status = data.getInt("status");
                    boolean approved = data.getBoolean("approved");
                    boolean optional = data.getBoolean("optional");
                    String cImage_md5 = (data.has("image")) ? data.getString("image") : "";
                    int cImage_size = (data.has("image_size")) ? data.getInt("image_size") : 0;
                    int scorm_size = data.getInt("zip_filesize");
                    String scorm_md5 = data.getString("zip_hash");
                    int obj_user_points = (data.has("obj_user_points")) ? data.getInt("obj_user_points") : -1;
                    String game_score_type = (data.has("game_score_type")) ? data.getString("game_score_type") : "";
                    int game_score = (data.has("game_score")) ? data.getInt("game_score") : -1;
                    String tags = (data.has("metatags")) ? data.getString("metatags") : "";
                    String display_tags = (data.has("display_tags")) ? data.getString("display_tags") : "";
                    boolean cur_user_rating = (data.has("user_rating")) ? data.getBoolean("user_rating") : false;
                    double avg_user_rating = (data.has("rating")) ? data.getDouble("rating") : 0;
                    double cur_user_rating_float = (data.has("rating_user")) ? data.getDouble("rating_user") : 0;
                    int forum_id = (data.has("linked_forum")) ? data.getInt("linked_forum") : 0;
                    int attest_id = (data.has("attest_id")) ? data.getInt("attest_id") : 0;
                    String attest_msg = (data.has("attest_msg")) ? data.getString("attest_msg") : "";
                    boolean wifi_only = (data.has("wifi_only")) ? data.getBoolean("wifi_only") : false;
                    // Absent dates default to the epoch string rather than null.
                    String due_date =(data.has("due_date")) ? data.getString("due_date") : "1970-01-01 00:00:00";
                    String course_type =(data.has("course_type")) ? data.getString("course_type") : "";
                    String tincan_launch_url =(data.has("tincan_launch_url")) ? data.getString("tincan_launch_url") : "";
                    boolean favorite = (data.has("favorite")) ? data.getBoolean("favorite") : false;
                    String favorite_date = (data.has("favorite_date")) ? data.getString("favorite_date") : "1970-01-01 00:00:00";
                    String language =(data.has("language")) ? data.getString("language") : "";
                    boolean required_time =(data.has("required_time")) ? data.getBoolean("required_time") : false;
                    String notes =(data.has("notes")) ? data.getString("notes") : "";
                    String assigned_date = (data.has("assigned_date")) ? data.getString("assigned_date") : "1970-01-01 00:00:00";
                    String completed_date = (data.has("completed_date")) ? data.getString("completed_date") : "1970-01-01 00:00:00";
                    String avail_end = (data.has("avail_end")) ? data.getString("avail_end") : "1970-01-01 00:00:00";
                    boolean recommended = data.has("recommended") ? data.getBoolean("recommended") : false;
                    int recommended_by_id = data.has("recommended_by_id") ? data.getInt("recommended_by_id") : 0;
                    String recommended_by_name = data.has("recommended_by_name") ? data.getString("recommended_by_name") : "";
                    String recommended_date = data.has("recommended_date") ? data.getString("recommended_date") : "1970-01-01 00:00:00";
                    String foreign_source = data.has("foreign_source") ? data.getString("foreign_source") : "";
                    boolean equiv_completion = data.has("equivalent_completion") ? data.getBoolean("equivalent_completion") : false;
                    String user_like = data.has("user_like") ? data.getString("user_like") : "";
                    int likes = data.has("likes") ? data.getInt("likes") : 0;
                    // Without "mobile_browser", the customer's outside-content preference decides,
                    // stored as "Y" or "N".
                    String use_mobile_browser = data.has("mobile_browser") ? data.getString("mobile_browser")
                            : mAppState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(mAppState), "cust_pref_outside_content", false) ? "Y" : "N";

                    mAppState.db.saveUserAssignment(PrefsUtils.getUserId(mAppState), course_id, "course", status, approved, optional, obj_user_points, cur_user_rating_float, favorite, favorite_date,
                            notes, assigned_date, completed_date, avail_end, "", recommended, recommended_by_id, recommended_by_name, recommended_date, user_like);

                    mAppState.db.saveAssignment(course_id, "course", title, desc, duration, scorm_size, cImage_md5, cImage_size, scorm_md5, game_score_type, game_score, tags,
                            display_tags, cur_user_rating, avg_user_rating, forum_id, attest_id, attest_msg, wifi_only, due_date, course_type, tincan_launch_url, language, duration_secs,
                            required_time, foreign_source, equiv_completion, likes, use_mobile_browser, 0);

                    // add assignments to a list in order to delete
                    // any assignments not returned via API call;
                    assign_list.append(", ").append(course_id);

                    // Errors here are swallowed inside the call, so a bad test list never fails
                    // the course.
                    parseAssignmentTestAndPrereqs(PrefsUtils.getUserId(mAppState), data, course_id, "course", mAppState);

                    Assignment assignment = new Assignment(PrefsUtils.getUserId(mAppState), course_id,
                            "course", title, true, equiv_completion);
                    // The result is ignored. A JSON error in custom fields does not make
                    // parseCourses return false.
                    Parser.parseCustomFieldsAndParams(mAppState, PrefsUtils.getUserId(mAppState), data, assignment);
                }
            }

            // save full result
            if (!changedOnly) {
            	// The file and the pruning by assign_list apply only to a full result. A
            	// changed-only result deletes just the ids the server lists.
            	saveJSONtoFile(json, "courses.json", mAppState);

            	// delete redundant assignments (not found in downloaded response)
            	mAppState.db.deleteRedundantAssignments(PrefsUtils.getUserId(mAppState), "course", assign_list.toString());

            } else {
            	StringBuilder assigns_deleted = new StringBuilder("-1");

            	JSONArray courses_deleted = json.has("courses_deleted") ? json.getJSONArray("courses_deleted") : null;

            	int num_deleted = (courses_deleted != null) ? courses_deleted.length() : 0;

            	for (int i=0; i<num_deleted; i++) {
                	JSONObject cd = courses_deleted.getJSONObject(i);
                	// An entry without "id" adds "-1" rather than being dropped, so the list keeps
                	// the same "-1, a, b" shape as assign_list.
                	assigns_deleted.append(", ").append(cd.has("id") ? cd.getInt("id") : "-1");
            	}

            	mAppState.db.deleteAssignments(PrefsUtils.getUserId(mAppState), "course", assigns_deleted.toString());
            }

        } catch (Exception e) {
            // Any failure, including a missing required course key, aborts the whole batch.
            // finishTransaction still runs in the finally block.
            return false;
    	} finally {
            mAppState.db.finishTransaction();
    	}

        return true;
    }

    public static boolean parseCustomFieldsAndParams(ApplicationState mAppState, int userId, JSONObject data,
                                                   CustomFieldsAndParams params) {
        try {
            // Each custom field is kept both in its own setter and in the params map under the
            // same key. Absent keys leave earlier values untouched.
            if (data.has("custom1")) {
                params.setCustom1(data.getString("custom1"));
                params.getParams().put("custom1", params.getCustom1());
            }
            if (data.has("custom2")) {
                params.setCustom2(data.getString("custom2"));
                params.getParams().put("custom2", params.getCustom2());
            }
            if (data.has("custom3")) {
                params.setCustom3(data.getString("custom3"));
                params.getParams().put("custom3", params.getCustom3());
            }
            if (data.has("custom4")) {
                params.setCustom4(data.getString("custom4"));
                params.getParams().put("custom4", params.getCustom4());
            }
            if (data.has("custom5")) {
                params.setCustom5(data.getString("custom5"));
                params.getParams().put("custom5", params.getCustom5());
            }
            if (data.has("custom6")) {
                params.setCustom6(data.getString("custom6"));
                params.getParams().put("custom6", params.getCustom6());
            }
            if (data.has("custom7")) {
                params.setCustom7(data.getString("custom7"));
                params.getParams().put("custom7", params.getCustom7());
            }
            if (data.has("custom8")) {
                params.setCustom8(data.getString("custom8"));
                params.getParams().put("custom8", params.getCustom8());
            }
            if (data.has("custom9")) {
                params.setCustom9(data.getString("custom9"));
                params.getParams().put("custom9", params.getCustom9());
            }
            if (data.has("custom10")) {
                params.setCustom10(data.getString("custom10"));
                params.getParams().put("custom10", params.getCustom10());
            }

            if (data.has("params")) {
                JSONObject customParams = data.getJSONObject("params");
                Iterator<String> it = customParams.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Only string values are copied. Numbers, booleans and nested objects under
                    // "params" are skipped.
                    if (customParams.get(key) instanceof  String) {
                        String value = customParams.getString(key);
                        params.getParams().put(key, value);
                    }
                }
            }

            // The save happens after all fields and params are collected, and equivalencies are
            // parsed after that.
            mAppState.db.saveUserCustomFields(userId, params);

            parseEquivalencies(mAppState, userId, data, params);

            return true;
        } catch (JSONException e) {
            // Only JSONException is reported as false. Other exceptions reach the caller.
            return false;
        }
    }
    
    public static void parseDirtySections(JSONObject json, String sections, ApplicationState mAppState) {
        parseDirtySections(json, sections, false, mAppState, false);
    }
	
}
