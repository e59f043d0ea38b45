package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.XAPI;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.OPLocation;
import com.garsavo.opmw.containers.ScormSco;
import com.garsavo.opmw.containers.Test;
import java.util.ArrayList;

/**
 * Data-access helper over one SQLiteDatabase. Most save methods use replace(), which is SQLite's
 * INSERT OR REPLACE: a row that clashes on a unique key is deleted and inserted again. Any column
 * not put in the values therefore falls back to its default. replace() returns -1 on failure, and
 * the boolean saves map that to false.
 */
public class DB {

	/**
	 * Read here only by saveUserTestResults, which uses its gson to serialise the Test.
	 */
	private ApplicationState rec;

	public SQLiteDatabase database;

	public boolean saveUserGameGroup(int userId, int gameId, int groupId,
			String groupName) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("game_id", gameId);
		values.put("group_id", groupId);
		values.put("group_name", groupName);

		long id = database.replace("user_game_group", null, values);
		return id == -1 ? false : true;
	}

	public boolean saveUserGroup(int userId, int groupId) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("group_id", groupId);

		long id = database.replace("user_group", null, values);
		return id == -1 ? false : true;
	}

	public boolean saveUserGroupPlaylist(int userId, int playlistId,
			String playlistName, int playlistSequence) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("user_group_playlist_id", playlistId);
		values.put("user_group_playlist_name", playlistName);
		values.put("user_group_playlist_sequence", playlistSequence);

		long id = database.replace("user_group_playlist", null, values);
		return id == -1 ? false : true;
	}

	public boolean saveUserGroupPlaylistAssignment(int userId, int playlistId,
			int assignId, String assignType) {
		ContentValues values = new ContentValues();
		values.put("user_group_playlist_id", userId);
		values.put("assign_id", playlistId);
		values.put("sequence_id", assignId);
		values.put("assign_type", assignType);

		long id = database.replace("user_group_playlist_assignment", null, values);
		return id == -1 ? false : true;
	}

	public boolean saveUserLocation(int userId, OPLocation opLocation) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("ou_id", opLocation.getOuId());
		values.put("name", opLocation.getName());
		values.put("lat", opLocation.getLat());
		values.put("long", opLocation.getLongitude());
		values.put("radius", opLocation.getRadius());

		long id = database.replace("location", null, values);
		return id == -1 ? false : true;
	}

	public boolean saveUserMedia(int userId, String filename, String title,
			String description, boolean shared, int size, String date,
			String mediaType, String mediaCategory) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("user_media_filename", filename);
		values.put("user_media_title", title);
		values.put("user_media_description", description);
		values.put("user_media_shared", shared);
		values.put("user_media_size", size);
		values.put("user_media_date", date);
		values.put("user_media_type", mediaType);
		values.put("user_media_server_id", -1);
		values.put("user_media_category", mediaCategory);

		long id = database.replace("user_media", null, values);
		return id == -1 ? false : true;
	}

	public boolean saveUserNotification(int userId, int notifyId,
			int notifyIsViewed) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("notify_id", notifyId);
		values.put("user_notify_is_viewed", notifyIsViewed);

		long id = database.replace("user_notification", null, values);
		return id == -1 ? false : true;
	}

	public boolean saveUserOPUI(int userId, int opuiId, boolean isSelected,
			int sequence) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("opui_id", opuiId);
		values.put("user_opui_is_selected", isSelected ? 1 : 0);
		values.put("user_opui_sequence", sequence);

		long id = database.replace("user_opui", null, values);
		return id == -1 ? false : true;
	}

	/**
	 * contentType must not be null, because equals() is called on it first. An empty contentType
	 * skips the lookup, so a new row is always inserted. The return value is the new row id from
	 * replace(). For type 3 with an existing row it is instead the number of rows updated.
	 */
	public int saveUserPendingUpdate(int userId, int type, String text,
			String contentType, int contentId) {
		boolean updated = false;
		ContentValues values = new ContentValues();

		// When a matching row exists, its id goes into the values. replace() then overwrites that
		// row instead of adding a second pending update for the same content.
		if (!contentType.equals("")) {
			Cursor cursor = database
					.rawQuery(
							"SELECT user_pending_update_id FROM user_pending_update WHERE user_id = ? AND user_pending_update_type = ? AND user_pending_update_ctype = ? AND user_pending_update_cid = ? LIMIT 1",
							new String[] { userId + "", type + "",
									contentType, contentId + "" });

			if (cursor != null) {
				if (cursor.moveToNext()) {
					updated = true;
					values.put("user_id", userId);
					values.put("user_pending_update_id", cursor.getInt(0));
					values.put("user_pending_update_type", type);
					values.put("user_pending_update_text", text);
					// The time is reset to 0 on every save, including when an existing row is
					// overwritten.
					values.put("user_pending_update_time", 0);
					values.put("user_pending_update_ctype", contentType);
					values.put("user_pending_update_cid", contentId);
				}
				cursor.close();
			}
		}
		if (!updated) {
			values.put("user_id", userId);
			values.put("user_pending_update_type", type);
			values.put("user_pending_update_text", text);
			values.put("user_pending_update_time", 0);
			values.put("user_pending_update_ctype", contentType);
			values.put("user_pending_update_cid", contentId);
		}

		// Type 3 updates an existing pending row in place instead of replacing it
		if( type == 3 ) {
			Cursor cursor = database
					.rawQuery(
							"SELECT user_pending_update_id FROM user_pending_update WHERE user_id = ? AND user_pending_update_type = ? AND user_pending_update_ctype = ? AND user_pending_update_cid = ? LIMIT 1",
							new String[] { userId + "", type + "",
									contentType, contentId + "" });

			if (cursor != null) {
				if (cursor.moveToNext()) {
					updated = true;
					values.put("user_id", userId);
					values.put("user_pending_update_id", cursor.getInt(0));
					values.put("user_pending_update_type", type);
					values.put("user_pending_update_text", text);
					values.put("user_pending_update_time", 0);
					values.put("user_pending_update_ctype", contentType);
					values.put("user_pending_update_cid", contentId);
				}
				cursor.close();
			}

			if (!updated) {
				values.put("user_id", userId);
				values.put("user_pending_update_type", type);
				values.put("user_pending_update_text", text);
				values.put("user_pending_update_time", 0);
				values.put("user_pending_update_ctype", contentType);
				values.put("user_pending_update_cid", contentId);
				return (int) database.replace("user_pending_update", null, values);
			} else {
				String where = "user_pending_update_type = ? AND user_pending_update_ctype = ? AND user_pending_update_cid = ? ";
				String[] whereArgs = { type + "", contentType, contentId + "" };

				int rowsUpdated = database.update("user_pending_update", values, where, whereArgs);
				return rowsUpdated;
			}
		}else{
			return (int) database.replace("user_pending_update", null, values);
		}
	}

	/**
	 * A non-empty contentType reuses the id of the matching row, so replace() overwrites it.
	 * upload_failures is read by the query but the stored value is not used. The caller's
	 * uploadFailures is always written.
	 */
	public int saveUserPendingUpload(int userId, String name, String title,
			String description, String type, String contentType,
			int contentId, String filePath, int uploadTime,
			int uploadFailures, String meta) {
		ContentValues values = new ContentValues();

		if ((contentType != null) && !contentType.equals("")) {
			Cursor cursor = database
					.rawQuery(
							"SELECT id, upload_failures FROM user_pending_upload WHERE user_id = ? AND type = ? AND contenttype = ? AND contentid = ? LIMIT 1",
							new String[] { userId + "", type + "", contentType + "",
									contentId + "" });

			if (cursor != null) {
				if (cursor.moveToNext()) {
					values.put("user_id", userId);
					values.put("id", cursor.getInt(0));
				}
				cursor.close();
			}

		}

		values.put("user_id", userId);
		values.put("name", name);
		values.put("title", title);
		values.put("description", description);
		values.put("type", type);

		// Null meta and contentType are stored as empty strings.
		values.put("meta", meta == null ? "" : meta);
		values.put("contenttype", contentType == null ? "" : contentType);
		values.put("contentid", contentId);
		values.put("file_path", filePath);
		values.put("upload_time", contentId);
		values.put("upload_failures", uploadFailures);

		return (int) database.replace("user_pending_upload", null, values);
	}

	public boolean saveUserPlaylist(int userId, int playlistId,
			String playlistName, boolean playlistIsSync, int playlistSequence) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("user_playlist_id", playlistId);
		values.put("user_playlist_name", playlistName);
		values.put("user_playlist_is_sync", playlistIsSync);
		values.put("user_playlist_sequence", playlistSequence);

		long id = database.replace("user_playlist", null, values);
		return id == -1 ? false : true;
	}

	public boolean saveUserPlaylistAssignment(int userId, int playlistId,
			int assignId, int sequenceId, String assignType) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("user_playlist_id", playlistId);
		values.put("assign_id", assignId);
		values.put("sequence_id", sequenceId);
		values.put("assign_type", assignType);

		long id = database
				.replace("user_playlist_assignment", null, values);
		return id == -1 ? false : true;
	}

	/**
	 * Saves each answer through the per-answer overload. An exception stops the loop at that
	 * answer and returns false. Answers saved before it stay in the table. An empty list writes
	 * nothing and returns true.
	 */
	public boolean saveUserQuestionAnswer(int userId, String contentType,
			int contentId, int questionId, String answerIds,
			ArrayList<Answer> answers) {

		try {
			for (Answer answer : answers) {
				saveUserQuestionAnswer(userId, contentType, contentId,
						questionId, answer.getId(), answer.getText(), answerIds);

			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The stored bookmark is read first and written back. Without this, replace() would reset it
	 * to the column default every time the profile is saved. A new row starts with bookmark 0.
	 */
	public boolean saveUserSkillProfile(int userId, int skillId, int status,
										boolean favorite, String favoriteDate, boolean recommended,
										int recommendedById, String recommendedByName,
										String recommendedDate, int ReinforcedById, String ReinforcedByName,
										String ReinforcedDate, int percentComplete, boolean optional, boolean equivalentCompletion, String dueDate, String assignedDate, String termDate, String completedDate) {
		int bookmark = 0;
		boolean bookmarkSet = false;

		Cursor cursor = database
				.rawQuery(
						"SELECT user_skill_profile_bookmark FROM user_skill_profile WHERE user_id = ? AND skill_profile_id = ? LIMIT 1",
						new String[]{userId + "", skillId + ""});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				bookmarkSet = true;
				bookmark = cursor.getInt(0);
			}
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("skill_profile_id", skillId);
		values.put("user_skill_profile_status", status);

		if (!bookmarkSet) {
			values.put("user_skill_profile_bookmark", 0);
		} else {
			values.put("user_skill_profile_bookmark", bookmark);
		}

		values.put("user_skill_profile_favorite", favorite ? 1 : 0);
		values.put("user_skill_profile_favorite_date", favoriteDate);
		values.put("user_skill_profile_recommended", recommended ? 1 : 0);
		values.put("user_skill_profile_recommended_by_id", recommendedById);
		values.put("user_skill_profile_recommended_by_name", recommendedByName);
		values.put("user_skill_profile_recommended_date", recommendedDate);
		values.put("user_skill_profile_reinforced_by_id ", ReinforcedById);
		values.put("user_skill_profile_reinforced_by", ReinforcedByName);
		values.put("user_skill_profile_reinforced_date", ReinforcedDate);
		values.put("user_skill_profile_percent_complete", percentComplete);

		values.put("optional", optional);
		values.put("equivalent_completion", equivalentCompletion);
		values.put("due_date", dueDate);
		values.put("assigned_date", assignedDate);
		values.put("term_date", termDate);
		values.put("completed_date", completedDate);

		long id = database.replace("user_skill_profile", null, values);

		return id == -1 ? false : true;
	}

	/**
	 * The stored restart number is kept only when the attempt count is unchanged and the caller
	 * passes 0. A different attempt count, or no stored test, resets it to 0. For example, if 2
	 * attempts are stored with restart number 4, then saving attempts=2, restarts=0 keeps 4, and
	 * saving attempts=3 writes 0. Any exception returns false.
	 */
	public boolean saveUserTest(int userId, String objectType, int objectId,
			int testId, int versionNumber, int status, int numOfAttempts,
			double score, int testRestarts) {
		try {
			Test userTest = getUserTest(userId, testId, objectType, objectId);
			if (userTest != null
					&& userTest.getNumOfAttempts() == numOfAttempts) {
				// Keep the stored restart number unless one is given
				if (testRestarts == 0) {
					testRestarts = userTest.getTestRestartNumber();
				}
			} else {
				testRestarts = 0;
			}
			ContentValues values = new ContentValues();
			values.put("user_id", userId);
			values.put("test_id", testId);
			values.put("content_type", objectType);
			values.put("content_id", objectId);
			values.put("user_test_status", status);
			values.put("user_test_attempts", numOfAttempts);
			values.put("user_test_last_score", score);
			values.put("user_test_version_number", versionNumber);
			values.put("user_test_restarts", -1);
			values.put("user_test_restart_number", testRestarts);

			long id = database.replace("user_test", null, values);
			return id == -1 ? false : true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean saveUserTestResults(int userId, int testId,
			int userTestVersion, String objectType, int objectId, Test test) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("test_id", testId);
		values.put("object_type", objectType);
		values.put("object_id", objectId);
		values.put("version_no", userTestVersion);
		values.put("data", rec.gson.toJson(test));

		long id = database.replace("user_test_results", null, values);
		return id == -1 ? false : true;
	}

	/**
	 * The uuid must not be null, because equals() is called on it below. An existing uuid is
	 * updated in place, so the row keeps its id. Otherwise the row is inserted.
	 */
	public boolean saveXApi(XAPI xapi) {

		boolean ret = false;

		Cursor cursor = database.rawQuery(
				"SELECT id, uuid FROM xapi WHERE uuid = ? LIMIT 1",
				new String[]{xapi.getUuid() + ""});
		boolean exists = false;
		if (cursor != null) {
			exists = cursor.moveToFirst();
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put("userid", xapi.getUserId());
		values.put("timestamp", xapi.getTimestamp());
		values.put("url", xapi.getUrl());
		values.put("json", xapi.getJson());
		values.put("querystring", xapi.getQuerystring());
		values.put("type", xapi.getType());
		values.put("method", xapi.getMethod());
		values.put("header", xapi.getHeader());
		values.put("uuid", xapi.getUuid());

		// An empty uuid always goes through replace(), even when a row with an empty uuid exists.
		if (exists && !xapi.getUuid().equals("")) {
			int count = database.update("xapi", values, "uuid = ?",
					new String[]{xapi.getUuid() + ""});
			ret = count > 0;
		} else {
			long nId = database.replace("xapi", null, values);
			ret = nId != -1;
		}

		return ret;
	}

	public void setCustomerPreference(int customerId, String name, int value) {
		saveCustomerPreference(customerId, name, value + "");
	}

	public void setEncryptedCustomerPreference(int customerId, String name,
			int value, ApplicationState applicationState) {
		saveCustomerPreference(customerId, name, applicationState.obfuscator
				.obfuscate(name + value) + "");
	}

	public void setEncryptedUserPreference(int userId, String name,
			long value, ApplicationState applicationState) {
		saveUserPreference(userId, name, applicationState.obfuscator
				.obfuscate(name + value) + "");
	}

	public void setUserPreference(int userId, String name, int value) {
		saveUserPreference(userId, name, value + "");
	}

	/**
	 * Does nothing when the database is null. Any exception from beginning the transaction is
	 * swallowed, so callers carry on without a transaction. The non-exclusive form begins in
	 * IMMEDIATE mode, so readers are not blocked.
	 */
	public void startTransaction() {
		try {
			if (database != null) {
				database.beginTransactionNonExclusive();
			}
		} catch (Exception e) { }
	}

	public boolean updateAnnouncementViewedStatus(int userId, int announceId,
			int isViewed) {
		ContentValues values = new ContentValues();
		values.put("user_announce_is_viewed", isViewed);

		return database.update("user_announcement", values,
				"user_id = ? AND announce_id = ?",
				new String[] { userId + "", announceId + "" }) > 0;
	}

	/**
	 * A good result resets badness to 0, and a bad one adds 1. For example, a stored 2 plus a bad
	 * result gives 3. With no matching assignment, nothing is written and true is returned.
	 */
	public boolean updateAssignmentBadness(int assignId, String assignType,
			boolean good) {
		int badness = 0;

		boolean badnessSet = false;
		Cursor cursor = database
				.rawQuery(
						"SELECT assign_badness FROM assignment WHERE assign_id = ? AND assign_type = ? LIMIT 1",
						new String[] { assignId + "", assignType });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				badnessSet = true;
				badness = cursor.getInt(0);
			}
			cursor.close();
		}

		if (badnessSet) {
			ContentValues values = new ContentValues();
			values.put("assign_badness", good ? 0 : badness + 1);

			int count = database.update("assignment", values,
					"assign_id = ? AND assign_type = ?", new String[] {
							assignId + "", assignType });
			return count > 0;
		}
		return true;
	}

	/**
	 * With no matching assignment, nothing is written and true is returned, the same as a
	 * successful update.
	 */
	public boolean updateAssignmentCalculatedHash(int assignId,
			String assignType, String calculatedHash) {
		boolean assignIdSet = false;
		Cursor cursor = database
				.rawQuery(
						"SELECT assign_id FROM assignment WHERE assign_id = ? AND assign_type = ? LIMIT 1",
						new String[] { assignId + "", assignType });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				assignIdSet = true;
			}
			cursor.close();
		}

		if (assignIdSet) {
			ContentValues values = new ContentValues();
			values.put("assign_calculated_hash", calculatedHash);

			int count = database.update("assignment", values,
					"assign_id = ? AND assign_type = ?", new String[] {
							assignId + "", assignType });
			return count > 0;
		} else {
			return true;
		}
	}

	public boolean updateChallengeLeaderboardLastSyncTime(int gameId,
			long challengeLeaderboardUpdateTime) {
		ContentValues values = new ContentValues();
		values.put("game_challenge_leaderboard_updated_time",
				challengeLeaderboardUpdateTime);

		return database.update("game", values, "game_id = ?",
				new String[] { gameId + "" }) > 0;
	}

	public boolean updateGroupLeaderboardLastSyncTime(int gameId,
			long groupLeaderboardUpdateTime) {
		ContentValues values = new ContentValues();
		values.put("game_group_leaderboard_updated_time",
				groupLeaderboardUpdateTime);

		return database.update("game", values, "game_id = ?",
				new String[] { gameId + "" }) > 0;
	}

	public boolean updateGroupName(int groupId, String groupName) {
		ContentValues values = new ContentValues();
		values.put("group_name", groupName);

		int count = database.update("groups", values, "group_id = ?",
				new String[] { groupId + "" });
		return count > 0;
	}

	/**
	 * The session row is ensured inside the transaction, before the update, so the update has a
	 * row to match. The finally block pairs the startTransaction() call.
	 */
	public boolean updateLastAccessTime(int userId, String lastAccessTime) {
		startTransaction();
		ensureUserSession(userId);

		ContentValues values = new ContentValues();
		values.put("user_session_last_access_time", lastAccessTime);

		try {
			int count = database.update("user_session", values,
					"user_id = ?", new String[] { userId + "" });
			return count > 0;
		} finally {
			finishTransaction();
		}
	}

	/**
	 * Same order as updateLastAccessTime: start the transaction, ensure the session row, update,
	 * then finish in the finally block.
	 */
	public boolean updateLastSyncTime(int userId, String lastSyncTime) {
		startTransaction();
		ensureUserSession(userId);

		ContentValues values = new ContentValues();
		values.put("user_session_last_sync_time", lastSyncTime);

		try {
			int count = database.update("user_session", values,
					"user_id = ?", new String[] { userId + "" });
			return count > 0;
		} finally {
			finishTransaction();
		}
	}

	public boolean updateLeaderboardLastSyncTime(int gameId,
			long leaderboardUpdateTime) {
		ContentValues values = new ContentValues();
		values.put("game_leaderboard_updated_time", leaderboardUpdateTime);

		return database.update("game", values, "game_id = ?",
				new String[] { gameId + "" }) > 0;
	}

	/**
	 * Matches assignment_nugget on assign_id alone. With no matching row, nothing is written and
	 * true is returned.
	 */
	public boolean updateLockerCalculatedHash(int assignId, String assignType,
			String lockerCalculatedHash) {
		boolean assignIdSet = false;
		Cursor cursor = database
				.rawQuery(
						"SELECT assign_id FROM assignment_nugget WHERE assign_id = ? LIMIT 1",
						new String[] { assignId + "" });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				assignIdSet = true;
			}
			cursor.close();
		}

		if (assignIdSet) {
			ContentValues values = new ContentValues();
			values.put("alt_calculated_hash", lockerCalculatedHash);

			int count = database.update("assignment_nugget", values,
					"assign_id = ?", new String[] { assignId + "" });
			return count > 0;
		} else {
			return true;
		}
	}

	/**
	 * Only updates an existing row and never inserts one. Returns false when no row matches all
	 * four keys.
	 */
	public boolean updateMyStatusTest(int assignId, String assignType,
			int userId, int testId, String testName, int status, int attempt,
			double lastScore, boolean review) {
		ContentValues values = new ContentValues();
		values.put("user_test_attempt", attempt);
		values.put("user_test_status", status);
		values.put("test_name", testName);
		values.put("user_test_last_score", lastScore);
		values.put("user_test_review", review);

		return database.update("my_status_assignment_test", values,
				"assign_id = ? AND assign_type = ? AND user_id = ? AND test_id = ?",
				new String[] { assignId + "", assignType, userId + "",
						testId + "" }) > 0;
	}

	public boolean updateNotificationViewedStatus(int userId, int notifyId,
			int isViewed) {
		ContentValues values = new ContentValues();
		values.put("user_notify_is_viewed", isViewed);

		return database.update("user_notification", values,
				"user_id = ? AND notify_id = ?",
				new String[] { userId + "", notifyId + "" }) > 0;
	}

	/**
	 * Any exception while updating gives false, the same as when no opui row matches the shortcut
	 * id.
	 */
	public boolean updateOpuiDownloadedFilesize(int shortcutId, int filesize) {
		try {

			ContentValues values = new ContentValues();
			values.put("opui_downloaded_filesize", filesize);

			int count = database.update("opui", values,
					"opui_shortcut_id = ?", new String[] { shortcutId + "" });
			return count > 0;
		} catch (Exception e) {

		}
		return false;
	}

	public boolean updateOpuiDownloadedHash(int shortcutId, String hash) {
		// A null hash returns false without touching the row.
		if (hash == null) {
			return false;
		}

		try {

			ContentValues values = new ContentValues();
			values.put("opui_downloaded_hash", hash);

			int count = database.update("opui", values,
					"opui_shortcut_id = ?", new String[] { shortcutId + "" });
			return count > 0;
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Unpacks the SCO fields in the order the longer overload takes them.
	 */
	public boolean updateSco(int scormId, ScormSco sco) {
		return updateSco(scormId, sco.scoID, sco.lessonLocation,
				sco.lessonStatus, sco.suspendData, sco.scoUserScore,
				sco.scoTimeSpent, sco.scoMaxScore, sco.scoMinScore,
				sco.scoExitCode, sco.scoFirstAccessDate, sco.getScoSuccessStatus());
	}

}
