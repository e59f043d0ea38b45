package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.CustomFieldsAndParams;
import com.garsavo.opmw.containers.User;
import java.util.Map;

/**
 * Each save builds the full row and calls replace, which deletes any row with the same key before
 * inserting. Any column a method does not put is therefore reset to its default. A save counts as
 * failed only when replace returns -1.
 */
public class DB {
	public SQLiteDatabase database;
	
	public boolean saveMyStatusAssignment(int assignId, int userId, String assignType, String assignName, int status){
		Cursor c;
		boolean success = true;
		boolean rowUpdated = false;
		boolean rowExists = false;
	
		
		// The cache is cleared before the unchanged check, so it is dropped even when nothing is
		// written.
		clearSkillProfileAssignmentCache();
		c = database.rawQuery("SELECT assign_name, user_assign_status FROM my_status_assignment " +
				"WHERE assign_id = ? AND assign_type = ? AND user_id = ? " +
				"LIMIT 1", new String[]{assignId+"", assignType, userId+""});
		
		if (c != null){
			if (c.moveToFirst()){
				rowExists = true;
				rowUpdated = !c.getString(0).equals(assignName) || c.getInt(1) != status;
			}
		
			c.close();			
		}
		
		// False here means the stored name and status already match and nothing was written.
		// Callers get the same value as a failed replace.
		if (rowExists && !rowUpdated)
			return false;
		
		ContentValues values = new ContentValues();
		values.put("assign_id", assignId);
		values.put("user_id", userId);
		values.put("assign_type", assignType);
		values.put("assign_name", assignName);
		values.put("user_assign_status", status);
		
		if (database.replace("my_status_assignment", null, values) == -1)
			success = false;
		
		return success;
	}	
	
	public boolean saveMyStatusTest(int assignId, String assignType, int userId, int testId, String testName, int status, int attempt, double lastScore, boolean review){
		boolean success = true;
		
		ContentValues values = new ContentValues();
		values.put("assign_id", assignId);
		values.put("assign_type", assignType);
		values.put("user_id", userId);
		values.put("test_id", testId);
		values.put("test_name", testName);
		values.put("user_test_status", status);
		values.put("user_test_attempt", attempt);
		values.put("user_test_last_score", lastScore);
		values.put("user_test_review", review);
		
		if (database.replace("my_status_assignment_test", null, values) == -1)
			success = false;
		
		return success;
	}
	
	public boolean saveNotification(int notifyId, String notifyDate, String notifyTitle, String notifyText){
		boolean success = true;
	
		ContentValues values = new ContentValues();
		values.put("notify_id", notifyId);
		values.put("notify_date",notifyDate);
		values.put("notify_title", notifyTitle);
		values.put("notify_text", notifyText);
		
		if (database.replace("notification", null, values) == -1)
			success = false;
		
		return success;
	}
	
	public boolean saveOPUI(Shortcut shortcut){
		boolean success = true;
		int fileSize = 0;
		String fileHash = "";

		
		// The downloaded size and hash are read back only so the replace below can write them
		// again. Without this, every shortcut refresh would reset them to 0 and "". With no
		// existing row, those defaults are what get stored.
		Cursor c = database.rawQuery("SELECT opui_downloaded_filesize, opui_downloaded_hash " +
				"FROM opui WHERE opui_id = ? " +
				"LIMIT 1", new String[]{shortcut.getTemplateId() + ""});
		
		if (c != null){
			if (c.moveToFirst()){
				fileSize = c.getInt(0);
				fileHash = c.getString(1);
			}
		
			c.close();			
		}
		
		ContentValues values = new ContentValues();
		values.put("opui_id", shortcut.getTemplateId());
		values.put("opui_shortcut_id", shortcut.getShortcutId());
		values.put("opui_name", shortcut.getName());
		values.put("opui_description",shortcut.getDescription());
		values.put("opui_filename", shortcut.getFileName());
		values.put("opui_filesize", shortcut.getFileSize());
		values.put("opui_downloaded_filesize", fileSize);
		values.put("opui_filehash", shortcut.getFileHash());
		values.put("opui_downloaded_hash", fileHash);
		values.put("opui_thumbnail", shortcut.getThumbnailName());
		values.put("opui_thumbnailsize", shortcut.getThumbnailSize());
		values.put("opui_test_player", shortcut.getTestPlayer());
		
		if (database.replace("opui", null, values) == -1)
			success = false;
	
		return success;
	}
	
