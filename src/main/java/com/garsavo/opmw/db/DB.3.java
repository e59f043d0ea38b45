package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.google.android.datatransport.runtime.a_2;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the table schemas and preference key names, and reads and writes the per-server SQLite
 * file named "opmw-" plus the server.
 */
public class DB {

    private static final String USER_NOTIFICATION_DROP = "DROP TABLE IF EXISTS user_notification;";
    private static final String USER_OPUI_CREATE = "CREATE TABLE user_opui (user_id INTEGER NOT NULL, opui_id INTEGER NOT NULL, user_opui_is_selected INTEGER NOT NULL, user_opui_sequence INTEGER NOT NULL, PRIMARY KEY (user_id, opui_id), FOREIGN KEY (user_id) REFERENCES user(user_id));";
    private static final String USER_OPUI_DROP = "DROP TABLE IF EXISTS user_opui;";
    private static final String USER_PENDING_UPDATE_CREATE = "CREATE TABLE user_pending_update (user_id INTEGER NOT NULL, user_pending_update_id INTEGER PRIMARY KEY AUTOINCREMENT, user_pending_update_type INTEGER NOT NULL, user_pending_update_ctype VARCHAR(20) NOT NULL, user_pending_update_cid INTEGER NOT NULL, user_pending_update_text TEXT NOT NULL, user_pending_update_time INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(user_id));";
    private static final String USER_PENDING_UPDATE_DROP = "DROP TABLE IF EXISTS user_pending_update;";
    private static final String USER_PENDING_UPLOAD_CREATE = "CREATE TABLE user_pending_upload (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, type TEXT NOT NULL, meta TEXT NOT NULL, name TEXT NOT NULL, title TEXT NOT NULL, description TEXT NOT NULL, contenttype VARCHAR(20) NOT NULL, contentid INTEGER NOT NULL, file_path TEXT NOT NULL, upload_time INTEGER NOT NULL, upload_failures INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(user_id));";
    private static final String USER_PENDING_UPLOAD_DROP = "DROP TABLE IF EXISTS user_pending_upload;";
    private static final String USER_PLAYLIST_ASSIGNMENT_CREATE = "CREATE TABLE user_playlist_assignment (user_id INTEGER NOT NULL, user_playlist_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, sequence_id INTEGER NOT NULL, PRIMARY KEY (user_id, user_playlist_id, assign_id, assign_type), FOREIGN KEY (user_playlist_id) REFERENCES user_playlist(user_playlist_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));";
    private static final String USER_PLAYLIST_ASSIGNMENT_DROP = "DROP TABLE IF EXISTS user_playlist_assignment;";
    private static final String USER_PLAYLIST_CREATE = "CREATE TABLE user_playlist (user_id INTEGER NOT NULL, user_playlist_id INTEGER NOT NULL, user_playlist_name VARCHAR(50) NOT NULL, user_playlist_is_sync INTEGER NOT NULL, user_playlist_sequence INTEGER NOT NULL, PRIMARY KEY (user_id, user_playlist_id), FOREIGN KEY (user_id) REFERENCES user(user_id));";
    private static final String USER_PLAYLIST_DROP = "DROP TABLE IF EXISTS user_playlist;";
    private static final String USER_PREFERENCE_CREATE = "CREATE TABLE user_preference (user_id INTEGER NOT NULL, user_preference_key VARCHAR(50) NOT NULL, user_preference_value TEXT NOT NULL, PRIMARY KEY (user_id, user_preference_key), FOREIGN KEY (user_id) REFERENCES user(user_id));";
    public static final String USER_PREFERENCE_APPLY_GEOFENCING = "user_pref_apply_geofencing";
    public static final String USER_PREFERENCE_ASSIGNED_GROUPS = "user_pref_assigned_groups";
    public static final String USER_PREFERENCE_ASSIGNMENT_FILE_DOWNLOAD = "user_pref_assignment_file_download";
    public static final String USER_PREFERENCE_AUTO_CLEANUP = "user_pref_auto_cleanup";
    public static final String USER_PREFERENCE_AUTO_SYNC = "user_pref_auto_sync";
    public static final String USER_PREFERENCE_DOWNLOAD_WINDOW = "user_pref_download_window";
    public static final String USER_PREFERENCE_DOWNLOAD_WINDOW_END = "user_pref_download_window_end";
    public static final String USER_PREFERENCE_DOWNLOAD_WINDOW_START = "user_pref_download_window_start";
    private static final String USER_PREFERENCE_DROP = "DROP TABLE IF EXISTS user_preference;";
    public static final String USER_PREFERENCE_FIRST_RUN = "user_pref_first_run";
    public static final String USER_PREFERENCE_HIDE_NOTIFICATIONS = "user_pref_hide_notifications";
    public static final String USER_PREFERENCE_HIERARCHY_ZIP_HASH = "user_pref_hierarchy_zip_hash";
    public static final String USER_PREFERENCE_LANGUAGE_CODE = "user_pref_language_code";
    public static final String USER_PREFERENCE_LAST_SYNCLIST_CLEAN_DATE = "user_pref_synclist_clean_date";
    public static final String USER_PREFERENCE_LIMIT_ACCESS = "user_pref_limit_access";
    public static final String USER_PREFERENCE_LOGIN_LAUNCH_ENABLED = "user_pref_login_launch_enabled";
    public static final String USER_PREFERENCE_LOGIN_LAUNCH_OBJECT_ID = "user_pref_login_launch_object_id";
    public static final String USER_PREFERENCE_LOGIN_LAUNCH_OBJECT_TYPE = "user_pref_login_launch_object_type";
    public static final String USER_PREFERENCE_LOGIN_LAUNCH_STATUS = "user_pref_login_launch_status";
    public static final String USER_PREFERENCE_OPENID_EXPIRATION = "user_pref_openid_expiration";
    public static final String USER_PREFERENCE_REQUIRES_REAUTH = "user_pref_requires_reauth";
    public static final String USER_PREFERENCE_SHORTCUT = "user_pref_shortcut";
    public static final String USER_PREFERENCE_SHORTCUT_FILENAME = "user_pref_shortcut_filename";
    public static final String USER_PREFERENCE_SHORTCUT_FILESIZE = "user_pref_shortcut_filesize";
    public static final String USER_PREFERENCE_SHORTCUT_HASH = "user_pref_shortcut_hash";
    public static final String USER_PREFERENCE_SHORTCUT_ID = "user_pref_shortcut_id";
    public static final String USER_PREFERENCE_SORT_METHOD = "user_pref_sort_method";
    public static final String USER_PREFERENCE_SYNC_PERIOD = "user_pref_sync_period";
    public static final String USER_PREFERENCE_SYNC_TOGGLE = "user_pref_sync_toggle";
    public static final String USER_PREFERENCE_THUMBNAIL_MODE = "user_pref_thumbnail_mode";
    public static final String USER_PREFERENCE_VERBOSE_MODE = "user_pref_verbose_mode";
    private static final String USER_QUESTION_ANSWER_CREATE = "CREATE TABLE user_question_answer (user_id INTEGER NOT NULL, question_id INTEGER NOT NULL, content_type TEXT NOT NULL, content_id INTEGER NOT NULL, question_answer_id INTEGER NOT NULL, question_answer_text TEXT NOT NULL, question_answer_comment_text TEXT NOT NULL, PRIMARY KEY (user_id, question_id, question_answer_id, content_type, content_id), FOREIGN KEY (question_id) REFERENCES question(question_id));";
    private static final String USER_QUESTION_ANSWER_DROP = "DROP TABLE IF EXISTS user_question_answer;";
    private static final String USER_SESSION_CREATE = "CREATE TABLE user_session (user_id INTEGER PRIMARY KEY, user_session_last_sync_time TEXT NOT NULL, user_session_last_access_time TEXT NOT NULL, user_session_sync_count INTEGER NOT NULL);";
    private static final String USER_SESSION_DROP = "DROP TABLE IF EXISTS user_session;";
    private static final String USER_SKILL_PROFILE_CREATE = "CREATE TABLE user_skill_profile (user_id INTEGER NOT NULL, skill_profile_id INTEGER NOT NULL, user_skill_profile_status INTEGER NOT NULL, user_skill_profile_bookmark INTEGER NOT NULL, user_skill_profile_favorite INTEGER NOT NULL, user_skill_profile_favorite_date VARCHAR(40) NOT NULL, user_skill_profile_recommended INTEGER NOT NULL, user_skill_profile_recommended_by_id INTEGER NOT NULL, user_skill_profile_recommended_by_name VARCHAR(40) NOT NULL, user_skill_profile_recommended_date VARCHAR(40) NOT NULL, user_skill_profile_reinforced_by_id INTEGER NOT NULL, user_skill_profile_reinforced_by VARCHAR(40) NOT NULL, user_skill_profile_reinforced_date VARCHAR(40) NOT NULL, user_skill_profile_percent_complete INTEGER NOT NULL, optional INTEGER NOT NULL, equivalent_completion INTEGER NOT NULL, due_date VARCHAR(20) NOT NULL, assigned_date VARCHAR(20) NOT NULL, term_date VARCHAR(20) NOT NULL, completed_date VARCHAR(20) NOT NULL, PRIMARY KEY (user_id, skill_profile_id), FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (skill_profile_id) REFERENCES skill_profile(skill_profile_id));";
    private static final String USER_SKILL_PROFILE_DROP = "DROP TABLE IF EXISTS user_skill_profile;";
    public static final String USER_SOCKET_LAST_UPDATE_TIME = "user_socket_last_update_time";
    public static final String USER_SOCKET_LAST_UPDATE_TIME_ACTIVITIES = "user_socket_last_update_time_activities";
    public static final String USER_SOCKET_LAST_UPDATE_TIME_COURSES = "user_socket_last_update_time_courses";
    public static final String USER_SOCKET_LAST_UPDATE_TIME_NUGGETS = "user_socket_last_update_time_nuggets";
    public static final String USER_SOCKET_LAST_UPDATE_TIME_SKILLPROFILES = "user_socket_last_update_time_skillprofiles";
    public static final String USER_SOCKET_LAST_UPDATE_TIME_TESTSETS = "user_socket_last_update_time_testsets";
    private static final String USER_TEST_CREATE = "CREATE TABLE user_test (user_id INTEGER NOT NULL, test_id INTEGER NOT NULL, content_type TEXT NOT NULL, content_id INTEGER NOT NULL, user_test_status INTEGER NOT NULL, user_test_attempts INTEGER NOT NULL, user_test_restarts INTEGER NOT NULL, user_test_restart_number INTEGER NOT NULL, user_test_last_score REAL NOT NULL, user_test_version_number INTEGER NOT NULL, PRIMARY KEY (user_id, test_id, content_type, content_id), FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (test_id) REFERENCES test(test_id));";
    private static final String USER_TEST_DROP = "DROP TABLE IF EXISTS user_test;";
    private static final String USER_TEST_RESULTS_CREATE = "CREATE TABLE user_test_results (user_id INTEGER NOT NULL, test_id INTEGER NOT NULL, object_type VARCHAR(20) NOT NULL, object_id INTEGER NOT NULL, version_no INTEGER NOT NULL, data TEXT NOT NULL, PRIMARY KEY (user_id, test_id, object_type, object_id));";
    private static final String USER_TEST_RESULTS_DROP = "DROP TABLE IF EXISTS user_test_results;";
    private static final String XAPI_CREATE = "CREATE TABLE xapi (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER NOT NULL, timestamp TEXT NOT NULL, url TEXT NOT NULL, json TEXT NOT NULL, querystring TEXT NOT NULL, type TEXT NOT NULL, method TEXT NOT NULL, header TEXT NOT NULL, uuid TEXT NOT NULL );";
    private static final String XAPI_DROP = "DROP TABLE IF EXISTS xapi;";

