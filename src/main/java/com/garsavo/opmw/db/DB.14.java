package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.RecordedMediaItem;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.security.Hash;
import java.util.ArrayList;
import java.util.HashMap;

public class DB{

    private static HashMap<String, ArrayList<Assignment>> skillProfileAssignmentCache = new HashMap<>();

    public SQLiteDatabase database;
    private ApplicationState rec;

    public void setEncryptedCustomerPreference(int userId, String key, String value, ApplicationState appState) {
        String hash = key + value;
        String hashString = "" + appState.obfuscator.obfuscate(hash);
        saveCustomerPreference(userId, key, hashString);
    }

    public boolean deleteUserQuestionAnswer(int userId, String contentType, int contentId, int questionId, int questionAnswerId) {
        return database.delete("user_question_answer","user_id = ? AND question_id = ? and content_type = ? and content_id = ? and question_answer_id = ? ",
                new String[]{""+userId,""+questionId,contentType,""+contentId,""+questionAnswerId}
                ) != -1;
    }
    
    public ArrayList<Activity> getUserActivities(int userId, int activityId, boolean compOnly, boolean optOnly, String searchText) {
        ArrayList<Activity> activities = new ArrayList<>();
        // Placeholders are bound in text order: the three LIKE patterns (only when searchText is
        // set), then user_id, then activity_id (only when activityId is not -1). Every branch of
        // the argument arrays below must keep that order and count. Passing -1 returns all of the
        // user's activities; any other id adds LIMIT 1.
        Cursor c = database.rawQuery("SELECT a.activity_id, a.activity_name, a.activity_description, a.activity_closure, a.activity_date_due, a.activity_duration," +
                " a.activity_type, a.activity_upload_file_requirement, a.activity_game_score, a.activity_image_size, a.activity_image," +
                " a.activity_metatags, a.activity_language, ua.user_activity_status, ua.user_activity_comment," +
                " ua.user_activity_update, ua.user_activity_upload_status, ua.user_activity_upload, a.equivalent_completion," +
                "a.whiteboard_id, ua.whiteboard_status, a.activity_action FROM activity a, user_activity ua WHERE a.activity_id = ua.activity_id " +
                (optOnly ? "AND (a.activity_type = 'Optional' OR a.activity_type = 'Recommended') " : "") +
                (compOnly ? "AND a.activity_type = 'Required' " : "") +
                (searchText != null ? " AND (a.activity_name LIKE ? OR a.activity_description LIKE ? OR a.activity_metatags LIKE ?)" : "") +
                "AND ua.user_id = ? " + (activityId == -1 ? "" : "AND a.activity_id = ? LIMIT 1"), activityId == -1 ? (
                        searchText != null ? new String[]{"%"+searchText+"%","%"+searchText+"%","%"+searchText+"%",""+userId} :
                                new String[]{""+userId,}
        ) : (searchText != null ? new String[]{"%"+searchText+"%","%"+searchText+"%","%"+searchText+"%",""+userId,""+activityId} :
                new String[]{""+userId, ""+activityId}
        ));

        if (c != null) {
            while (c.moveToNext()) {
                int aId = c.getInt(0);
                String name = c.getString(1);
                String desc = c.getString(2);
                String clos = c.getString(3);
                String dateDue = c.getString(4);
                int dura = c.getInt(5);
                String type = c.getString(6);
                String fReq = c.getString(7);
                int gScore = c.getInt(8);
                int imageSize = c.getInt(9);
                String image = c.getString(10);
                String metatags = c.getString(11);
                String lang = c.getString(12);
                String status = c.getString(13);
                String comment = c.getString(14);
                String update = c.getString(15);
                int uploadStatus = c.getInt(16);
                String upload = c.getString(17);
                boolean equivComp = c.getInt(18) == 1;
                int whiteboardId = c.getInt(19);
                String whiteboardStatus = c.getString(20);
                String action = c.getString(21);

                Activity a = new Activity(userId, aId, name, desc, clos, dateDue, dura, 0, type, fReq, gScore,imageSize, image, metatags,
                        status, comment, update, action, true, uploadStatus, upload,
                        lang, equivComp, whiteboardId, whiteboardStatus,
                        "","","","","","","","",
                        "","",false,0,"","","",
                        false,0,0,
                        0,"",
                        0,0,new HashMap<>() ,
                        null, null);
                // Custom fields and equivalencies are loaded per activity, after the cursor row is
                // read.
                loadUserCustomFields(a, userId);
                loadUserAssignEquivalencies(a, userId);
                activities.add(a);
            }
            c.close();
        }
        return activities;
    }

