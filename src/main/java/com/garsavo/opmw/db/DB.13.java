package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.XAPI;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Announcement;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GameGroup;
import com.garsavo.opmw.containers.Notification;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.security.Hash;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.PrefsUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DB {

    private ApplicationState rec;
	public SQLiteDatabase database;


	public boolean updateSyncCount(int userId, boolean reset) {
		ensureUserSession(userId);
		String query = "SELECT user_session_sync_count FROM user_session WHERE user_id = ? LIMIT 1";

		Cursor cursor = this.database.rawQuery(query, new String[]{userId + ""});
		int sync_count = 0;
		boolean recordFound = false;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				recordFound = true;
				sync_count = cursor.getInt(0);
			}
			cursor.close();
		}

		if (recordFound) {
			ContentValues updateValues = new ContentValues();
			// the counter starts over at 0 once it has reached 9
			reset = (sync_count == 9) || reset;
			updateValues.put("user_session_sync_count", reset ? 0 : sync_count + 1);
			String whereClause = "user_id = ?";

			int updateCount = this.database.update("user_session", updateValues, whereClause, new String[]{userId + ""});

			return (updateCount > 0);
		} else {
			return false;
		}
	}

	public boolean updateUserAssignmentBookmark(int userId, int assign_id, String assign_type, int user_assign_bookmark) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("user_assign_bookmark", user_assign_bookmark);

		String whereClause = "user_id = ? AND assign_id = ? AND assign_type = ?";

		int uCount = this.database.update("user_assignment", updateValues, whereClause, new String[]{userId + "", assign_id + "", assign_type});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserAssignmentMenu(int userId, int assign_id, String assign_type, String cmi5_html) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("cmi5_html", cmi5_html);

		String whereClause = "user_id = ? AND assign_id = ? AND assign_type = ?";

		int uCount = this.database.update("user_assignment", updateValues, whereClause, new String[]{userId + "", assign_id + "", assign_type});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserAssignmentStatus(int userId, int assign_id, String assign_type, int status, int skillProfileId) {
		boolean updated = false;

		clearSkillProfileAssignmentCache(userId, skillProfileId);

		ContentValues updateValues = new ContentValues();
		updateValues.put("user_assign_status", status);

		String whereClause = "user_id = ? AND assign_id = ? AND assign_type = ?";

		int uCount = this.database.update("user_assignment", updateValues, whereClause, new String[]{userId + "", assign_id + "", assign_type});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserAssignmentTestBookmark(int userId, int assign_id, String assign_type, int user_assign_test_bookmark) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("user_assign_test_bookmark", user_assign_test_bookmark);

		String whereClause = "user_id = ? AND assign_id = ? AND assign_type = ?";

		int uCount = this.database.update("user_assignment", updateValues, whereClause, new String[]{userId + "", assign_id + "", assign_type});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserEPubNote(int userId, int assign_id, int epub_note_id, String note_title, String note) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("note_title", note_title);
		updateValues.put("note", note);

		String whereClause = "user_id = ? AND assign_id = ? AND epub_note_id = ?";

		int uCount = this.database.update("user_epub_note", updateValues, whereClause, new String[]{userId + "", assign_id + "", epub_note_id + ""});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserLibraryHash(int user_id, String user_library_hash) {
		boolean updated = false;
		if (user_library_hash == null)
			return updated;
		try {

			ContentValues updateValues = new ContentValues();
			updateValues.put("user_id", user_id);
			updateValues.put("user_library_hash", user_library_hash);

			String whereClause = "user_id = ?";

			int uCount = this.database.update("user_library", updateValues, whereClause, new String[]{user_id + ""});

			if (uCount > 0) updated = true;

		} catch (Exception e) {
			// a failed update is reported as not updated
		}
		return updated;
	}


	public boolean updateUserLike(int userId, String assign_type, int assign_id, String user_like) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("user_like", user_like);

		String whereClause = "user_id = ? AND assign_id = ? AND assign_type = ?";

		int uCount = this.database.update("user_assignment", updateValues, whereClause, new String[]{userId + "", assign_id + "", assign_type});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserMedia(int userId, String filename, int server_id) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("user_media_server_id", server_id);

		String whereClause = "user_id = ? AND user_media_filename = ?";

		int uCount = this.database.update("user_media", updateValues, whereClause, new String[]{userId + "", filename});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserPassword(int usr_id, int cst_id, String password) {
		boolean updated = false;

		String newHash = "";
		if (password.length() != 0) {
			newHash = Hash.getHash(password);
		}
		ContentValues updateValues = new ContentValues();
		updateValues.put("user_password", newHash);

		String whereClause = "user_id = ? and cust_id = ? ";

		int uCount = this.database.update("user", updateValues, whereClause, new String[]{usr_id + "", cst_id + ""});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserPendingUpdateTime(int user_pending_update_id, long time) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("user_pending_update_time", time);

		String whereClause = "user_pending_update_id = ?";

		int uCount = this.database.update("user_pending_update", updateValues, whereClause, new String[]{user_pending_update_id + ""});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserRating(int userId, String assign_type, int assign_id, double user_rating) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("user_rating", user_rating);

		String whereClause = "user_id = ? AND assign_id = ? AND assign_type = ?";

		int uCount = this.database.update("user_assignment", updateValues, whereClause, new String[]{userId + "", assign_id + "", assign_type});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserSkillProfileBookmark(int userId, int skill_profile_id, int user_skill_profile_bookmark) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("user_skill_profile_bookmark", user_skill_profile_bookmark);

		String whereClause = "user_id = ? AND skill_profile_id = ?";

		int uCount = this.database.update("user_skill_profile", updateValues, whereClause, new String[]{userId + "", skill_profile_id + ""});
		if (uCount > 0) updated = true;

		return updated;
	}

	public boolean updateUserTestResult(int userId, int test_id, String content_type, int content_id,
										int user_test_attempts, int user_test_status) {
		boolean updated = false;

		ContentValues updateValues = new ContentValues();
		updateValues.put("user_test_attempts", user_test_attempts);
		updateValues.put("user_test_status", user_test_status);

		String whereClause = "user_id = ? AND test_id = ? AND content_type = ? AND content_id = ? ";

		int uCount = this.database.update("user_test", updateValues, whereClause, new String[]{userId + "", test_id + "", content_type, content_id + ""});
		if (uCount > 0) updated = true;

		return updated;
	}

	public void updateUserToken(int userId, String token) {
		String query = "UPDATE user set user_token = ? WHERE user_id = ?;";
		Cursor cursor = this.database.rawQuery(query, new String[]{token, userId + ""});
		cursor.close();

		rec.db.setEncryptedUserPreference(PrefsUtils.getUserId(rec), "user_pref_requires_reauth", Long.parseLong(PrefsUtils.getUserId(rec) + "0"), rec);
	}

	public boolean userExists(String userLogin, String password) {
		String selectQuery = "SELECT user_id FROM user WHERE user_login = ? AND user_password = ? LIMIT 1";
		String hashedPassword = Hash.getHash(password);
		Cursor cursor = this.database.rawQuery(selectQuery, new String[]{userLogin, hashedPassword});
		int user_id = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				user_id = cursor.getInt(0);
			}
			cursor.close();
		}

		return (user_id != -1);
	}

	public boolean userUpdatesExist(int userId, boolean onLogin) {
		long currentTime = System.currentTimeMillis();
		boolean pendingUpdatesExist = false;
		int timeBuffer = 120000;

		if (onLogin)
			timeBuffer = 0;

		String selectQuery = "SELECT user_pending_update_type FROM user_pending_update WHERE user_id = ? AND user_pending_update_time < ? LIMIT 1";

		Cursor cursor = this.database.rawQuery(selectQuery, new String[]{userId + "", (currentTime - timeBuffer) + ""});

		if (cursor != null) {
			pendingUpdatesExist = cursor.moveToNext();

			cursor.close();
		}

		return pendingUpdatesExist;
	}

	public boolean userXAPIUpdateExist(int userId) {
		boolean pendingUpdatesExist = false;

		String selectQuery = "SELECT id FROM xapi WHERE userid = ? LIMIT 1";

		Cursor cursor = this.database.rawQuery(selectQuery, new String[]{userId + ""});

		if (cursor != null) {
			pendingUpdatesExist = cursor.moveToNext();

			cursor.close();
		}

		return pendingUpdatesExist;
	}

	public static boolean databaseExists(String password, ApplicationState rec) {
		try {
			if (password.length() < 1)
				return false;

			String dbPath = rec.getDatabasePath("opmw-" + password.toLowerCase()).getAbsolutePath();

			if (FileUtils.fileExists(dbPath))
				return true;
			else

				return false;
		} catch (Exception e) {
			return false;
		}

	}

	public ArrayList<Announcement> getAnnouncements(int userId, boolean unviewedOnly) {
		String announcementQuery =
				"SELECT a.announce_id, a.announce_start_date, a.announce_end_date,"
						+ "a.announce_name, a.announce_text, a.announce_author, a.announce_urgent, ua.user_announce_is_viewed "
						+ "FROM user_announcement ua, announcement a " + "WHERE ua.user_id = ? AND ua.announce_id = a.announce_id "
						+ (unviewedOnly ? " AND ua.user_announce_is_viewed = 0 " : "") + "ORDER BY a.announce_start_date DESC";

		ArrayList<Announcement> announcements = new ArrayList<Announcement>();
		Announcement announcement;
		Cursor cursor = this.database.rawQuery(announcementQuery, new String[]{userId + ""});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Integer announceId = cursor.getInt(0);
				String announceStartDate = cursor.getString(1);
				String announceEndDate = cursor.getString(2);
				String announceName = cursor.getString(3);
				String announceText = cursor.getString(4);
				String announceAuthor = cursor.getString(5);
				boolean announceUrgent = cursor.getInt(6) == 1;
				boolean userAnnounceIsViewed = cursor.getInt(7) == 1;

				announcement = new Announcement(announceId,
						Converter.INSTANCE.string2Date(announceStartDate, "yyyy-MM-dd HH:mm:ss"),
						Converter.INSTANCE.string2Date(announceEndDate, "yyyy-MM-dd HH:mm:ss"),
						userAnnounceIsViewed, announceName, announceText, announceAuthor, announceUrgent);

				announcements.add(announcement);
			}
			cursor.close();
		}

		return announcements;
	}

	public ArrayList<Notification> getNotifications(int userId, boolean unviewedOnly) {
		String notificationQuery =
				"SELECT n.*, un.user_notify_is_viewed " + "FROM user_notification un, notification n "
						+ "WHERE un.user_id = ? AND un.notify_id = n.notify_id "
						+ (unviewedOnly ? " AND un.user_notify_is_viewed = 0 " : "") + "ORDER BY n.notify_date DESC";

		ArrayList<Notification> notifications = new ArrayList<Notification>();
		Notification notification;
		Cursor cursor = this.database.rawQuery(notificationQuery, new String[]{userId + ""});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Integer notifyId = cursor.getInt(0);
				String notifyType = cursor.getString(1);
				String notifyDate = cursor.getString(2);
				String notifyText = cursor.getString(3);
				boolean userNotifyIsViewed = cursor.getInt(4) == 1;

				notification = new Notification(notifyId, notifyType, notifyDate, notifyText, userNotifyIsViewed);

				notifications.add(notification);
			}
			cursor.close();
		}

		return notifications;
	}

	public ArrayList<Activity> getUserActivities(int userId) {
		return getUserActivities(userId, -1, false, false, null);
	}

	public ArrayList<Assignment> getUserAssignments(int userId, String assignType, boolean isPreview, boolean isDownloaded, boolean getExamCount) {
		return getUserAssignments(userId, assignType, isPreview, isDownloaded, getExamCount, false, null);
	}

	public ArrayList<Game> getUserGames(int userId, Integer gameId, boolean getChallengeQuestions) {
		ArrayList<Game> userGames = new ArrayList<>();

		String selectQuery = "SELECT g.game_id, g.game_name, g.game_description, g.game_type, g.game_start, g.game_image_size, g.game_points, "
				+ "ug.user_game_points, " + "(SELECT count(*) FROM user_game_assignment uga WHERE uga.game_id = g.game_id) as numOfAssignments, "
				+ "(SELECT sum(uga.user_accel_points) FROM user_game_assignment uga WHERE uga.game_id = g.game_id GROUP BY uga.game_id) as accelPoints, "
				+ "g.game_pub_ver, g.lb_show_master, g.lb_show_group, g.lb_show_challenge, g.game_end, g.game_image_name "
				+ "FROM user_game ug, game g " + "WHERE ug.user_id = ? " + (gameId != null ? "AND g.game_id = ? " : "")
				+ "AND ug.game_id = g.game_id " + "ORDER BY g.game_end, g.game_name";

		Cursor cursor = this.database.rawQuery(selectQuery, gameId != null ? new String[]{userId + "", gameId + ""} : new String[]{userId + ""});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				Date date = null;
				long startTime = 0;
				boolean dateParsed = false;
				try {
					date = dateFormatter.parse(cursor.getString(4));
					dateParsed = true;
				} catch (ParseException e) {
					Logger.log("DB", e);
				}

				if (dateParsed) {
					startTime = date.getTime();
				}
				HashMap<String, String> ui_params = new HashMap<>();
				Cursor paramCursor = this.database.rawQuery("SELECT `key`, value FROM ui_params WHERE user_id = ? AND assign_id = ? AND assign_type = ? LIMIT 1",
						new String[]{userId + "", cursor.getInt(0) + "", "game"});

				if (paramCursor != null) {
					while (paramCursor.moveToNext()) {
						ui_params.put(paramCursor.getString(0), paramCursor.getString(1));
					}
				}
				paramCursor.close();

				Game game = new Game(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), startTime,
						cursor.getString(4), cursor.getString(14), true, cursor.getString(15), cursor.getInt(5),
						cursor.getInt(6), cursor.getInt(7), cursor.getInt(9), cursor.getInt(8), cursor.getInt(10),
						cursor.getInt(11) == 1, cursor.getInt(12) == 1, cursor.getInt(13) == 1, ui_params);

				ArrayList<GameGroup> groups = new ArrayList<>();
				final Cursor groupCursor = database.rawQuery("SELECT group_id, group_name FROM user_game_group WHERE user_id = ? AND game_id = ?",
						new String[]{userId + "", cursor.getInt(0) + ""});

				if (groupCursor != null) {
					while (groupCursor.moveToNext()) {
						groups.add(new GameGroup(groupCursor.getInt(0), groupCursor.getString(1)));
					}
					groupCursor.close();
				}

				game.setGameGroups(groups);

				if (getChallengeQuestions)
					game.setObjects(getUserGameAssignments(userId, cursor.getInt(0)));

				userGames.add(game);
			}
			cursor.close();
		}

		return userGames;
	}

	public ArrayList<SkillProfile> getUserSkillProfiles(int userId, String tags) {
		ArrayList<SkillProfile> skillProfiles = new ArrayList<SkillProfile>();

		String selectQuery = "SELECT sp.skill_profile_id FROM user_skill_profile usp, skill_profile sp "
				+ "WHERE usp.skill_profile_id = sp.skill_profile_id AND usp.user_id = ? " + tags + " ";

		Integer skillProfileId;
		SkillProfile skillProfile;
		Cursor cursor = this.database.rawQuery(selectQuery, new String[]{userId + ""});
		if (cursor != null) {
			while (cursor.moveToNext()) {
				skillProfileId = cursor.getInt(0);

				skillProfile = getUserSkillProfile(userId, skillProfileId);

				if (skillProfile != null)
					skillProfiles.add(skillProfile);
			}
			cursor.close();
		}

		return skillProfiles;
	}

	public Test getUserTest(int userId, int testId, String contentType, int contentId, boolean getQuestions) {
		Test test = null;
		String selectQuery = "SELECT t.test_name, t.test_desc, t.test_retakes, ut.user_test_status, ut.user_test_attempts, ut.user_test_last_score, "
				+ "t.require_answers, t.test_results_display, t.test_type, t.question_presentation, t.test_restarts, ut.user_test_restart_number, "
				+ "ut.content_type, ut.content_id " + "FROM test t, user_test ut "
				+ "WHERE ut.user_id = ? AND ut.test_id = t.test_id AND t.test_id = ? "
				+ "AND (ut.content_type = ? OR ut.content_type = '') AND (ut.content_id = ? OR ut.content_id = 0) LIMIT 1";

		String testName = "", testDescription = "", testType = "", questionPresentation = "";
		int retakes = 0, status = 0, attempts = 0, restarts = 0, restartNumber = 0, displayResults = 0;
		double lastScore = 0;
		boolean requireAnswers = false;

		boolean testExists = false;
		Cursor cursor = this.database.rawQuery(selectQuery, new String[]{userId + "", testId + "", contentType, contentId + ""});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				testName = cursor.getString(0);
				testDescription = cursor.getString(1);
				retakes = cursor.getInt(2);
				status = cursor.getInt(3);
				attempts = cursor.getInt(4);
				lastScore = cursor.getDouble(5);
				requireAnswers = cursor.getInt(6) == 1;
				displayResults = cursor.getInt(7);
				testType = cursor.getString(8);
				questionPresentation = cursor.getString(9);
				restarts = cursor.getInt(10);
				restartNumber = cursor.getInt(11);
				testExists = true;
			}
			cursor.close();
		}

		if (testExists) {
			selectQuery = "SELECT q.question_id FROM test_question tq, question q "
					+ "WHERE tq.question_id = q.question_id AND tq.test_id = ? " + "ORDER BY q.question_sequence, q.question_id ";

			ArrayList<Integer> questionIds = new ArrayList<Integer>();
			Cursor cursor1 = this.database.rawQuery(selectQuery, new String[]{testId + ""});
			if (cursor1 != null) {
				while (cursor1.moveToNext()) {
					Integer questionId = cursor1.getInt(0);

					questionIds.add(questionId);
				}

				cursor1.close();
			}

			HashMap<String, String> ui_params = new HashMap<>();
			final Cursor paramCursor = this.database.rawQuery("SELECT `key`, value FROM ui_params WHERE user_id = ? AND assign_id = ? AND assign_type = ? LIMIT 1",
					new String[]{userId + "", testId + "", "test"});

			if (paramCursor != null) {
				while (paramCursor.moveToNext()) {
					ui_params.put(paramCursor.getString(0), paramCursor.getString(1));
				}
			}

			paramCursor.close();
			test = new Test(testId, contentType, contentId, testName, testDescription, retakes, attempts, lastScore, status, questionIds, requireAnswers,
					displayResults, testType, questionPresentation, restarts, restartNumber, ui_params);

			if (getQuestions) {
				ArrayList<Question> questions = new ArrayList<>();
				for (int i = 0; i < test.getNumOfQuestions(); i++) {
					questions.add(rec.db.getQuestion(test.getQuestionIdByIndex(i)));
				}
				test.setQuestions(questions);
			}
		}

		return test;
	}

	public ArrayList<XAPI> getXAPIUpdates(int userId, String uuid) {
		ArrayList<XAPI> xapiMessages = new ArrayList<>();

		String selectQuery = "SELECT id, userid, timestamp, url, json, querystring, type, method, header, uuid "
				+ "FROM xapi WHERE userid = ? " + (uuid != null ? " AND uuid = ?" : "") + " ORDER BY timestamp ASC";

		Cursor cursor = this.database.rawQuery(selectQuery, uuid != null ? new String[]{userId + "", uuid} : new String[]{userId + ""});

		if (cursor != null) {
			while (cursor.moveToNext()) {

				xapiMessages.add(new XAPI(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9)));
			}

			cursor.close();
		}

		return xapiMessages;
	}

	public boolean removeUserEPubBookmark(int userId, int assign_id, String bookmark) {
		boolean removed = false;
		int rCount = this.database.delete("user_epub_bookmark", "user_id = ? AND assign_id = ? AND user_epub_bookmark = ? ", new String[]{userId + "", assign_id + "", bookmark + ""});
		if (rCount != -1) removed = true;
		return removed;
	}

	public boolean saveMediaCategory(int media_category_id, String media_category_name, String media_category_description,
									 String media_category_tag) {
		boolean saved = false;

		ContentValues saveValues = new ContentValues();
		saveValues.put("media_category_id", media_category_id);
		saveValues.put("media_category_name", media_category_name);
		saveValues.put("media_category_description", media_category_description);
		saveValues.put("media_category_tag", media_category_tag);

		long rowId = this.database.replace("media_category", null, saveValues);

		if (rowId != -1) saved = true;

		return saved;
	}

}