    /**
     * Both caches are static, so they are shared by every DB instance and outlive a closed or
     * moved database.
     */
    private static HashMap<String, ArrayList<Assignment>> skillProfileAssignmentCache = new HashMap<>();
    private static HashMap<String, String> customerPreferenceCache = new HashMap<>();

    /**
     * This is an instance of SQLiteDatabase
     */
    public SQLiteDatabase database;

    /**
     * This is an instance of SQLiteOpenHelper
     */
    private DatabaseHelper databaseHelper;
    private int transactionCount = 0;
    private ApplicationState rec;

    public DB(Context context, String server, ApplicationState rec) {
        this.rec = rec;
        try {
            if (database != null)
                database.close();
            if (databaseHelper != null)
                databaseHelper.close();

            databaseHelper = new DatabaseHelper(context, server, rec);
            // Set before getWritableDatabase so the connection opens in write-ahead logging mode.
            databaseHelper.setWriteAheadLoggingEnabled(true);
            database = databaseHelper.getWritableDatabase();
        } catch (Exception etc) {
            // Close database and helper
            try {
                database.close();
                databaseHelper.close();
            } catch (Exception e) { }

            // Try to delete the database file
            try {
                File dbFile = context.getDatabasePath("opmw-" + server);
                FileUtils.deleteFile(dbFile.getAbsolutePath());
            } catch (Exception e) { }
        }
    }