    public ArrayList<Assignment> getUserAssignments(int userId, String searchText, boolean compOnly, boolean optOnly, boolean notStartedOnly, boolean getSkillProfilePrerequisites, String type) {
        ArrayList<Assignment> assignments = new ArrayList<>();
        // Built even when searchText is null, but it is bound only when searchText is set.
        String sText = "%"+searchText+"%";

        // Arguments bind in this order: user_id, the three LIKE patterns, then assign_type;
        // compOnly, optOnly and notStartedOnly add only literals and take no arguments.
        String query = "SELECT ua.assign_id, ua.assign_type" +
                " FROM user_assignment ua, assignment a" +
                " WHERE ua.user_id = ? AND ua.assign_id = a.assign_id AND ua.assign_type = a.assign_type " +
                (searchText != null ? " AND (a.assign_name LIKE ? OR a.assign_desc LIKE ? OR a.assign_metatags LIKE ?)": "") +
                (compOnly ? " AND ua.user_assign_optional = 0" : "") +
                (optOnly ? " AND ua.user_assign_optional = 1" : "") +
                (type != null ? " AND ua.assign_type = ?" : "") +
                (notStartedOnly ? " AND ua.user_assign_status = 6" : "")
                ;

        String[] selectionArgs = type == null ? (searchText == null ? new String[]{String.valueOf(userId)} :
                        new String[]{String.valueOf(userId), sText, sText, sText}) :
                searchText == null ? new String[]{String.valueOf(userId), type} :
                        new String[]{String.valueOf(userId), sText, sText, sText, type};

        Cursor c = this.database.rawQuery(query, selectionArgs);

        if (c != null) {
            // An exception while reading ends the loop early; assignments collected before it are
            // still returned and the cursor is still closed.
            try {
                while (c.moveToNext()) {
                    int aId = c.getInt(0);
                    String atype = c.getString(1);

                    // The full assignment is loaded by id and type; rows that give null are
                    // skipped.
                    Assignment a = getUserAssignment(userId, aId, atype);
                    if (getSkillProfilePrerequisites && a != null) {
                        a.setPrerequisites(getUserAssignmentPrerequisitesSimple(userId, aId, atype));
                    }
                    if (a != null) {
                        loadUserCustomFields(a, userId);
                        assignments.add(a);
                    }
                }
            } catch (Exception e) {

            }
            c.close();
        }
        return assignments;
    }