	public boolean saveQuestion(int sequence, int id, int type, String text, int id2, String remediationCorrect, String remediationWrong, String commentTag, Map<String, String> params){
		boolean success = true;
		
		ContentValues values = new ContentValues();
		values.put("question_id", id);
		values.put("question_sequence", sequence);
		values.put("question_type", type);
		values.put("question_text", text);
		values.put("question_asset_id", id2);
		values.put("question_remediation_correct", remediationCorrect);
		values.put("question_remediation_wrong", remediationWrong);
		values.put("question_comment_tag", commentTag);
		
		// The question row is written before its params are cleared and rewritten. params must not
		// be null; an empty map leaves the question with no params.
		if (database.replace("question", null, values) == -1)
			success = false;

		//delete customfields/params
		if (database.delete("ui_params", "user_id = ? AND assign_id = ? and assign_type = ? ", new String[]{"0", id+"", "question"}) == -1)
			success = false;
			
		//add params
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			
			values = new ContentValues();
			values.put("assign_id", id);
			values.put("assign_type", "question");
			values.put("user_id", 0);
			values.put("key", key);
			values.put("value",value);
			
			if (database.replace("ui_params", null, values) == -1)
				success = false;
		}
		
		// Deletes user_id 0 question params whose question row no longer exists, across all
		// questions and not only this one. It runs after the replace above, so the current
		// question's params are kept.
		SQLiteStatement statement = database.compileStatement("DELETE FROM ui_params WHERE id IN " +
				"(SELECT id FROM ui_params up LEFT JOIN question q on (up.assign_id = q.question_id) " +
				"WHERE q.question_id is NULL and up.assign_type = 'question' and up.user_id = 0) ");
		statement.execute();		
		