    private void clearCustomerPreferenceCache() {
        customerPreferenceCache.clear();
    }

    /**
     * Drop the cached assignments of one skill profile for one user.
     */
    private void clearSkillProfileAssignmentCache(int userId, int skillProfileId) {
        if (skillProfileAssignmentCache != null) {
            // Keys have the form "u<userId>s<skillProfileId>", for example user 12 and profile 3
            // give "u12s3". Entries are written under this same form.
            skillProfileAssignmentCache.remove("u" + userId + "s" + skillProfileId);
        } else {
            skillProfileAssignmentCache = new HashMap<>();
        }
    }

    private boolean createCustomerPreference(int customerId, String key, String value) {
        startTransaction();
        ContentValues values = new ContentValues();
        a_2.w(customerId, values, "cust_id", "cust_preference_key", key);
        values.put("cust_preference_value", value);
        try {
            // insert returns -1 instead of overwriting on a key conflict, so this reports false
            // for an existing row; saveCustomerPreference replaces instead.
            return database.insert("customer_preference", null, values) != -1L;
        } finally {
            // Runs in finally so every startTransaction above is matched, even when the insert
            // throws.
            finishTransaction();
        }
    }

    private boolean createUserPreference(int userId, String key, String value) {
        ContentValues values = new ContentValues();
        a_2.w(userId, values, "user_id", "user_preference_key", key);
        values.put("user_preference_value", value);

        // The primary key is (user_id, user_preference_key), so this returns false if the key is
        // already stored for the user. Use saveUserPreference to overwrite.
        return database.insert("user_preference", null, values) != -1L;
    }