    /**
     * replace() overwrites a row that collides on a unique key; the result is true unless the
     * write fails with -1.
     */
    public boolean saveUserQuestionAnswer(int userId, String contentType, int contentId, int questionId, int questionAnswerId, String questionAnswerText, String questionAnswerCommentText) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", userId);
        cv.put("question_id", questionId);
        cv.put("content_id", contentId);
        cv.put("content_type", contentType);
        cv.put("question_answer_id", questionAnswerId);
        cv.put("question_answer_text", questionAnswerText);
        cv.put("question_answer_comment_text", questionAnswerCommentText);
        return database.replace("user_question_answer", null, cv ) != -1;
    }

    /**
     * The cache is static and shared by every DB instance. It is swapped for a new map before
     * skill profiles or assignments are pruned, so lists cached earlier are not served afterwards.
     */
    private void clearSkillProfileAssignmentCache() {
        if (skillProfileAssignmentCache != null) {
            skillProfileAssignmentCache = null;
        }
        skillProfileAssignmentCache = new HashMap<>();
    }

    /**
     * Only an existing sco row for this user is updated; nothing is inserted, and the result is
     * false when no row matched.
     */
    public boolean updateSco(int userId, String scoId, String sco_lesson_location, String sco_lesson_status, String sco_suspend_data,
                             String sco_user_score, String sco_time_spent, String sco_max_score, String sco_min_score, String sco_exit_code,
                             String sco_first_access_date, String sco_success_status) {
        try {
            startTransaction();

            ContentValues cv = new ContentValues();
            cv.put("user_id", userId);
            cv.put("sco_id", scoId);
            cv.put("sco_lesson_location", sco_lesson_location);
            cv.put("sco_lesson_status", sco_lesson_status);
            cv.put("sco_suspend_data", sco_suspend_data);
            cv.put("sco_user_score", sco_user_score);
            cv.put("sco_time_spent", sco_time_spent);
            cv.put("sco_max_score", sco_max_score);
            cv.put("sco_min_score", sco_min_score);
            cv.put("sco_exit_code", sco_exit_code);
            cv.put("sco_first_access_date", sco_first_access_date);
            cv.put("sco_success_status", sco_success_status);

            return database.update("sco", cv, "sco_id = ? and user_id = ?", new String[]{scoId, "" + userId}) > 0;
        } finally {
            // Runs whether the update returns or throws.
            finishTransaction();
        }
    }

    public boolean userExists(int userId, String password) {
        for (User u : getUsers()) {
        }
        Cursor c;
        // A null or empty password matches only users whose stored password is NULL; any other
        // password is compared by its hash.
        if (password == null || password.equals("")) {
            c = database.rawQuery("SELECT user_id FROM user WHERE user_id = ? AND user_password is NULL LIMIT 1", new String[]{"" + userId});
        } else {
            String pass = Hash.getHash(password);
            c = database.rawQuery("SELECT user_id FROM user WHERE user_id = ? AND user_password = ? LIMIT 1", new String[]{"" + userId, pass});
        }
        int savedId = -1;
        if (c != null) {
            if (c.moveToFirst())
                savedId = c.getInt(0);
            c.close();
        }
        return savedId != -1;
    }

    /**
     * Writes the whole user_activity row through replace(), so every column is given here.
     */
    public boolean saveUserActivity(int aId, int userId, String status, String comment, String update, int uploadStatus, String upload, String wStatus) {
        ContentValues cv = new ContentValues();
        cv.put("activity_id", aId);
        cv.put("user_id", userId);
        cv.put("user_activity_status", status);
        cv.put("user_activity_comment", comment);
        cv.put("user_activity_update", update);
        cv.put("user_activity_upload_status", uploadStatus);
        cv.put("user_activity_upload", upload);
        cv.put("whiteboard_status", wStatus);
        return database.replace("user_activity", null, cv) != -1;
    }


    public static class DatabaseHelper extends SQLiteOpenHelper {
        ApplicationState rec;

        public DatabaseHelper(Context context, String userId, ApplicationState appState) {
            // Each user id gets its own database file. Changing the version number makes
            // SQLiteOpenHelper run its upgrade path on existing files.
            super(context, "opmw-" + userId, null, 130);
            this.rec = appState;
        }

        private void forceFullSync(SQLiteDatabase db) {
            ContentValues cv = new ContentValues();
            cv.put("user_session_sync_count", 0);
            // An empty where clause updates every user_session row, so every session's sync count
            // goes back to 0.
            db.update("user_session", cv, "", new String[]{});

            Cursor c = db.rawQuery("SELECT user_id from user;", null);
            while (c.moveToNext()) {
                // This write goes through the application's DB object, not through the db handle
                // passed in.
                rec.db.setEncryptedUserPreference(c.getInt(0), "user_socket_last_update_time", 0L, rec);
            }
            c.close();
        }
    }

    /**
     * long and boolean values are stored as text; 42L becomes "42" and true becomes "true".
     */
    public void setCustomerPreference(int customerId, String pref, long val) {
        saveCustomerPreference(customerId, pref, val + "");
    }

    public void setUserPreference(int userId, String pref, long val) {
        saveUserPreference(userId, pref, val + "");
    }

    public void setCustomerPreference(int customerId, String pref, String val) {
        saveCustomerPreference(customerId, pref, val);
    }

    public void setUserPreference(int userId, String pref, String val) {
        saveUserPreference(userId, pref, val);
    }

    public void setCustomerPreference(int customerId, String pref, boolean val) {
        saveCustomerPreference(customerId, pref, val + "");
    }

    public void setUserPreference(int userId, String pref, boolean val) {
        saveUserPreference(userId, pref, val + "");
    }

    /**
     * Only updates an existing user_assignment row; the result is false when none matched.
     */
    public boolean updateUserAssignmentBookmark(int userId, int assignId, String assignType, String bookmarkId) {
        ContentValues cv = new ContentValues();
        cv.put("user_assign_bookmark", bookmarkId);

        return database.update("user_assignment", cv, "user_id = ? AND assign_id = ? AND assign_type = ?",
                new String[]{"" + userId, "" + assignId, assignType}) > 0;
    }

    private void deleteRedundantQuestions() {
        Cursor c = database.rawQuery("SELECT q.question_id FROM test_question tq, question q" +
                " WHERE tq.question_id = q.question_id", new String[]{});
        // The list starts with -1 so the NOT IN clause is never empty; with no linked rows it
        // reads "NOT IN (-1)" and every row without that id is deleted. With links to 4 and 9 it
        // becomes "-1, 4, 9". The ids come straight from integer columns, so they are concatenated
        // rather than bound.
        StringBuilder qIds = new StringBuilder("-1");
        if (c != null) {
            while (c.moveToNext()) {
                qIds.append(", ").append(c.getInt(0));
            }
            c.close();
        }
        String sQuestionIds = qIds.toString();
        // The same keep-list prunes questions, their answers and the users' saved answers, so
        // nothing remains for a question no test links to.
        database.delete("question", "question_id NOT IN (" + sQuestionIds + ")", new String[0]);
        database.delete("question_answer", "question_id NOT IN (" + sQuestionIds + ")", new String[0]);
        database.delete("user_question_answer", "question_id NOT IN (" + sQuestionIds + ")", new String[0]);
    }

    /**
     * isCompetency false counts only optional assignments; there is no branch that counts both
     * kinds.
     */
    public int getNumOfAssignments(int userId, boolean notStartedOnly, boolean isCompetency) {
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM user_assignment WHERE user_id = ? " +
                (isCompetency ? "AND user_assign_optional = 0 " : "AND user_assign_optional = 1 ") +
                (notStartedOnly ? " AND user_assign_status = 6" : ""), new String[]{"" + userId});
        int amt = 0;
        if (c != null) {
            if (c.moveToNext()) {
                amt = c.getInt(0);
            }
            c.close();
        }
        return amt;
    }

    public ArrayList<Test> getUserTestResults(int userId) {
        ArrayList<Test> tests = new ArrayList<>();
        // Each row's data column holds a Test serialized as JSON and is rebuilt with Gson.
        Cursor c = database.rawQuery("SELECT test_id, user_id, data FROM user_test_results WHERE user_id = ? ",
                new String[]{"" + userId});
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    tests.add(rec.gson.fromJson(c.getString(2), Test.class));
                }
            } catch (Throwable e) {
                c.close();
                throw e;
            }
        }
        c.close();
        return tests;
    }

    public boolean saveUser(int userId, int optsUserId, int custId, String userLogin, String name, String title,
                            Integer avatarSize, String avatarHash, String password, String token, String regToken, int gamePoints,
                            int totalGamePoints, int aggregatePoints){

        // replace() removes a conflicting row and inserts a new one, so any column not put here
        // takes its default. That is why missing name, password, tokens and title are copied from
        // the stored user.
        startTransaction();
        try {
            String hashedPassword = Hash.getHash(password);

            ContentValues cv = new ContentValues();
            User oldUser = null;
            if (userId != -1) {
                cv.put("user_id", userId);
                oldUser = getUserById(userId);
            } else {
                // A new user gets one more than the highest stored id; with a highest id of 7 the
                // new row gets 8.
                Cursor c = database.rawQuery("SELECT MAX(user_id) FROM user LIMIT 1", null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        int nextUserId = c.getInt(0);
                        ++nextUserId;
                        cv.put("user_id", nextUserId);
                    }
                }
                if (c != null) {
                    c.close();
                }
            }
            cv.put("cust_id", custId);
            cv.put("user_login", userLogin);
            cv.put("opls_user_id", optsUserId);


            // name must not be null; an empty name keeps the stored one.
            if (!name.equals("")) cv.put("user_full_name", name);
            else if (oldUser != null) cv.put("user_full_name", oldUser.getName());
            if (password != null) cv.put("user_password", hashedPassword);
            else if (oldUser != null) cv.put("user_password", oldUser.getPasswordHash());
            if (token != null) cv.put("user_token", token);
            else if (oldUser != null) cv.put("user_token", oldUser.getToken());
            if (regToken != null) cv.put("user_reg_token", regToken);
            else if (oldUser != null) cv.put("user_reg_token", oldUser.getRegToken());
            // A new user with no title stores an empty string rather than leaving the column
            // unset.
            if (title != null && !title.equals("")) cv.put("user_title", title);
            else cv.put("user_title", oldUser != null ? oldUser.getTitle() : "");

            // When avatarSize is null the column is left out and takes its default on replace.
            if (avatarSize != null) cv.put("user_avatar_size", avatarSize);
            cv.put("user_avatar_hash", avatarHash);
            cv.put("aggregate_points", aggregatePoints);
            cv.put("user_game_points", gamePoints);
            cv.put("total_game_points", totalGamePoints);

            return database.replace("user", null, cv) != -1;
        } finally {
            finishTransaction();
        }
    }


    private void deleteRedundantAnnouncements() {
        String query = "SELECT a.announce_id FROM user_announcement ua, announcement a" +
                " WHERE ua.announce_id = a.announce_id";

        Cursor c = database.rawQuery(query, new String[]{});
        StringBuilder aIds = new StringBuilder("-1");
        if (c != null) {
            while (c.moveToNext()) {
                aIds.append(", ").append(c.getInt(0));
            }
            c.close();
        }
        String sAids = aIds.toString();
        database.delete("announcement", "announce_id NOT IN (" + sAids + ")", new String[]{});
    }

    private void deleteRedundantNotifications() {
        String query = "SELECT n.notify_id FROM user_notification un, notification n WHERE un.notify_id = n.notify_id";

        Cursor c = database.rawQuery(query, new String[]{});
        StringBuilder nIds = new StringBuilder("-1");
        if (c != null) {
            while (c.moveToNext()) {
                nIds.append(", ").append(c.getInt(0));
            }
            c.close();
        }
        String sNids = nIds.toString();
        database.delete("notification", "notify_id NOT IN (" + sNids + ")", new String[]{});
    }

    private void deleteRedundantSkillProfiles() {
        clearSkillProfileAssignmentCache();
        String query = "SELECT sp.skill_profile_id FROM user_skill_profile usp, skill_profile sp WHERE usp.skill_profile_id = sp.skill_profile_id";
        Cursor c = database.rawQuery(query, new String[]{});
        StringBuilder spIds = new StringBuilder("-1");
        if (c != null) {
            while (c.moveToNext()) {
                spIds.append(", ").append(c.getInt(0));
            }
            c.close();
        }
        String sSpIds = spIds.toString();
        database.delete("skill_profile", "skill_profile_id NOT IN (" + sSpIds + ")", new String[]{});
        database.delete("skill_profile_assignment", "skill_profile_id NOT IN (" + sSpIds + ")", new String[]{});
    }

    private void deleteRedundantTests() {
        String query = "SELECT ut.test_id FROM user_test ut, test t WHERE ut.test_id = t.test_id";
        Cursor c = database.rawQuery(query, new String[]{});
        StringBuilder tIds = new StringBuilder("-1");
        if (c != null) {
            while (c.moveToNext()) {
                tIds.append(", ").append(c.getInt(0));
            }
            c.close();
        }
        String testIds = tIds.toString();

        database.delete("test", "test_id NOT IN (" + testIds + ")", new String[]{});
        // Questions are kept by their links in test_question, not by the test rows removed above.
        deleteRedundantQuestions();
    }

    public boolean updateUserTestResult(int userId, int testId, int attempts, int status, int score) {
        ContentValues cv = new ContentValues();
        cv.put("user_test_attempts", attempts);
        cv.put("user_test_status", status);
        cv.put("user_test_last_score", score);
        return database.update("user_test", cv, "user_id = ? AND test_id = ? ", new String[]{"" + userId, "" + testId}
        ) > 0;
    }

    private void deleteRedundantAssignments(String type) {
        // Only assignments of the given type are pruned; the keep-list holds the ids of that type
        // that some user still has.
        clearSkillProfileAssignmentCache();
        String query = "SELECT a.assign_id FROM user_assignment ua, assignment a WHERE a.assign_type = ?" +
                " AND ua.assign_id = a.assign_id AND ua.assign_type = a.assign_type";
        Cursor c = database.rawQuery(query, new String[]{type});
        StringBuilder aIds = new StringBuilder("-1");
        if (c != null) {
            while (c.moveToNext()) {
                aIds.append(", ").append(c.getInt(0));
            }
            c.close();
        }
        String assignIds = aIds.toString();
        database.delete("assignment", "assign_type = ? AND assign_id NOT IN (" + assignIds + ")", new String[]{type});
        database.delete("assignment_test", "assign_type = ? AND assign_id NOT IN (" + assignIds + ")", new String[]{type});
        if (type.equals("nugget")) {
            // These tables are matched on assign_id alone, without assign_type.
            database.delete("assignment_nugget", "assign_id NOT IN (" + assignIds + ")", new String[]{});
            database.delete("user_epub_bookmark", "assign_id NOT IN (" + assignIds + ")", new String[]{});
            database.delete("user_epub_note", "assign_id NOT IN (" + assignIds + ")", new String[]{});
            database.delete("user_epub_highlight", "assign_id NOT IN (" + assignIds + ")", new String[]{});
        } else if (type.equals("scorm")) {
            database.delete("assignment_scorm_course", "assign_id NOT IN (" + assignIds + ")", new String[]{});
            database.delete("assignment_scorm_course_sco", "assign_id NOT IN (" + assignIds + ")", new String[]{});
            // Runs after the course-sco links above are pruned, because the sco keep-list is read
            // from assignment_scorm_course_sco.
            deleteRedundantScos();
        }
    }

    public ArrayList<RecordedMediaItem> getUserMedia(int userId) {
        ArrayList<RecordedMediaItem> media = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT user_media_filename FROM user_media WHERE user_id = ?", new String[]{"" + userId});
        if (c != null) {
            while (c.moveToNext()) {
                // Each filename is resolved through the per-file lookup; filenames that give null
                // are left out.
                RecordedMediaItem rmi = getUserMedia(userId, c.getString(0));
                if (rmi != null) media.add(rmi);
            }
            c.close();
        }
        return media;
    }

    private void deleteRedundantScos() {
        String query = "SELECT s.sco_id FROM assignment_scorm_course_sco ascs, sco s WHERE ascs.sco_id = s.sco_id";
        Cursor c = database.rawQuery(query, new String[]{});
        StringBuilder scoIds = new StringBuilder("-1");
        if (c != null) {
            while (c.moveToNext()) {
                scoIds.append(", ").append(c.getInt(0));
            }
            c.close();
        }
        String scoIdString = scoIds.toString();

        database.delete("sco", "sco_id NOT IN (" + scoIdString + ")", new String[0]);
    }

    /**
     * shared is stored through ContentValues as a boolean; the row is written with replace().
     */
    public boolean saveUserMedia(int userId, String filename, String title, String description, boolean shared, int size, String date, String type, int serverId, String category){
        ContentValues cv = new ContentValues();
        cv.put("user_id", userId);
        cv.put("user_media_filename", filename);
        cv.put("user_media_title", title);
        cv.put("user_media_description", description);
        cv.put("user_media_shared", shared);
        cv.put("user_media_size", size);
        cv.put("user_media_date", date);
        cv.put("user_media_type", type);
        cv.put("user_media_server_id", serverId);
        cv.put("user_media_category", category);
        return database.replace("user_media", null, cv ) != -1;
    }
}