		return success;	
	}
	
	public boolean saveQuestionAnswer(int sequence, int questionId, int answerId, String text, int correct){
		boolean success = true;
		
		ContentValues values = new ContentValues();
		values.put("question_id", questionId);
		values.put("question_answer_id", answerId);
		values.put("question_answer_sequence", sequence);
		values.put("question_answer_text", text);
		values.put("question_answer_correct", correct);
		
		if (database.replace("question_answer", null, values) == -1)
			success = false;
	
		return success;
	}
	
	public boolean saveRegistrationLanguage(int id, String code, String name, boolean isDefault){
		boolean success = true;
		int languageVersion = 0;
		
		ContentValues values = new ContentValues();
		values.put("language_id", id);
		values.put("language_code",code);
		values.put("language_name",name);
		// Every save writes version 0, replacing any stored version.
		values.put("language_version", languageVersion);
		values.put("language_is_default", isDefault);
		
		if (database.replace("registration_language", null, values) == -1)
			success = false;
		
		return success;
	}
	
	public boolean saveSco(int userId, String scoId, String scoLaunch, String scoTitle, String scoLesson_location, String scoData_from_lms,
						   String scoCore_entry, String scoLesson_status, String scoSuspend_data, String scoUserScore, String scoTime_spent,
						   String scoMaxScore, String scoMinScore, String scoExitCode, String scoSuccess_status){
		boolean success = true;
		// Every save writes an empty first access date, replacing any stored value.
		String scoFirstAccessDate = "";
	
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("sco_id", scoId);
		values.put("sco_launch", scoLaunch);
		values.put("sco_title", scoTitle);
		values.put("sco_lesson_location", scoLesson_location);
		values.put("sco_data_from_lms", scoData_from_lms);
		values.put("sco_core_entry", scoCore_entry);
		values.put("sco_lesson_status", scoLesson_status);
		values.put("sco_suspend_data", scoSuspend_data);
		values.put("sco_user_score", scoUserScore);
		values.put("sco_time_spent", scoTime_spent);
		values.put("sco_max_score", scoMaxScore);
		values.put("sco_min_score", scoMinScore);
		values.put("sco_exit_code", scoExitCode);
		values.put("sco_first_access_date", scoFirstAccessDate);
		values.put("sco_success_status", scoSuccess_status);
		
		if (database.replace("sco", null, values) == -1)
			success = false;
	
		return success; 
	}	
	
	public boolean saveSkillProfile(int id, String name, String type, String description, boolean inOrder, boolean showPrompts, int skillsRequired,
									String image, int imageSize, String gameScoreType, int gameScore, String metatags, String displayTags,
									String language, boolean hasProgressBoard){
		boolean success = true;
		
		ContentValues values = new ContentValues();
		values.put("skill_profile_id", id);
		values.put("skill_profile_name",name);
		values.put("skill_profile_type",type);
		values.put("skill_profile_description", description);
		values.put("skill_profile_in_order", inOrder);
		values.put("skill_profile_show_prompts", showPrompts);
		values.put("skill_profile_skills_required", skillsRequired);
		values.put("skill_profile_image",image);
		values.put("skill_profile_image_size",imageSize);
		values.put("skill_profile_game_score_type",gameScoreType);
		values.put("skill_profile_game_score",gameScore);
		values.put("skill_profile_metatags", metatags);
		values.put("skill_profile_display_tags", displayTags);
		values.put("skill_profile_language", language);
		values.put("skill_profile_has_progress_board", hasProgressBoard);
		
		if (database.replace("skill_profile", null, values) == -1)
			success = false;
		
		return success;	
	}
	
	public boolean saveSkillProfileAssignment(int id, int assignId, boolean mobile, String name, String description, int status, int sequence, boolean equivalent, String assignType){
		boolean success = true;
		
		// Cleared on every call, before the row is written.
		clearSkillProfileAssignmentCache();
		// The two flags are stored as 0 or 1 ints.
		int mobileInt = 0;
		if(mobile) {
			mobileInt = 1;
		}
		int equivalentInt = 0;
		if(equivalent) {
			equivalentInt = 1;
		}
	
		ContentValues values = new ContentValues();
		values.put("skill_profile_id", id);
		values.put("assign_id", assignId);
		values.put("mobile", mobileInt);
		values.put("name",name);
		values.put("description",description);
		values.put("status", status);
		values.put("sequence_id", sequence);
		values.put("equivalent_completion", equivalentInt);
		values.put("assign_type",assignType);
		
		if (database.replace("skill_profile_assignment", null, values) == -1)
			success = false;
		
		return success;	
	}
	
	public boolean saveTest(int userId, int testId, String name, String description, int retakes, int restarts, boolean requireAnswers, int resultsDisplay, String type, String questionPresentation, Map<String, String> params){
		boolean success = true;
		
		ContentValues values = new ContentValues();
		values.put("test_id", testId);
		values.put("test_name",name);
		values.put("test_desc",description);
		values.put("test_retakes", retakes);
		values.put("test_restarts", restarts);
		values.put("require_answers", requireAnswers);
		values.put("test_results_display", resultsDisplay);
		values.put("test_type", type);
		values.put("question_presentation", questionPresentation);
		
		if (database.replace("test", null, values) == -1)
			success = false;
			
		//delete customfields/params
		if (database.delete("ui_params", "user_id = ? AND assign_id = ? and assign_type = ? ", new String[]{userId+"", testId+"", "test"}) == -1)
			success = false;
		//add params
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			
			values = new ContentValues();
			values.put("assign_id", testId);
			values.put("assign_type", "test");
			values.put("user_id", userId);
			values.put("key", key);
			values.put("value",value);
			
			if (database.replace("ui_params", null, values) == -1)
				success = false;
		}
		
		// Cleans up only this user's test params whose test row is gone. Params of other users and
		// of existing tests stay.
		SQLiteStatement statement = database.compileStatement("DELETE FROM ui_params WHERE id IN " +
				"(SELECT id FROM ui_params up LEFT JOIN test t on (up.assign_id = t.test_id) " +
				"WHERE t.test_id is NULL and up.assign_type = 'test' and up.user_id = ?) ");
		statement.bindLong(1, userId);
		statement.execute();
		return success;	
	}	
	
	public boolean saveTestQuestion(int testId, int questionId){
		boolean success = true;
		
		ContentValues values = new ContentValues();
		values.put("test_id", testId);
		values.put("question_id", questionId);
		
		if (database.replace("test_question", null, values) == -1)
			success = false;		
	
		return success;	
	}
	
	public boolean saveUser(User user){
		// A null user returns false without touching the database.
		if(user != null){
			int userId = user.getUserID();
			int custId = user.getCustID();
			int oplsId = user.getOplsID();
			String userLogin = user.getUserLogin();
			String name = user.getName();
			String title = user.getTitle();
			Integer avatarSize = user.getAvatarSize();
			String avatarHash = user.getAvatarHash();
			String password = user.getPasswordHash();
			String token = user.getToken();
			String regToken = user.getRegToken();
			int gameUserPoints = user.getGameUserPoints();
			int totalGamePoints = user.getTotalGamePoints();
			int aggregatePoints = user.getAggregatePoints();
			
			return saveUser(userId,oplsId,custId,userLogin,name,title,avatarSize,avatarHash,password,token,regToken,gameUserPoints,totalGamePoints,aggregatePoints);
		}
		return false;
		
	}

	public boolean saveUserAccessHours(int userId, int accessYear, int accessWeek, String accessAccessMap){
		boolean success = true;
		
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("user_access_year", accessYear);
		values.put("user_access_week", accessWeek);
		values.put("user_access_access_map", accessAccessMap);
		
		if (database.replace("user_access_hours", null, values) == -1)
			success = false;
		
		return success;	
	}
	
	public boolean saveUserActivity(Activity act, int userId){
	return saveUserActivity(act.getId(), userId, act.getUserActivityUpdate(), act.getUserActivityComment(), act.getUserActivityUpdate(), act.getUserActivityUploadFileStatus(), act.getUserActivityUploadFile(), act.getWhiteboardStatus());
	}

	public boolean saveUserActivityStream(int gameId, int userId, int userIdOther, String otherName, long timestamp, String action, String event, String page){
		
		boolean success = true;

		Cursor c;
		boolean rowExists = false;
		
		try {
			
			// An existing entry with the same id, user and timestamp is left as it is, so repeated
			// syncs of one event add no duplicate and change no stored field.
			c = database.rawQuery("SELECT entry_id, entry_timestamp " +
					"FROM activity_stream WHERE entry_id = ? and user_id = ? and entry_timestamp = ? " +
					"LIMIT 1", new String[]{gameId + "", userId + "", timestamp + ""});
			
			if (c != null) {
				if (c.moveToFirst()) {
					c.getInt(0);
					rowExists = true;
				}
				c.close();
			}
			
			if (!rowExists) {
				ContentValues values = new ContentValues();
				values.put("entry_id", gameId);
				values.put("user_id", userId);
				values.put("entry_user_id", userIdOther);
				values.put("entry_user_name", otherName);
				values.put("entry_timestamp", timestamp);
				values.put("entry_action", action);
				values.put("entry_event", event);
				values.put("entry_game", page);
				values.put("entry_gap", 0);
				
				if (database.replace("activity_stream", null, values) == -1) {
					success = false;
				}
			}
		} catch (Exception ee) {
		}
	
		return success;
	}
	
	public boolean saveUserActivityStreamGapRow(int gameId, long timestamp, int gap) {
		boolean success = true;
		
		// Only gaps 0 to 2 are stored; anything else returns false without writing.
		if(gap > 2 || gap < 0)
			return false;
		
		// A gap row stores gameId in user_id, entry_id 0, entry_user_id -1 and empty text fields.
		// Its key is therefore shared with any other row of that user and timestamp under entry_id
		// 0.
		ContentValues values = new ContentValues();
		values.put("entry_id", 0);
		values.put("user_id", gameId);
		values.put("entry_user_id", -1);
		values.put("entry_user_name", "");
		values.put("entry_timestamp", timestamp);
		values.put("entry_action", "");
		values.put("entry_event", "");
		values.put("entry_game", "");
		values.put("entry_gap", gap);

		if (database.replace("activity_stream", null, values) == -1) {
			success = false;
		}		
		
		return success;
	}
	
	public boolean saveUserAnnouncement(int userId, int announceId, boolean viewed){
		
		boolean success = true;
		
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("announce_id",announceId);
		values.put("user_announce_is_viewed", viewed);
		
		if (database.replace("user_announcement", null, values) == -1)
			success = false;
		
		return success;	
	}	
	
	public boolean saveUserAssignment(int userId, int assignId, String assignType, int status, boolean approved, boolean optional,
			int points, double rating, boolean favorite, String favoriteDate, String notes,
			String userAssigned, String userComplete, String userAvailEnd, String userAccessEnds, boolean userRecommended, int userRecommendedById, String userRecommendedByName,
			String userRecommendedDate, String userLikeJson, String cmi5Json, String cmi5Html) {
		Cursor c;
		boolean rowUpdated = false;
		boolean rowExists = false;
		int bookmark = 0;
		int testBookmark = 0;
		int pointsResult = -1;
	
		clearSkillProfileAssignmentCache();
		// Stored points and bookmark are read first because replace rewrites the whole row;
		// bookmark is always carried over, and points only when the caller passes -1. For example,
		// stored points 40 and points -1 with a new status write 40 back, while points 15 writes
		// 15.
		c = database.rawQuery("SELECT user_assign_status, user_assign_points, user_assign_bookmark FROM user_assignment " +
				"WHERE user_id = ? AND assign_id = ? AND assign_type = ? " +
				"LIMIT 1", new String[]{userId+"", assignId+"", assignType});
		
		if (c != null){
			if (c.moveToFirst()){
				rowExists = true;
				pointsResult = c.getInt(1);
				bookmark = c.getInt(2);
				rowUpdated = c.getInt(0) != status;
			}
		
			c.close();			
		}		
 
		if(points != -1)
			pointsResult = points;
		
		// Unchanged status and no new points: only refresh the user's own fields
		if (rowExists && !rowUpdated && points == -1){
			ContentValues values = new ContentValues();	
			values.put("user_assign_approved", approved);
			values.put("user_rating", rating);
			values.put("user_favorite", favorite ? 1 : 0);
			values.put("user_favorite_date", favoriteDate);
			values.put("user_notes", notes);
			values.put("user_recommended", userRecommended);
			values.put("user_recommended_by_id", userRecommendedById);
			values.put("user_recommended_by_name", userRecommendedByName);
			values.put("user_recommended_date", userRecommendedDate);
			values.put("user_like", userLikeJson);
			values.put("cmi5_json", cmi5Json);
			values.put("cmi5_html", cmi5Html);
			
			database.update("user_assignment", values, "user_id = ? and assign_id = ? and assign_type = ?", new String[] {userId +"", assignId + "", assignType});
										
			return true;
		}
		else{
			ContentValues values = new ContentValues();		
			values.put("user_id", userId);
			values.put("assign_id", assignId);
			values.put("assign_type", assignType);
			values.put("user_assign_status", status);
			values.put("user_assign_approved", approved);
			values.put("user_assign_bookmark", bookmark);
			values.put("user_assign_test_bookmark", testBookmark);
			values.put("user_assign_optional", optional);
			values.put("user_assign_points", pointsResult);
			values.put("user_rating", rating);
			values.put("user_favorite", favorite ? 1 : 0);
			values.put("user_favorite_date", favoriteDate);
			values.put("user_notes", notes);
			values.put("user_assigned_date",userAssigned);
			values.put("user_completed_date",userComplete);
			values.put("user_avail_end",userAvailEnd);
			values.put("user_access_ends",userAccessEnds);
			values.put("user_recommended", userRecommended);
			values.put("user_recommended_by_id", userRecommendedById);
			values.put("user_recommended_by_name", userRecommendedByName);
			values.put("user_recommended_date", userRecommendedDate);
			values.put("user_like",userLikeJson);
			values.put("cmi5_json", cmi5Json);
			values.put("cmi5_html", cmi5Html);
		
			if (database.replace("user_assignment", null, values) == -1){
				return false;
			}
			
			return true;
		}
	}	
	
	/**
	 * The type is turned into text for the delete and the cleanup, so it must match the
	 * assign_type strings stored in ui_params.
	 */
	public boolean saveUserCustomFields(int userId, CustomFieldsAndParams customFieldsAndParams){
		//delete customfields/params
		database.delete("ui_params", "user_id = ? AND assign_id = ? and assign_type = ? ", new String[]{userId+"", customFieldsAndParams.getId()+"", customFieldsAndParams.getAssignmentType()+""});
		//add params
		for (Map.Entry<String, String> entry : customFieldsAndParams.getParams().entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			
			ContentValues values = new ContentValues();
			values.put("assign_id", customFieldsAndParams.getId());
			values.put("assign_type", customFieldsAndParams.getAssignmentType());
			values.put("user_id", userId);
			values.put("key", key);
			values.put("value",value);
			
			database.replace("ui_params", null, values);
		}
		
		// Removes this user's params of this assignment type that match no row in user_assignment,
		// user_activity or user_skill_profile. The activity and skillprofile joins only match
		// their own type.
		SQLiteStatement statement = database.compileStatement("DELETE FROM ui_params WHERE id IN " +
				"(SELECT id FROM ui_params up " +
				"LEFT JOIN user_assignment ua on (up.user_id = ua.user_id and up.assign_id = ua.assign_id and up.assign_type = ua.assign_type) " +
				"LEFT JOIN user_activity uac on (up.user_id = uac.user_id and up.assign_id = uac.activity_id and up.assign_type = 'activity') " +
				"LEFT JOIN user_skill_profile usp on (up.user_Id = usp.user_id and up.assign_id = usp.skill_profile_id and up.assign_type = 'skillprofile') " +
				"WHERE (ua.assign_id is NULL and uac.activity_id is NULL and usp.skill_profile_id is NULL) and up.assign_type = ? and up.user_id = ?) ");
		statement.bindString(1, "" + customFieldsAndParams.getAssignmentType());
		statement.bindLong(2, userId);
		statement.execute();
		
		// Returns false on every path, so the result says nothing about whether the params were
		// stored.
		return false;		
	}		
	
	public boolean saveUserGame(int gameId, int userId, int gamePoints, Map<String, String> params){
		boolean success = true;
		
		// Status and bookmark are written as 0 on every save, so saving a game resets any stored
		// progress in those columns.
		ContentValues values = new ContentValues();
		values.put("game_id", gameId);
		values.put("user_id",userId);
		values.put("user_game_status",0);
		values.put("user_game_bookmark", 0);
		values.put("user_game_points", gamePoints);
		
		if (database.replace("user_game", null, values) == -1)
			success = false;

		//delete customfields/params
		if (database.delete("ui_params", "user_id = ? AND assign_id = ? and assign_type = ? ", new String[]{userId+"", gameId+"", "game"}) == -1)
			success = false;
		//add params
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			
			values = new ContentValues();
			values.put("assign_id", gameId);
			values.put("assign_type", "game");
			values.put("user_id", userId);
			values.put("key", key);
			values.put("value",value);
			
			if (database.replace("ui_params", null, values) == -1)
				success = false;
		}
		
		// Drops this user's game params that have no user_game row for the same user and game.
		SQLiteStatement statement = database.compileStatement("DELETE FROM ui_params WHERE id IN " +
				"(SELECT id FROM ui_params up " +
				"LEFT JOIN user_game ug on (up.user_id = ug.user_id and up.assign_id = ug.game_id) " +
				"WHERE ug.game_id is NULL and up.assign_type = 'game' and up.user_id = ?) ");
		statement.bindLong(1, userId);
		statement.execute();

		
		return success;	
	}
	
	public boolean saveUserGameAssignment(int gameId, int userId,  int assignId,  String assignType, int status, int assignScore, int acceleratePoints, int catalogStatus){
		Cursor c;
		boolean rowUpdated = false;
		boolean rowExists = false;
		boolean success = true;
		
		c = database.rawQuery("SELECT user_assign_status, user_assign_points, user_assign_catalog_status," +
							  "user_accel_points " +
						"FROM user_game_assignment " +
						"WHERE game_id = ? ANd user_id = ? AND assign_id = ? AND assign_type = ? " +
						"LIMIT 1", new String[]{gameId+"", userId+"", assignId+"", assignType});
		
		if (c != null){
			if (c.moveToFirst()){
				rowExists = true;
				rowUpdated =  c.getInt(0) != status || c.getInt(1) != assignScore || c.getInt(2) != catalogStatus || 
								c.getInt(3) != acceleratePoints;
			}
		
			c.close();			
		}
		
		// An unchanged row returns true without writing, unlike saveMyStatusAssignment, which
		// returns false in the same case. All four compared columns must match for the write to be
		// skipped.
		if (rowExists && !rowUpdated)
			return success;
		
		ContentValues values = new ContentValues();
		values.put("game_id", gameId);
		values.put("user_id", userId);
		values.put("assign_id", assignId);
		values.put("assign_type", assignType);
		values.put("user_assign_status",status);
		values.put("user_assign_points", assignScore);
		values.put("user_accel_points", acceleratePoints);
		values.put("user_assign_catalog_status", catalogStatus);
		
		if (database.replace("user_game_assignment", null, values) == -1)
			success = false;
	
		return success;	
	}

}
