/*
 * Builds the JSON request bodies the app sends as updates, each as a string. Most of the small
 * builders delegate to a private getUpdate, which fills the four fields type, id_type, id and
 * action. Others put their own fields into a JSONObject. The wrap methods then place one or more
 * of these object strings inside a named array by plain concatenation, and combineUpdates joins
 * several prebuilt update texts with commas so that they can go into a single wrap call. In every
 * builder a JSONException is ignored, so the result holds whatever keys were set before the
 * failure.
 */
package com.garsavo.opmw.json;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.PageTime;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.UserUpdate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constructor {
	private static final String LOG_TAG = "OPMGWConstructor";	
	private static final boolean DBG = false;
	
	/**
	 * Gets a JSON string of updates (the update text is provided in each Update object)
	 */
	public static String combineUpdates(ArrayList<UserUpdate> updates){
		// Joins the texts with a comma between each pair and none after the last. For example,
		// texts a, b and c give "a,b,c", and an empty list gives an empty string.
		StringBuilder combined = new StringBuilder();
		int i = 0;
		
		int size = updates.size();
		for(Iterator<UserUpdate> it = updates.iterator(); it.hasNext(); ){
			UserUpdate update = it.next();
			combined.append(update.getUpdateText());
			if(i < (size - 1))			
				combined.append(",");
			i++;								
		}
		
		return combined.toString();
	}	
	
	/**
	 * Get JSON object describing access update
	 */
	public static String getAccessUpdate(String idType, int id, String time){
		return getUpdate("access", idType, id, time);
	}	
	
	public static String getAccessUpdate(String idType, int id, String time, String activity){
		// The activity is appended to the time after a pipe, so time "T" and activity "A" give the
		// action "T|A".
		return getUpdate("access", idType, id, time+"|"+activity);
	}
	
	/**
	 * Get JSON object describing activity details update 
	 */
	public static String getActivityUpdate(Activity activity){
		JSONObject activityObj = new JSONObject();
		
		try{
			activityObj.put("activity_id", activity.getId());
			activityObj.put("update_date", activity.getUserActivityUpdate());
			activityObj.put("comment", activity.getUserActivityComment());				
		}
		catch(JSONException e){
		}
		
		return activityObj.toString();
	}
	
	/**
	 * Get JSON object describing announcement viewed update
	 */
	public static String getAnnouncementViewedUpdate(int announcementId, boolean viewed){
		return getUpdate("announcement", announcementId, (viewed ? "read" : "unread"));
	}
	
	/**
	 * Get JSON object describing assessment results update with given details
	 */
	public static String getAssessmentResultsUpdate(String idType, long id, long testId, ArrayList<Question> questions){
		JSONObject assessmentObj 	= new JSONObject();
		JSONArray questionsArray	= new JSONArray();
		
		try{
			assessmentObj.put("test_id", testId);
			assessmentObj.put("id_type", idType);
			assessmentObj.put("object_id", id);										
			
			int qnum = 0;
			
			for(qnum = 0; qnum < questions.size(); qnum++){
				JSONObject questionObj = new JSONObject();
								
				// A question is answered when it has at least one answer and the first is
				// non-null; anything else gets a placeholder entry with empty text, answer id 0
				// and an empty comment.
				if(questions.get(qnum).getNumOfAnswers() > 0 && questions.get(qnum).getAnswer(0) != null){
					questionObj.put("question_id", questions.get(qnum).getId());
											
					ArrayList<Answer> answers = questions.get(qnum).getAnswers();
					int questionType = questions.get(qnum).getType();
					// With several answers, their ids are joined with pipes under answer_id_list,
					// and for question types 3 and 9 their texts are joined the same way under
					// answer_text. For any other type answer_text stays empty. A single answer
					// uses the scalar keys answer_text and answer_id instead.
					if(answers.size() > 1){
						StringBuilder answerStr = new StringBuilder();
						StringBuilder answerIds = new StringBuilder();							
						int i = 0;
						for (Iterator<Answer> iterator = answers.iterator(); iterator.hasNext();) {
							Answer answer = iterator.next();
							// only these question types carry answer text
							if(questionType == 3 
									|| questionType == 9){
								if(i > 0)
									answerStr.append("|");
								answerStr.append(answer.getText());	
							}
							// The counter is incremented before the id separator check but after
							// the text separator check. This way both lists get a pipe only
							// between items: ids 4 and 7 give "4|7".
							i++;		
							if(i > 1)
								answerIds.append("|");
							answerIds.append(answer.getId());								
						}										
						questionObj.put("answer_text", answerStr);
						questionObj.put("answer_id_list", answerIds);
					}
					
					else{
						questionObj.put("answer_text", questions.get(qnum).getAnswer(0).getText());
						questionObj.put("answer_id", questions.get(qnum).getAnswer(0).getId());
					}
					// The comment always comes from the first answer, even when several answers
					// are listed.
					questionObj.put("comment_text", questions.get(qnum).getAnswer(0).getCommentText());
					questionsArray.put(questionObj);
				}
				else{
					questionObj.put("question_id", questions.get(qnum).getId());
					questionObj.put("answer_text", "");
					questionObj.put("answer_id", 0);
					questionObj.put("comment_text", "");
					questionsArray.put(questionObj);
				}
			}
									
			assessmentObj.put("questions", questionsArray);
									
		}
		catch(JSONException e){
		}
		
		return assessmentObj.toString();
	}
	
	/**
	 * Get JSON object describing assignment assigned update
	 */
	public static String getAssignUpdate(String idType, int id){
		return getUpdate("assign", idType, id, "");
	}
	
	/**
	 * Get JSON object describing assignment complete update
	 */
	public static String getAssignmentCompleteUpdate(String idType, int id){
		return getUpdate("assignment", idType, id, "complete");
	}
	
	/**
	 * Get JSON object describing assignment incomplete update
	 */
	public static String getAssignmentIncompleteUpdate(String idType, int id){
		return getUpdate("assignment", idType, id, "incomplete");
	}
	
	/**
	 * Get JSON object describing assignment like update
	 */
	public static String getAssignmentLikeUpdate(String idType, int id, String like){
		JSONObject likeObject = new JSONObject();
		try{
			likeObject.put("item_type", idType);
			likeObject.put("item_id", id);
			likeObject.put("like", like);
		}
		catch(JSONException e){
			}
        return likeObject.toString();
	}
	
	/**
	 * Get JSON object describing assignment unassigned update
	 */
	public static String getAssignmentUnassignedUpdate(String idType, int id){
		return getUpdate("unassign", idType, id, "");
	}
	
	/**
	 * Get JSON object describing assignment user rating update
	 */
	public static String getAssignmentUserRatingUpdate(String idType, int id, double rating){
		JSONObject ratingObj = new JSONObject();
		
		try{
			ratingObj.put("item_type", idType);
			ratingObj.put("item_id", id);
			ratingObj.put("rating", rating);							
		}	
		catch(JSONException e){
		}
		
    	return ratingObj.toString();
	}

	/**
	 * Get JSON object describing opponent update (action type 0 adds, anything else removes)
	 */
	public static String getChallengeListUpdateJSON(int gameId, int peerId, int actionType) {
		JSONObject action = new JSONObject();
        try {
        	action.put("game_id", gameId);
        	action.put("peer_id", peerId);        	
        	// Action type 0 becomes "add", and every other value becomes "remove".
        	action.put("action", actionType == 0 ? "add" : "remove");
        	
        } catch (JSONException e) {
        }
        
        return action.toString();
	}
	
	/**
	 * The rec argument is not read. The entry carries the current time in milliseconds and the
	 * current and previous activity and fragment names.
	 */
	public static String getLogAccessUpdate(String currentAndroidActivity, String previousAndroidActivity,
			String currentAndroidFragment, String previousAndroidFragment, ApplicationState rec){
		JSONObject accessObject = new JSONObject();
		try{
			long time = System.currentTimeMillis();
			accessObject.put("timestamp", time);
			accessObject.put("current_android_activity", currentAndroidActivity);
			accessObject.put("previous_android_activity", previousAndroidActivity);
			accessObject.put("current_android_fragment", currentAndroidFragment);
			accessObject.put("previous_android_fragment", previousAndroidFragment);
			
		} catch (Exception e){}
		
        return accessObject.toString();
	}
	
	/**
	 * Get JSON object describing notification deleted update
	 */
	public static String getNotificationDeletedUpdate(int id){
		return getUpdate("notification", id, "delete");
	}
	
	/**
	 * Get JSON object describing notification viewed update
	 */
	public static String getNotificationViewedUpdate(int id, boolean viewed){
		return getUpdate("notification", id, (viewed ? "read" : "unread"));
	}
	
	/**
	 * Get JSON object describing pagetime update
     */
	public static String getPageTimeUpdate(PageTime pageTime){
		JSONObject pageTimeObj = new JSONObject();
		
		try{			
			pageTimeObj.put("item_type", pageTime.getItemType());
			pageTimeObj.put("item_id", pageTime.getItemId());	
			pageTimeObj.put("test_id", pageTime.getTestId());	
			pageTimeObj.put("start", pageTime.getStartTime());
			// Each endpoint is sent both as the stored value and as epoch seconds, along with the
			// device's default time-zone ID.
			pageTimeObj.put("start_utc", pageTime.getStartTimeObj().getEpochSecond());
			pageTimeObj.put("end", pageTime.getEndTime());
			pageTimeObj.put("end_utc", pageTime.getEndTimeObj().getEpochSecond());
			pageTimeObj.put("timezone", TimeZone.getDefault().getID());			
		}		
		catch(JSONException e){
		}
		
    	return pageTimeObj.toString();
	}
	
	/**
	 * Get JSON object describing playlist sync update
	 */
	public static String getPlaylistSyncUpdate(String idType, int id){
		return getUpdate("playlist", idType, id, "sync");
	}
	
	/**
	 * Get JSON object describing playlist un-sync update
	 */
	public static String getPlaylistUnsyncUpdate(String idType, int id){		
		return getUpdate("playlist", idType, id, "nosync");
	}
	
	/**
	 *  Get JSON object describing user's preferred language update
	 */
	public static String getPreferredLanguageUpdate(String preferredLanguage){
		// Updates that have no target item pass an empty id type and id 0, and put their value in
		// the action.
		return getUpdate("preferredlanguage","",0,preferredLanguage);
	}
	
	/**
	 * Get JSON object representing scorm results update
	 */
	public static String getScormResultsUpdate(String sco_max_score, String sco_status_code, String first_access_date, String sco_user_score, String sco_bookmark, String last_access_date, String sco_min_score, String suspend_data, String scorm_sco_id, String cust_id, String user_id, String scorm_course_id, String sco_time_spent, String opls_course_id, String sco_exit_code){
		JSONObject scormResultsObj = new JSONObject();
		
		try{
			
			scormResultsObj.put("sco_max_score", sco_max_score);
			scormResultsObj.put("sco_status_code", sco_status_code);
			scormResultsObj.put("first_access_date", first_access_date);
			scormResultsObj.put("sco_user_score", sco_user_score);
			scormResultsObj.put("sco_bookmark", sco_bookmark);
			scormResultsObj.put("last_access_date", last_access_date);
			scormResultsObj.put("sco_min_score", sco_min_score);
			scormResultsObj.put("suspend_data", suspend_data);
			scormResultsObj.put("scorm_sco_id", scorm_sco_id);
			scormResultsObj.put("cust_id", cust_id);
			scormResultsObj.put("user_id", user_id);
			scormResultsObj.put("scorm_course_id", scorm_course_id);
			scormResultsObj.put("sco_time_spent", sco_time_spent);
			scormResultsObj.put("opls_course_id", opls_course_id);
			scormResultsObj.put("sco_exit_code", sco_exit_code);
		}
		catch(JSONException e){
		}								
		
		return scormResultsObj.toString();
	}
	
	public static String getSetPasswordUpdate(String newPassword){
		return getUpdate("setpassword", "", 0, newPassword);
	}
	
	/**
	 * Get a generic JSON object describing an update
	 */
	private static String getUpdate(String type, String idType, int id, String action){
		// Every update built through this method has exactly these four keys, so callers differ
		// only in the values they pass.
		JSONObject update = new JSONObject();
		
		try{
			update.put("type", type);
			update.put("id_type", idType);
			update.put("id", id);
			update.put("action", action);
		}
		catch(JSONException e){
		}
		
		return update.toString();
	}
	
	/**
	 * Get a generic JSON object describing an update with an empty id type
	 */
	private static String getUpdate(String type, int id, String action){
		// Shorthand for updates whose id needs no type, such as notifications and announcements.
		return getUpdate(type, "", id, action);
	}
	
	public static String triggerSkillProfileUpdate(int id){
		return getUpdate("skillprofile", "", id, "");
	}
	
	public static String triggerTestSetUpdate(int id){
		return getUpdate("testset", "", id, "");
	}
	
	
	/**
	 * Wraps JSON string representing activity update with the "activities" keyword in JSON
	 */
	public static String wrapActivitiesUpdateJSON(String activityUpdate){
		// Each wrap method inserts its content unchanged between the brackets, so the content must
		// already be one JSON object or a comma-separated list of them, such as the output of
		// combineUpdates.
		return "{\"activities\": [" + activityUpdate + "]}";
	}
	
	public static String wrapAssessmentUpdateJSON(String assessmentUpdate){
		return "{\"tests\": [" + assessmentUpdate + "]}";
	}
	
	/**
	 * Wraps JSON string representing a main player action in JSON
	 */
	public static String wrapChallengeListUpdateJSON(String challenge) {
        return "{\"gamepeers\": [" + challenge + "]}";
	}
	
	public static String wrapFavoritesUpdateJSON(String favoriteUpdate){
		return "{\"favorites\": [" + favoriteUpdate + "]}";
	}
	
	/**
	 * Wraps JSON string with specified identifier and without adjusting array
	 */
	public static String wrapGenericUpdateJSON(String content, String identifier){
		// The identifier becomes the key as given; for example, content x with identifier "likes"
		// gives {"likes": [x]}.
		return "{\"" + identifier + "\": [" + content + "]}";
	}
	
	public static String wrapLikeUpdateJSON(String likesUpdate){
		return "{\"likes\": [" + likesUpdate + "]}";
	}
	
	public static String wrapPagetimeUpdateJSON(String pagetimeUpdate){
		return "{\"pagetime\": [" + pagetimeUpdate + "]}";
	}
	
	public static String wrapRatingsUpdateJSON(String ratingUpdate){
		return "{\"ratings\": [" + ratingUpdate + "]}";
	}

	public static String wrapScormInteractionsUpdateJSON(String scormInteractions){
		return "{\"scormupdates\": [" + scormInteractions + "]}";
	}
	
	public static String wrapScormUpdateJSON(String scormResultsUpdate){
		return "{\"scos\": [" + scormResultsUpdate + "]}";
	}
	
	public static String wrapUpdateJSON(String updates){
		// The general array for update strings built by getUpdate and joined with combineUpdates.
		return "{\"updates\": [" + updates + "]}";
	}
}