    public static boolean databaseExists(ApplicationState state) {
        // The server is lower-cased here, so the lookup matches the lower-cased names used by
        // deleteDatabase and moveDatabase.
        return databaseExists(PrefsUtils.getServer(state).toLowerCase(), state);
    }

    public static synchronized boolean deleteDatabase(String server, ApplicationState state) {
        try {
            // An empty server name returns false at once. The name is lower-cased to match the
            // file name that databaseExists checks.
            if (server.length() >= 1) {
                String path = state.getActiveActivity().getDatabasePath("opmw-" + server.toLowerCase())
                        .getAbsolutePath();
                FileUtils.fileExists(path);
                return FileUtils.deleteFile(path);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Create an empty session row for the user if none exists yet.
     */
    private synchronized void ensureUserSession(int userId) {
        // A synchronized check and insert, so two callers on this instance cannot both create the
        // row. user_id is also the session primary key, so a second insert would fail.
        Cursor cursor = database.rawQuery("SELECT user_id FROM user_session WHERE user_id = ? LIMIT 1",
                new String[]{"" + userId});
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.moveToFirst();
            cursor.close();
        }
        if (!exists) {
            // A new session starts with empty sync and access times and a sync count of 0.
            createUserSession(userId, "", "", 0);
        }
    }

    private String getUserPreference(int userId, String key) {
        Cursor cursor = database.rawQuery("SELECT user_preference_value FROM user_preference WHERE user_id = ? AND user_preference_key = ? LIMIT 1",
                new String[]{String.valueOf(userId), key});
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        // Returns null when the user has no row for the key, which callers can tell apart from a
        // stored empty string.
        return value;
    }

    /**
     * Rename the database file of one server to that of another, closing the open database first.
     */
    public static synchronized boolean moveDatabase(String fromServer, String toServer, ApplicationState state) {
        try {
            if (fromServer.length() >= 1) {
                Converter converter = Converter.INSTANCE;
                // Slashes left after removing the protocol are deleted and the name is
                // lower-cased. A remainder of "Host.com/lms/" becomes the file "opmw-host.comlms".
                String fromName = converter.removeProtocol(fromServer).replaceAll("/", "");
                String toName = converter.removeProtocol(toServer).replaceAll("/", "");
                String fromPath = state.getActiveActivity().getDatabasePath("opmw-" + fromName.toLowerCase())
                        .getAbsolutePath();
                String toPath = state.getActiveActivity().getDatabasePath("opmw-" + toName.toLowerCase())
                        .getAbsolutePath();
                FileUtils.fileExists(fromPath);
                DB db = state.db;
                // The shared database is closed and dropped from state before the rename, so no
                // open handle points at the old file. Callers must open a new DB afterwards.
                if (db != null) {
                    db.close();
                    state.db = null;
                }
                // Returns false on an empty source server or any exception, as well as when
                // renameTo itself fails.
                return new File(fromPath).renameTo(new File(toPath));
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean saveCustomerPreference(int customerId, String key, String value) {
        startTransaction();
        ContentValues values = new ContentValues();
        a_2.w(customerId, values, "cust_id", "cust_preference_key", key);
        values.put("cust_preference_value", value);
        try {
            // The cache is keyed by preference key alone, not by customer id. It is updated before
            // the write, so it holds the value even if the replace returns -1.
            customerPreferenceCache.put(key, value);
            return database.replace("customer_preference", null, values) != -1L;
        } finally {
            finishTransaction();
        }
    }

    private boolean saveUserPreference(int userId, String key, String value) {
        ContentValues values = new ContentValues();
        a_2.w(userId, values, "user_id", "user_preference_key", key);
        values.put("user_preference_value", value);

        // replace deletes any row with the same (user_id, user_preference_key) and inserts this
        // one, so it both creates and updates.
        return database.replace("user_preference", null, values) != -1L;
    }

    /**
     * Add an assignment to a users sync list
     * @param userId - the user id
     * @param assignId - we recommend the assignment id here
     * @param assignType the assignment type
     * @return true if the user has a sync playlist and the assignment was stored in it
     */
    public boolean addAssignmentToSyncPlaylist(int userId, int assignId, String assignType) {
        // Get the active sync playlist for this user
        boolean result = false;
        // If the user has several sync playlists, only the one with the highest id is used. With
        // none, nothing is written and false is returned.
        Cursor cursor = database.rawQuery("SELECT up.user_playlist_id FROM user_playlist up WHERE up.user_id = ? AND up.user_playlist_is_sync = 1 ORDER BY up.user_playlist_id desc LIMIT 1", new String[]{(String.valueOf(userId))});

        int userPlaylistId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                userPlaylistId = cursor.getInt(0);
                result = true;
            }
            cursor.close();
        }

        if (result) {
            ContentValues values = new ContentValues();
            a_2.v(userId, values, "user_id", userPlaylistId, "user_playlist_id");
            a_2.v(assignId, values, "assign_id", 0, "sequence_id");
            values.put("assign_type", assignType);

            // The key is (user_id, user_playlist_id, assign_id, assign_type), so adding the same
            // assignment again replaces its row rather than adding a second one.
            result = database.replace("user_playlist_assignment", null, values) != -1L;
        }

        return result;
    }

    public boolean addUserEPubBookmark(int userId, int assignId, String text) {
        ContentValues values = new ContentValues();
        a_2.v(userId, values, "user_id", assignId, "assign_id");
        values.put("user_epub_bookmark", text);

        // replace swaps out any row that conflicts on the table's key. Highlights and notes below
        // use insert, which fails on a conflict instead.
        return database.replace("user_epub_bookmark", null, values) != -1L;
    }

    public boolean addUserEPubHighlight(int userId, int assignId, int pageId, String text) {
        ContentValues values = new ContentValues();
        a_2.v(userId, values, "user_id", assignId, "assign_id");
        a_2.w(pageId, values, "epub_page_id", "highlight_text", text);

        // insert adds a new row on each call and returns false if the row conflicts with an
        // existing key.
        return database.insert("user_epub_highlight", null, values) != -1L;
    }

    public boolean addUserEPubNote(int userId, int assignId, int pageId, String title, String note) {
        ContentValues values = new ContentValues();
        a_2.v(userId, values, "user_id", assignId, "assign_id");
        a_2.w(pageId, values, "epub_page_id", "note_title", title);
        values.put("note", note);

        return database.insert("user_epub_note", null, values) != -1L;
    }

    public void cleanRedundantActivities() {
        Cursor cursor = database.rawQuery("SELECT a.activity_id FROM user_activity ua, activity a WHERE ua.activity_id = a.activity_id ", new String[] {});
        StringBuilder sb = new StringBuilder("");
        if (cursor != null) {
            int i = 0;
            while (cursor.moveToNext()) {
                if (i++ > 0) sb.append(", ");
                sb.append(cursor.getInt(0));
            }
            cursor.close();
        }
        // With no user_activity rows the list is empty, and SQLite reads NOT IN () as true, so
        // every activity row is deleted. The join covers all users, so an activity stays as long
        // as any user still links to it.
        database.delete("activity", "activity_id NOT IN ("+sb.toString()+")", new String[] {});
    }

    public boolean cleanUserGameGroups(int userId, int gameId) {
        final String where = "user_id = ? and game_id = ?";
        final String[] whereArgs = new String[] {
                String.valueOf(userId),
                String.valueOf(gameId) };
        int rows = database.delete("user_game_group", where, whereArgs);
        // True only if at least one row matched. Deleting nothing is reported as false.
        return rows > 0;
    }

    public void clearUserLocations(int userId) {
        List<String> clause = new ArrayList<String>();
        String statement = "DELETE FROM location WHERE user_id = ? ";
        SQLiteStatement delete = database.compileStatement(statement);
        try {
            long i = 1;
            // Bind indexes on SQLiteStatement start at 1, and index 1 is the only placeholder.
            delete.bindLong((int) i++, userId);
            delete.execute();
        } finally {
            delete.close();
        }
    }

    public void close() {
        // The database is closed before its helper. Any use of this instance after close fails.
        database.close();
        databaseHelper.close();
    }

    public boolean createUserSession(int userId, String lastSyncTime, String lastAccessTime, int syncCount) {
        ContentValues values = new ContentValues();
        a_2.w(userId, values, "user_id", "user_session_last_sync_time", lastSyncTime);
        a_2.x(values, "user_session_last_access_time", lastAccessTime, syncCount, "user_session_sync_count");

        return database.insert("user_session", null, values) != -1L;
    }

    public void deleteActivities(int userID, String activitiesToDeleteCSV) {
        List<String> args = new ArrayList<String>();
        args.add(androidx.activity.a_2.e(userID, ""));
        StringBuilder placeholders = new StringBuilder();
        if (activitiesToDeleteCSV != null) {
            for (String id : activitiesToDeleteCSV.split(",")) {
                String trimmed = id.trim();
                // Blank entries, such as from "3,,5" or a trailing comma, are skipped so they
                // never become a placeholder or an argument.
                if (trimmed.isEmpty()) continue;
                if (placeholders.length() > 0) placeholders.append(", ");
                placeholders.append("?");
                // Each id is passed as a bound argument rather than spliced into the SQL, and the
                // placeholders stay in step with args one for one.
                args.add(trimmed);
            }
        }
        // The first bound value fills the user_id placeholder, so the user id must sit at the
        // front of args before the ids. An empty or null CSV gives IN (), which matches nothing,
        // so no user_activity row is removed, but the cleanup below still runs.
        final String where = "user_id = ? AND activity_id IN (" + placeholders.toString() + ")";
        final String[] whereArgs = args.toArray(new String[0]);
        database.delete("user_activity", where, whereArgs);
        cleanRedundantActivities();
    }

    public void deleteAllExistingPlaylists(int userId) {
        final String where = "user_id = ?";
        final String[] whereArgs = new String[] {
                String.valueOf(userId) };
        // Only user_playlist rows are removed here. Their user_playlist_assignment rows are left
        // in place.
        database.delete("user_playlist", where, whereArgs);
    }
}
