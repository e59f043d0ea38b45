package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import com.android.vending.licensing.ValidationException;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.EpubNote;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.constants.Shortcut;
import com.garsavo.opmw.constants.UpdateType;
import com.garsavo.opmw.constants.XAPI;
import com.garsavo.opmw.containers.AccessHours;
import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Announcement;
import com.garsavo.opmw.containers.Answer;
import com.garsavo.opmw.containers.AssessmentSet;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Branding;
import com.garsavo.opmw.containers.Cellcast;
import com.garsavo.opmw.containers.Course;
import com.garsavo.opmw.containers.CustomFieldsAndParams;
import com.garsavo.opmw.containers.Equivalency;
import com.garsavo.opmw.containers.Game;
import com.garsavo.opmw.containers.GameAssignment;
import com.garsavo.opmw.containers.GameBadge;
import com.garsavo.opmw.containers.GameGroup;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.Hierarchy;
import com.garsavo.opmw.containers.Language;
import com.garsavo.opmw.containers.Languages;
import com.garsavo.opmw.containers.MediaCategory;
import com.garsavo.opmw.containers.MyStatus.MyStatus;
import com.garsavo.opmw.containers.MyStatus.MyStatusItem;
import com.garsavo.opmw.containers.MyStatus.MyStatusTest;
import com.garsavo.opmw.containers.Notification;
import com.garsavo.opmw.containers.Nugget;
import com.garsavo.opmw.containers.OPLocation;
import com.garsavo.opmw.containers.ObjectBadge;
import com.garsavo.opmw.containers.Pair;
import com.garsavo.opmw.containers.Playlist;
import com.garsavo.opmw.containers.Prerequisite;
import com.garsavo.opmw.containers.Question;
import com.garsavo.opmw.containers.RecordedMediaItem;
import com.garsavo.opmw.containers.ScormCourse;
import com.garsavo.opmw.containers.ScormSco;
import com.garsavo.opmw.containers.Shortcuts;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.containers.StreamEntry;
import com.garsavo.opmw.containers.Test;
import com.garsavo.opmw.containers.TestInfo;
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.UserUpdate;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.security.Hash;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.PrefsUtils;
import com.google.android.datatransport.runtime.SharedHelpers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Each table has a CREATE string and a DROP string. Every DROP uses IF EXISTS, so running it
 * against a database that never had the table does nothing instead of failing.
 */
public class DB {

    /**
     * Fixed at false, so any branch that tests it never runs.
     */
    private static final boolean DBG = false;

    // Development debug prefix, used to tell test data from live data in the DB
    private static final String DEVELOPMENT_DEBUG_PREFIX = "";

    // The database name and version.
    private static final String DB_NAME_PREFIX = "opmw";
    private static final int DB_VERSION = 130;

    // "Last update time" for activity stream.
    public static final String ACTIVITYSTREAM_LAST_UPDATE_TIME = "activitystream_last_update_time";

    // ACTIVITY
    private static final String ACTIVITY_CREATE =
            "CREATE TABLE activity (" +
            "activity_id INTEGER NOT NULL PRIMARY KEY, " +
            "activity_name TEXT NOT NULL, " +
            "activity_description TEXT NOT NULL, " +
            "activity_closure TEXT NOT NULL, " +
            "activity_date_due TEXT NOT NULL, " +
            "activity_duration INTEGER NOT NULL, " +
            "activity_type TEXT NOT NULL, " +
            "activity_upload_file_requirement TEXT NOT NULL, " +
            "activity_game_score INTEGER NOT NULL, " +
            "activity_image_size INTEGER NOT NULL, " +
            "activity_image TEXT NOT NULL, " +
            "activity_metatags TEXT NOT NULL, " +
            "activity_language TEXT NOT NULL, " +
            "equivalent_completion INTEGER NOT NULL, " +
            "whiteboard_id INTEGER NOT NULL, " +
            "activity_action TEXT NOT NULL " +
            ");";

    /**
     * activity_id is INTEGER PRIMARY KEY, which in SQLite makes it the rowid. Inserting an id that
     * is already present causes a conflict, not a second row.
     */
    private static final String ACTIVITY_DROP    = "DROP TABLE IF EXISTS activity;";

    // ACTIVITY STREAM
    private static final String ACTIVITY_STREAM_CREATE =
            "CREATE TABLE activity_stream (" +
            "stream_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "entry_id INTEGER NOT NULL, " +
            "user_id INTEGER NOT NULL, " +
            "entry_user_id INTEGER NOT NULL, " +
            "entry_user_name TEXT NOT NULL, " +
            "entry_timestamp INTEGER NOT NULL, " +
            "entry_action TEXT NOT NULL, " +
            "entry_event TEXT NOT NULL, " +
            "entry_game TEXT NOT NULL, " +
            "entry_gap INTEGER NOT NULL, " +
            "FOREIGN KEY (user_id) REFERENCES user(user_id)" +
            ");";

    /**
     * stream_id is AUTOINCREMENT, so SQLite never reuses an id, even after rows are deleted.
     * entry_id has no unique constraint, so the same entry can be stored more than once. SQLite
     * checks the user foreign key only when foreign key enforcement is turned on for the
     * connection.
     */
    private static final String ACTIVITY_STREAM_DROP = "DROP TABLE IF EXISTS activity_stream;";

    // ANNOUNCEMENT
    private static final String ANNOUNCEMENT_CREATE =
            "CREATE TABLE announcement (" +
            "announce_id INTEGER PRIMARY KEY, " +
            "announce_start_date VARCHAR(20) NOT NULL, " +
            "announce_end_date VARCHAR(20) NOT NULL, " +
            "announce_name VARCHAR(100) NOT NULL, " +
            "announce_text TEXT NOT NULL, " +
            "announce_author VARCHAR(50) NOT NULL, " +
            "announce_urgent INTEGER NOT NULL" +
            ");";

    /**
     * announce_id is INTEGER PRIMARY KEY without NOT NULL. Inserting NULL there makes SQLite
     * assign the next rowid. SQLite does not enforce VARCHAR lengths in this class, so a 30
     * character date still fits a VARCHAR(20) column.
     */
    private static final String ANNOUNCEMENT_DROP    = "DROP TABLE IF EXISTS announcement;";

    // ASSIGNMENT
    private static final String ASSIGNMENT_CREATE =
            "CREATE TABLE assignment (" +
            "assign_id INTEGER NOT NULL, " +
            "assign_type VARCHAR(20) NOT NULL, " +
            "assign_name VARCHAR(100) NOT NULL, " +
            "assign_desc TEXT NOT NULL, " +
            "assign_duration INTEGER NOT NULL, " +
            "assign_duration_secs INTEGER NOT NULL, " +
            "assign_file_size INTEGER NOT NULL, " +
            "assign_image TEXT NOT NULL, " +
            "assign_image_size INTEGER NOT NULL, " +
            "assign_hash TEXT NOT NULL, " +
            "assign_calculated_hash TEXT NOT NULL, " +
            "assign_badness INTEGER NOT NULL, " +
            "assign_game_score_type TEXT NOT NULL, " +
            "assign_game_score INTEGER NOT NULL, " +
            "assign_metatags TEXT NOT NULL, " +
            "assign_display_tags TEXT NOT NULL, " +
            "assign_allow_rating INTEGER NOT NULL, " +
            "assign_rating REAL NOT NULL, " +
            "assign_linked_forum INTEGER NOT NULL, " +
            "assign_attest_id INTEGER NOT NULL, " +
            "assign_attest_msg TEXT, " +
            "wifi_only INTEGER NOT NULL, " +
            "assign_due_date TEXT, " +
            "course_type TEXT, " +
            "xapi_launch_url TEXT NOT NULL, " +
            "language TEXT NOT NULL, " +
            "required_time INTEGER NOT NULL, " +
            "foreign_source VARCHAR(255) NOT NULL, " +
            "equivalent_completion INTEGER NOT NULL, " +
            "likes INTEGER NOT NULL, " +
            "mobile_browser VARCHAR(20) NOT NULL, " +
            "template_id INTEGER NOT NULL, " +
            "ext_survey TEXT NOT NULL, " +
            "PRIMARY KEY (assign_id, assign_type)" +
            ");";

    /**
     * The key is (assign_id, assign_type), so the same id may appear once for each type. Only
     * assign_attest_msg, assign_due_date and course_type accept NULL. No column has a default, so
     * every insert must supply all the other columns.
     */
    private static final String ASSIGNMENT_DROP    = "DROP TABLE IF EXISTS assignment;";

    // ASSIGNMENT_EQUIVALENCIES
    private static final String ASSIGNMENT_EQUIVALENCIES_CREATE =
            "CREATE TABLE assignment_equivalencies (" +
            "assign_id INTEGER NOT NULL, " +
            "assign_type VARCHAR(20) NOT NULL, " +
            "equivalent_id INTEGER NOT NULL, " +
            "equivalent_type VARCHAR(20) NOT NULL, " +
            "user_id INTEGER NOT NULL, " +
            "name TEXT NOT NULL, " +
            "completed_date VARCHAR(40) NOT NULL, " +
            "status INTEGER NOT NULL, " +
            "assigned INTEGER NOT NULL, " +
            "PRIMARY KEY (assign_type, assign_id, equivalent_id, equivalent_type, user_id)" +
            ");";

    /**
     * The five column key stores one row per assignment, equivalent and user. Adding the same
     * pairing again for the same user causes a primary key conflict.
     */
    private static final String ASSIGNMENT_EQUIVALENCIES_DROP = "DROP TABLE IF EXISTS assignment_equivalencies;";

    // ASSIGNMENT_NUGGET
    private static final String ASSIGNMENT_NUGGET_CREATE =
            "CREATE TABLE assignment_nugget (" +
            "assign_id INTEGER PRIMARY KEY, " +
            "assign_nugget_type VARCHAR(20) NOT NULL, " +
            "assign_nugget_filename VARCHAR(50) NOT NULL, " +
            "alt_filesize INTEGER NOT NULL, " +
            "alt_filename TEXT NOT NULL, " +
            "alt_locker_id INTEGER NOT NULL, " +
            "alt_hash TEXT NOT NULL, " +
            "alt_calculated_hash TEXT, " +
            "mime_type VARCHAR(50), " +
            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id)" +
            ");";

    /**
     * assign_id alone is the key, so each assign_id has at most one nugget row, whatever its
     * assign_type. Only alt_calculated_hash and mime_type may be NULL.
     */
    private static final String ASSIGNMENT_NUGGET_DROP     = "DROP TABLE IF EXISTS assignment_nugget;";

    // ASSIGNMENT_PREREQUISITES
    private static final String ASSIGNMENT_PREREQUISITES_CREATE =
            "CREATE TABLE assignment_prerequisites (" +
            "assign_id INTEGER NOT NULL, " +
            "assign_type VARCHAR(20) NOT NULL, " +
            "prereq_id INTEGER NOT NULL, " +
            "prereq_type VARCHAR(20) NOT NULL, " +
            "prereq_name VARCHAR(100) NOT NULL, " +
            "prereq_approved INTEGER NOT NULL, " +
            "PRIMARY KEY (assign_id, assign_type, prereq_id, prereq_type)" +
            ");";

    /**
     * A prerequisite is listed at most once per assignment and type, because all four id and type
     * columns form the key.
     */
    private static final String ASSIGNMENT_PREREQUISITES_DROP = "DROP TABLE IF EXISTS assignment_prerequisites;";

    // ASSIGNMENT_SCORM_COURSE
    private static final String ASSIGNMENT_SCORM_COURSE_CREATE =
            "CREATE TABLE assignment_scorm_course (" +
            "assign_id INTEGER PRIMARY KEY, " +
            "assign_scorm_course_version VARCHAR(20) NOT NULL, " +
            "assign_scorm_course_user_name VARCHAR(50) NOT NULL, " +
            "assign_scorm_course_cust_id VARCHAR(10) NOT NULL, " +
            "assign_scorm_course_user_id VARCHAR(10) NOT NULL, " +
            "assign_scorm_course_scorm_id VARCHAR(10) NOT NULL, " +
            "assign_scorm_finish_close INTEGER NOT NULL, " +
            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id)" +
            ");";

    /**
     * There is one SCORM course row per assign_id. The id columns are declared as VARCHAR text,
     * not integers.
     */
    private static final String ASSIGNMENT_SCORM_COURSE_DROP = "DROP TABLE IF EXISTS assignment_scorm_course;";

    // ASSIGNMENT_SCORM_COURSE_SCO
    private static final String ASSIGNMENT_SCORM_COURSE_SCO_CREATE =
            "CREATE TABLE assignment_scorm_course_sco (" +
            "assign_id INTEGER NOT NULL, " +
            "user_id INTEGER NOT NULL, " +
            "sco_id VARCHAR(10) NOT NULL, " +
            "PRIMARY KEY (assign_id, user_id, sco_id), " +
            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), " +
            "FOREIGN KEY (sco_id) REFERENCES sco(sco_id)" +
            ");";

    /**
     * One row per assignment, user and SCO. The same SCO can therefore be linked for many users of
     * one assignment.
     */
    private static final String ASSIGNMENT_SCORM_COURSE_SCO_DROP = "DROP TABLE IF EXISTS assignment_scorm_course_sco;";

    // ASSIGNMENT_SHARED_CATALOG
    private static final String ASSIGNMENT_SHARED_CATALOG_CREATE =
            "CREATE TABLE assignment_shared_catalog (" +
            "assign_id INTEGER NOT NULL, " +
            "shared_catalog_id INTEGER NOT NULL, " +
            "PRIMARY KEY (assign_id, shared_catalog_id)" +
            ");";

    /**
     * A many-to-many link in which each assignment and catalog pair can be stored once.
     */
    private static final String ASSIGNMENT_SHARED_CATALOG_DROP = "DROP TABLE IF EXISTS assignment_shared_catalog;";

    // ASSIGNMENT_TEST
    private static final String ASSIGNMENT_TEST_CREATE =
            "CREATE TABLE assignment_test (" +
            "assign_id INTEGER NOT NULL, " +
            "assign_type VARCHAR(20) NOT NULL, " +
            "test_id INTEGER NOT NULL, " +
            "sequence_id INTEGER NOT NULL, " +
            "PRIMARY KEY (assign_id, assign_type, test_id), " +
            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), " +
            "FOREIGN KEY (assign_type) REFERENCES assignment(assign_type), " +
            "FOREIGN KEY (test_id) REFERENCES test(test_id)" +
            ");";

    /**
     * sequence_id is not part of the key. A given test can therefore appear only once for each
     * assignment and type, whatever its sequence.
     */
    private static final String ASSIGNMENT_TEST_DROP       = "DROP TABLE IF EXISTS assignment_test;";

    // CUSTOMER_BRANDING
    private static final String CUSTOMER_BRANDING_CREATE =
            "CREATE TABLE customer_branding (" +
            "cust_id INTEGER PRIMARY KEY, " +
            "cust_branding_id INTEGER NOT NULL, " +
            "cust_branding_filesize INTEGER NOT NULL, " +
            "cust_branding_filename VARCHAR(100) NOT NULL, " +
            "FOREIGN KEY (cust_id) REFERENCES user(cust_id)" +
            ");";

    /**
     * There is at most one branding row per cust_id.
     */
    private static final String CUSTOMER_BRANDING_DROP     = "DROP TABLE IF EXISTS customer_branding;";

    // CUSTOMER_CELLCAST
    private static final String CUSTOMER_CELLCAST_CREATE =
            "CREATE TABLE customer_cellcast (" +
            "cust_id INTEGER PRIMARY KEY, " +
            "cust_cellcast_primary_number INTEGER NOT NULL, " +
            "cust_cellcast_opri_number INTEGER NOT NULL, " +
            "cust_cellcast_mobile_number INTEGER NOT NULL, " +
            "FOREIGN KEY (cust_id) REFERENCES user(cust_id)" +
            ");";

    /**
     * There is at most one cellcast row per cust_id. The three number columns are INTEGER.
     */
    private static final String CUSTOMER_CELLCAST_DROP     = "DROP TABLE IF EXISTS customer_cellcast;";

    // CUSTOMER_LANGUAGE
    private static final String CUSTOMER_LANGUAGE_CREATE =
            "CREATE TABLE customer_language (" +
            "cust_id INTEGER NOT NULL, " +
            "cust_language_id INTEGER NOT NULL, " +
            "cust_language_code VARCHAR(5) NOT NULL, " +
            "cust_language_name VARCHAR(30) NOT NULL, " +
            "cust_language_version INTEGER NOT NULL, " +
            "cust_language_is_default INTEGER NOT NULL, " +
            "PRIMARY KEY (cust_id, cust_language_id), " +
            "FOREIGN KEY (cust_id) REFERENCES user(cust_id)" +
            ");";

    /**
     * A customer can have several languages, keyed by cust_language_id. Nothing in the schema
     * limits how many rows have cust_language_is_default set.
     */
    private static final String CUSTOMER_LANGUAGE_DROP     = "DROP TABLE IF EXISTS customer_language;";

    // CUSTOMER_PREFERENCE
    private static final String CUSTOMER_PREFERENCE_CREATE =
        "CREATE TABLE customer_preference (" +
            "cust_id INTEGER NOT NULL, " +
            "cust_preference_key VARCHAR(50) NOT NULL, " +
            "cust_preference_value TEXT NOT NULL, " +
            "PRIMARY KEY (cust_id, cust_preference_key)" +
        "); ";

    /**
     * Holds one value per key for each customer, because the primary key is (cust_id,
     * cust_preference_key). The value column is TEXT, so numbers and flags written here come back
     * as strings. The longest key below has 38 characters, which fits the VARCHAR(50) column.
     */
    private static final String CUSTOMER_PREFERENCE_DROP   = "DROP TABLE IF EXISTS customer_preference;";
    /**
     * These key strings are written into customer_preference rows. Renaming a constant is
     * harmless, but editing a string leaves values already saved under the old key out of reach of
     * the new one.
     */
    public static final String CUSTOMER_PREFERENCE_CURRENT_SHARED_CONENT_CATALOG_ID = "cust_pref_current_shared_content_catalog_id";
    public static final String CUSTOMER_PREFERENCE_CURRENT_GROUP_ID = "cust_pref_current_group_id";
    public static final String CUSTOMER_PREFERENCE_APP_URL = "cust_pref_widget_url";
    public static final String CUSTOMER_PREFERENCE_APP_VERSION = "cust_pref_widget_version";
    public static final String CUSTOMER_PREFERENCE_BACKGROUND = "cust_pref_background";
    public static final String CUSTOMER_PREFERENCE_BACKGROUND_SYNC = "cust_pref_background_sync";
    public static final String CUSTOMER_PREFERENCE_CHANGE_PASSWORD = "cust_pref_change_password";
    public static final String CUSTOMER_PREFERENCE_COMMUNICATION_METHOD = "cust_pref_communication_method";
    public static final String CUSTOMER_PREFERENCE_FAVORITES = "cust_pref_favorites";
    public static final String CUSTOMER_PREFERENCE_GATEWAY_URL = "cust_pref_gateway_url";
    public static final String CUSTOMER_PREFERENCE_GATEWAY_VERSION = "cust_pref_gateway_version";
    public static final String CUSTOMER_PREFERENCE_MENU_ASSIGNMENTS = "cust_pref_menu_assignments";
    public static final String CUSTOMER_PREFERENCE_MENU_MESSAGES = "cust_pref_menu_messages";
    public static final String CUSTOMER_PREFERENCE_MENU_MYNETWORKS = "cust_pref_menu_mynetworks";
    public static final String CUSTOMER_PREFERENCE_MENU_STATUS = "cust_pref_menu_status";
    public static final String CUSTOMER_PREFERENCE_MOBILE_COMMENTS = "cust_pref_mobile_comments";
    public static final String CUSTOMER_PREFERENCE_MOBILE_COMPLETION = "cust_pref_mobile_completion";
    public static final String CUSTOMER_PREFERENCE_MOBILE_CONTENT_TIMEOUT = "cust_pref_mobile_content_timeout";
    public static final String CUSTOMER_PREFERENCE_MOBILE_SYNC = "cust_pref_mobile_sync";
    public static final String CUSTOMER_PREFERENCE_MTN_REQUIRED = "cust_pref_mtn_required";
    public static final String CUSTOMER_PREFERENCE_MYMEDIA_IMAGE = "cust_pref_mymedia_image";
    public static final String CUSTOMER_PREFERENCE_MYMEDIA_AUDIO = "cust_pref_mymedia_audio";
    public static final String CUSTOMER_PREFERENCE_MYMEDIA_VIDEO = "cust_pref_mymedia_video";
    public static final String CUSTOMER_PREFERENCE_OPUI_FILESIZE = "cust_pref_opui_file_size";
    public static final String CUSTOMER_PREFERENCE_OPUI_FILESIZE_DOWNLOADED = "cust_pref_opui_file_size_downloaded";
    public static final String CUSTOMER_PREFERENCE_OPUI_VER = "cust_pref_opui_ver";
    public static final String CUSTOMER_PREFERENCE_OPUI_ID = "cust_pref_opui_id";
    public static final String CUSTOMER_PREFERENCE_OPUI_VER_DOWNLOADED = "cust_pref_opui_ver_downloaded";
    public static final String CUSTOMER_PREFERENCE_OUTSIDE_CONTENT = "cust_pref_outside_content";
    public static final String CUSTOMER_PREFERENCE_PROMPT_PASSWORD = "cust_pref_prompt_password";
    public static final String CUSTOMER_PREFERENCE_PASSWORD_COMPLEX = "cust_pref_password_complex";
    public static final String CUSTOMER_PREFERENCE_PASSWORD_LENGTH = "cust_pref_password_length";
    public static final String CUSTOMER_PREFERENCE_PASSWORD_EXPIRES = "cust_pref_password_expires";
    public static final String CUSTOMER_PREFERENCE_PASSWORD_STRONG = "cust_pref_password_strong";
    public static final String CUSTOMER_PREFERENCE_SHOW_NOTES = "cust_pref_show_notes";
    public static final String CUSTOMER_PREFERENCE_SHOW_NOTIFICATIONS = "cust_pref_show_notifications";
    public static final String CUSTOMER_PREFERENCE_SELF_REGISTER = "cust_pref_self_register";
    public static final String CUSTOMER_PREFERENCE_SEARCH_SCOPE = "cust_pref_search_scope";
    public static final String CUSTOMER_PREFERENCE_SSO_URL = "cust_pref_sso_url";
    public static final String CUSTOMER_PREFERENCE_TOKEN_RENEWAL_HOUR = "cust_pref_token_renewal_hour";
    public static final String CUSTOMER_PREFERENCE_UPDATE_REQUIRED = "cust_pref_update_required";
    public static final String CUSTOMER_PREFERENCE_USE_SSO = "cust_pref_use_sso";
    public static final String CUSTOMER_PREFERENCE_USE_TOKENS = "cust_pref_use_tokens";
    public static final String CUSTOMER_PREFERENCE_MENU_SEARCH = "cust_pref_menu_search";
    public static final String CUSTOMER_PREFERENCE_ESN_REQUIRED = "cust_pref_esn_required";
    public static final String CUSTOMER_PREFERENCE_REAL_GATEWAY_VERSION = "cust_pref_real_gateway_version";
    public static final String CUSTOMER_PREFERENCE_SUPPORT_URL = "cust_pref_support_url";
    public static final String CUSTOMER_PREFERENCE_ENCRYPT_DATA = "cust_pref_encrypt_data";
    public static final String CUSTOMER_PREFERENCE_HAS_HIERARCHY = "cust_pref_has_hierarchy";
    public static final String CUSTOMER_PREFERENCE_SHARED_DEVICE_REAUTH = "cust_pref_shared_device_reauth";
    public static final String CUSTOMER_PREFERENCE_RATING = "cust_pref_rating";
    public static final String CUSTOMER_PREFERENCE_LOGIN_FAILURE_ACTION = "cust_pref_login_failure_action";
    public static final String CUSTOMER_PREFERENCE_LOGIN_ATTEMPTS = "cust_pref_login_attempts";
    public static final String CUSTOMER_PREFERENCE_MENU_CUSTOMLINK = "cust_pref_menu_customlink";
    public static final String CUSTOMER_PREFERENCE_MENU_CUSTOMLINK_URL = "cust_pref_menu_customlink_url";
    public static final String CUSTOMER_PREFERENCE_MOBILE_SHARED_SSO_URL = "cust_pref_mobile_shared_sso_url";
    public static final String CUSTOMER_PREFERENCE_SSO_NAME = "cust_pref_sso_name";
    public static final String CUSTOMER_PREFERENCE_SCORM_API_VERSION = "cust_pref_scorm_api_version";
    public static final String CUSTOMER_PREFERENCE_SCORM_API_VERSION_DOWNLOADED = "cust_pref_scorm_api_version_downloaded";
    public static final String CUSTOMER_PREFERENCE_XAPI_ENDPOINT = "cust_pref_xapi_endpoint";
    public static final String CUSTOMER_PREFERENCE_MENU_GAMIFICATION = "cust_pref_menu_gamification";
    public static final String CUSTOMER_PREFERENCE_ENABLED_GAMIFICATION = "cust_pref_enabled_gamification";
    public static final String CUSTOMER_PREFERENCE_SSO_SHOULD_DISPLAY_NAME = "cust_pref_sso_should_display_name";
    public static final String CUSTOMER_PREFERENCE_INACTIVE_WIPE = "cust_pref_inactive_wipe";
    public static final String CUSTOMER_PREFERENCE_MENU_MYMEDIA = "cust_pref_menu_mymedia";
    public static final String CUSTOMER_PREFERENCE_HONOR_SYSTEM_COMPLETIONS = "cust_pref_honor_system_completions";
    public static final String CUSTOMER_PREFERENCE_IDLE_TIMEOUT = "cust_pref_idle_timeout";
    public static final String CUSTOMER_PREFERENCE_USE_OPENID = "cust_pref_use_openid";
    public static final String CUSTOMER_PREFERENCE_SESSION_DURATION = "cust_pref_session_duration";
    public static final String CUSTOMER_PREFERENCE_HIERARCHY_VER = "cust_pref_hierarchy_ver";
    public static final String CUSTOMER_PREFERENCE_HIERARCHY_VER_DOWNLOADED = "cust_pref_hierarchy_ver_downloaded";
    public static final String CUSTOMER_PREFERENCE_SYNC_DELAY = "cust_pref_sync_delay";
    public static final String CUSTOMER_PREFERENCE_PRODUCTION_URL = "cust_pref_production_url";
    public static final String CUSTOMER_PREFERENCE_STAGING_URL = "cust_pref_staging_url";
    public static final String CUSTOMER_PREFERENCE_GDPR_ENABLED = "cust_pref_gdpr_enabled";
    public static final String CUSTOMER_PREFERENCE_GDPR_ACCEPTED_DATE = "cust_pref_gdpr_accepted_date";
    public static final String CUSTOMER_PREFERENCE_GDPR_ACCEPTED = "cust_pref_gdpr_accepted";
    public static final String CUSTOMER_PREFERENCE_GDPR_EXIT_OPTION = "cust_pref_gdpr_exit_option";
    public static final String CUSTOMER_PREFERENCE_SYNC_METHOD = "cust_pref_sync_method";

    // GAME_ASSIGNMENT
    private static final String GAME_ASSIGNMENT_CREATE =
            "CREATE TABLE game_assignment (" +
            "game_id INTEGER NOT NULL, " +
            "assign_id INTEGER NOT NULL, " +
            "assign_type VARCHAR(20) NOT NULL, " +
            "assign_file_type VARCHAR(20) NOT NULL, " +
            "assign_title TEXT NOT NULL, " +
            "assign_description TEXT NOT NULL, " +
            "assign_points INTEGER NOT NULL, " +
            "assign_image TEXT, " +
            "assign_image_size INTEGER NOT NULL, " +
            "assign_metatags TEXT NOT NULL, " +
            "sequence_id INTEGER NOT NULL, " +
            "PRIMARY KEY (game_id, assign_id, assign_type), " +
            "FOREIGN KEY (game_id) REFERENCES game(game_id)" +
            ");";

    /**
     * The key is (game_id, assign_id, assign_type), so an assignment appears once per game.
     * assign_image may be NULL here, while assign_image in the assignment table is NOT NULL.
     */
    private static final String GAME_ASSIGNMENT_DROP       = "DROP TABLE IF EXISTS game_assignment;";
    // GAME_BADGE
    private static final String GAME_BADGE_CREATE =
            "CREATE TABLE game_badge (" +
            "badge_id INTEGER NOT NULL, " +
            "user_id INTEGER NOT NULL, " +
            "game_id INTEGER NOT NULL, " +
            "badge_title TEXT NOT NULL, " +
            "badge_description TEXT NOT NULL, " +
            "badge_file TEXT NOT NULL, " +
            "badge_image_size INTEGER NOT NULL, " +
            "badge_type INTEGER NOT NULL, " +
            "date TEXT NOT NULL, " +
            "PRIMARY KEY (badge_id, user_id, game_id), " +
            "FOREIGN KEY (game_id) REFERENCES game(game_id)" +
            ");";

    /**
     * The key is (badge_id, user_id, game_id), so a badge is recorded once per user within each
     * game. date is stored as TEXT.
     */
    private static final String GAME_BADGE_DROP          = "DROP TABLE IF EXISTS game_badge;";

    /*
     * Table definitions and drop statements for the local SQLite schema, plus key names for stored
     * timestamps and markers. The AUTOINCREMENT keyword and the type names follow SQLite rules, so
     * column lengths and types behave as SQLite treats them, not as declared.
     */
	/**
	 * Key names for stored values, not table columns. Changing a string stops earlier stored
	 * values from being found under the new name.
	 */
	public static final String LEADERBOARD_LAST_UPDATE_TIME = "leaderboard_last_update_time";

	public static final String USER_LAST_LOGIN_TIME = "user_last_login_time";

	public static final String USER_LAST_DIRTY_FLAG_TIME = "user_last_dirty_flag_time";

	public static final String USER_MY_STATUS_LAST_UPDATE_TIME = "user_my_status_last_update_time";

	public static final String USER_LAST_ACKNOWLEDGED_FORUM_MESSAGE = "user_last_acknowledged_forum_message";

	private static final String LOG_TAG = "DB";

	/**
	 * test_id is part of the key, so one user can have a separate row for each test under the same
	 * assignment.
	 */
	private static final String MY_STATUS_ASSIGNMENT_TEST_CREATE =
			"CREATE TABLE my_status_assignment_test ("
					+ "assign_id INTEGER NOT NULL, "
					+ "assign_type VARCHAR(20) NOT NULL, "
					+ "user_id INTEGER NOT NULL, "
					+ "test_id INTEGER NOT NULL, "
					+ "test_name TEXT NOT NULL, "
					+ "user_test_status INTEGER NOT NULL, "
					+ "user_test_attempt INTEGER NOT NULL, "
					+ "user_test_last_score REAL NOT NULL, "
					+ "user_test_review INTEGER NOT NULL, "
					+ "PRIMARY KEY (assign_id, assign_type, user_id, test_id));";

	/**
	 * IF EXISTS makes the drop a no-op when the table is absent, so the drop statements can run
	 * against an empty database without failing.
	 */
	private static final String MY_STATUS_ASSIGNMENT_TEST_DROP =
			"DROP TABLE IF EXISTS my_status_assignment_test;";

	/**
	 * One status row per user for each assignment id and type pair. The same assign_id with a
	 * different assign_type is a separate row.
	 */
	private static final String MY_STATUS_ASSIGNMENT_CREATE =
			"CREATE TABLE my_status_assignment ("
					+ "assign_id INTEGER NOT NULL, "
					+ "user_id INTEGER NOT NULL, "
					+ "assign_type VARCHAR(20) NOT NULL, "
					+ "assign_name TEXT NOT NULL, "
					+ "user_assign_status INTEGER NOT NULL, "
					+ "PRIMARY KEY (assign_id, assign_type, user_id));";

	private static final String MY_STATUS_ASSIGNMENT_DROP =
			"DROP TABLE IF EXISTS my_status_assignment;";

	/**
	 * The key lets one assignment appear once per skill profile. sequence_id carries the order
	 * within the profile and is not part of the key, so two rows may share a sequence value.
	 */
	private static final String SKILL_PROFILE_ASSIGNMENT_CREATE =
			"CREATE TABLE skill_profile_assignment ("
					+ "skill_profile_id INTEGER NOT NULL, "
					+ "assign_id INTEGER NOT NULL, "
					+ "assign_type VARCHAR(20) NOT NULL, "
					+ "mobile INTEGER NOT NULL, "
					+ "name TEXT NOT NULL, "
					+ "description TEXT NOT NULL, "
					+ "sequence_id INTEGER NOT NULL, "
					+ "status INTEGER NOT NULL, "
					+ "equivalent_completion INTEGER NOT NULL, "
					+ "PRIMARY KEY (skill_profile_id, assign_id, assign_type), "
					+ "FOREIGN KEY (skill_profile_id) REFERENCES skill_profile(skill_profile_id), "
					+ "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), "
					+ "FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));";

	private static final String SKILL_PROFILE_ASSIGNMENT_DROP =
			"DROP TABLE IF EXISTS skill_profile_assignment;";

	/**
	 * skill_profile_image and the tag and language columns may be NULL. skill_profile_image_size
	 * may not, so a row without an image still needs a size value.
	 */
	private static final String SKILL_PROFILE_CREATE = "CREATE TABLE skill_profile ("
			+ "skill_profile_id " + "INTEGER PRIMARY KEY, "
			+ "skill_profile_name VARCHAR(100) NOT NULL, "
			+ "skill_profile_type VARCHAR(100) NOT NULL, "
			+ "skill_profile_description TEXT NOT NULL, "
			+ "skill_profile_in_order INTEGER NOT NULL, "
			+ "skill_profile_show_prompts INTEGER NOT NULL, "
			+ "skill_profile_skills_required " + "INTEGER NOT NULL, "
			+ "skill_profile_image TEXT, "
			+ "skill_profile_image_size INTEGER NOT NULL, "
			+ "skill_profile_game_score_type TEXT NOT NULL, "
			+ "skill_profile_game_score INTEGER NOT NULL, "
			+ "skill_profile_metatags TEXT, "
			+ "skill_profile_display_tags TEXT, "
			+ "skill_profile_language TEXT, "
			+ "skill_profile_has_progress_board " + "INTEGER NOT NULL);";


	private static final String SKILL_PROFILE_DROP =
			"DROP TABLE IF EXISTS skill_profile;";

	/**
	 * A column declared INTEGER PRIMARY KEY is the SQLite rowid. Inserting NULL for question_id
	 * assigns the next free id; inserting an explicit id keeps that id.
	 */
	private static final String QUESTION_CREATE = "CREATE TABLE question ("
			+ "question_id INTEGER PRIMARY KEY, "
			+ "question_sequence INTEGER NOT NULL, "
			+ "question_type INTEGER NOT NULL, "
			+ "question_text TEXT NOT NULL,"
			+ "question_asset_id INTEGER NOT NULL, "
			+ "question_remediation_correct TEXT NOT NULL, "
			+ "question_remediation_wrong TEXT NOT NULL, "
			+ "question_comment_tag TEXT NOT NULL);";

	private static final String QUESTION_DROP = "DROP TABLE IF EXISTS question;";

	/**
	 * Answer ids only need to be unique within their question, since the key is the pair.
	 */
	private static final String QUESTION_ANSWER_CREATE =
			"CREATE TABLE question_answer ("
					+ "question_id INTEGER NOT NULL, "
					+ "question_answer_id INTEGER NOT NULL, "
					+ "question_answer_sequence INTEGER NOT NULL, "
					+ "question_answer_text TEXT NOT NULL, "
					+ "question_answer_correct INTEGER NOT NULL, "
					+ "PRIMARY KEY (question_id, question_answer_id), "
					+ "FOREIGN KEY (question_id) REFERENCES question(question_id));";

	private static final String QUESTION_ANSWER_DROP =
			"DROP TABLE IF EXISTS question_answer;";

	private static final String USER_ACTIVITY_CREATE =
			"CREATE TABLE user_activity ("
					+ "user_id INTEGER NOT NULL, "
					+ "activity_id INTEGER NOT NULL, "
					+ "user_activity_status TEXT NOT NULL, "
					+ "user_activity_comment TEXT NOT NULL, "
					+ "user_activity_update TEXT NOT NULL, "
					+ "user_activity_upload_status INTEGER NOT NULL, "
					+ "user_activity_upload TEXT NOT NULL, "
					+ "whiteboard_status TEXT NOT NULL, "
					+ "PRIMARY KEY (user_id, activity_id), "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id), "
					+ "FOREIGN KEY (activity_id) REFERENCES activity(activity_id));";

	private static final String USER_ACTIVITY_DROP =
			"DROP TABLE IF EXISTS user_activity;";

	private static final String USER_ANNOUNCEMENT_CREATE =
			"CREATE TABLE user_announcement ("
					+ "user_id INTEGER NOT NULL, "
					+ "announce_id INTEGER NOT NULL, "
					+ "user_announce_is_viewed INTEGER NOT NULL, "
					+ "PRIMARY KEY (user_id, announce_id), "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id), "
					+ "FOREIGN KEY (announce_id) REFERENCES announcement(announce_id));";

	private static final String USER_ANNOUNCEMENT_DROP =
			"DROP TABLE IF EXISTS user_announcement;";

	private static final String TEST_CREATE = "CREATE TABLE test ("
			+ "test_id INTEGER PRIMARY KEY, "
			+ "test_name VARCHAR(100) NOT NULL, "
			+ "test_desc TEXT NOT NULL, " + "test_retakes INTEGER NOT NULL,"
			+ "test_restarts INTEGER NOT NULL, "
			+ "require_answers INTEGER NOT NULL,"
			+ "test_results_display INTEGER NOT NULL,"
			+ "test_type TEXT NOT NULL,"
			+ "question_presentation TEXT NOT NULL);";

	private static final String TEST_DROP = "DROP TABLE IF EXISTS test;";

	/**
	 * One row per user per year and week. Writing the same triple again fails unless the insert
	 * replaces the row. The access map may be NULL.
	 */
	private static final String USER_ACCESS_HOURS_CREATE =
			"CREATE TABLE user_access_hours ("
					+ "user_id INTEGER NOT NULL, "
					+ "user_access_year INTEGER NOT NULL, "
					+ "user_access_week INTEGER NOT NULL, "
					+ "user_access_access_map TEXT, "
					+ "PRIMARY KEY (user_id, user_access_year, user_access_week), "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id));";

	private static final String USER_ACCESS_HOURS_DROP =
			"DROP TABLE IF EXISTS user_access_hours;";

	private static final String TEST_QUESTION_CREATE =
			"CREATE TABLE test_question ("
					+ "test_id INTEGER NOT NULL, "
					+ "question_id INTEGER NOT NULL, "
					+ "PRIMARY KEY (test_id, question_id), "
					+ "FOREIGN KEY (test_id) REFERENCES test(test_id), "
					+ "FOREIGN KEY (question_id) REFERENCES question(question_id));";

	private static final String TEST_QUESTION_DROP =
			"DROP TABLE IF EXISTS test_question;";

	/**
	 * One library hash per user; user_id is the rowid, so a second insert for the same user fails
	 * unless it replaces the row.
	 */
	private static final String USER_LIBRARY_CREATE =
			"CREATE TABLE user_library ("
					+ "user_id INTEGER PRIMARY KEY, "
					+ "user_library_hash TEXT NOT NULL);";

	private static final String USER_LIBRARY_DROP =
			"DROP TABLE IF EXISTS user_library;";

	/**
	 * SQLite does not enforce VARCHAR lengths, so a filename longer than 50 characters is stored
	 * whole. The primary key still compares the full string.
	 */
	private static final String USER_MEDIA_CREATE =
			"CREATE TABLE user_media ("
					+ "user_id INTEGER NOT NULL, "
					+ "user_media_filename VARCHAR(50) NOT NULL, "
					+ "user_media_title VARCHAR(50) NOT NULL, "
					+ "user_media_description TEXT NOT NULL, "
					+ "user_media_shared INTEGER NOT NULL, "
					+ "user_media_size INTEGER NOT NULL, "
					+ "user_media_type VARCHAR(10) NOT NULL, "
					+ "user_media_date VARCHAR(20) NOT NULL, "
					+ "user_media_server_id INTEGER NOT NULL, "
					+ "user_media_category TEXT NOT NULL, "
					+ "PRIMARY KEY (user_id, user_media_filename), "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id));";

	private static final String USER_MEDIA_DROP =
			"DROP TABLE IF EXISTS user_media;";

	private static final String REGISTRATION_LANGUAGE_CREATE =
			"CREATE TABLE registration_language ("
					+ "language_id INTEGER PRIMARY KEY, "
					+ "language_code VARCHAR(5) NOT NULL, "
					+ "language_name VARCHAR(30) NOT NULL, "
					+ "language_version INTEGER NOT NULL, " + "language_is_default INTEGER NOT NULL);";

	private static final String REGISTRATION_LANGUAGE_DROP =
			"DROP TABLE IF EXISTS registration_language;";

	/**
	 * AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are deleted.
	 * An id seen once will not later point at a different category. opui, user_epub_highlight and
	 * user_epub_note use the same rule.
	 */
	private static final String MEDIA_CATEGORY_CREATE =
			"CREATE TABLE media_category ("
					+ "media_category_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "media_category_name TEXT NOT NULL, "
					+ "media_category_tag TEXT NOT NULL, "
					+ "media_category_description TEXT NOT NULL);";

	private static final String MEDIA_CATEGORY_DROP =
			"DROP TABLE IF EXISTS media_category;";

	private static final String OPUI_CREATE = "CREATE TABLE opui ("
			+ "opui_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "opui_shortcut_id INTEGER NOT NULL, "
			+ "opui_name TEXT NOT NULL, "
			+ "opui_description TEXT NOT NULL,"
			+ "opui_filename TEXT NOT NULL, "
			+ "opui_filesize INTEGER NOT NULL, "
			+ "opui_downloaded_filesize INTEGER NOT NULL, "
			+ "opui_filehash TEXT NOT NULL, "
			+ "opui_downloaded_hash TEXT NOT NULL, "
			+ "opui_thumbnail TEXT NOT NULL, "
			+ "opui_test_player TEXT NOT NULL, "
			+ "opui_thumbnailsize INTEGER NOT NULL);";

	private static final String OPUI_DROP = "DROP TABLE IF EXISTS opui;";

	/**
	 * Every sco value, including scores and time spent, has TEXT affinity. Numbers written here
	 * are stored as text and compare as strings, e.g. "10" sorts before "9". Convert to numbers
	 * before any numeric comparison.
	 */
	private static final String SCO_CREATE = "CREATE TABLE sco ("
			+ "user_id integer NOT NULL, "
			+ "sco_id VARCHAR(10) NOT NULL, "
			+ "sco_launch TEXT NOT NULL, "
			+ "sco_title TEXT NOT NULL, "
			+ "sco_lesson_location TEXT NOT NULL, "
			+ "sco_data_from_lms TEXT NOT NULL, "
			+ "sco_core_entry TEXT NOT NULL, "
			+ "sco_lesson_status TEXT NOT NULL, "
			+ "sco_suspend_data TEXT NOT NULL, "
			+ "sco_user_score TEXT NOT NULL, "
			+ "sco_time_spent TEXT NOT NULL, "
			+ "sco_max_score TEXT NOT NULL, "
			+ "sco_min_score TEXT NOT NULL, "
			+ "sco_exit_code TEXT NOT NULL, "
			+ "sco_first_access_date TEXT NOT NULL, "
			+ "sco_success_status TEXT NOT NULL, " + "PRIMARY KEY (user_id, sco_id));";

	private static final String SCO_DROP = "DROP TABLE IF EXISTS sco;";

	private static final String OBJECT_BADGE_CREATE =
			"CREATE TABLE object_badge("
			+ "id INTEGER NOT NULL, "
			+ "object_id INTEGER NOT NULL, "
			+ "object_type VARCHAR(20) NOT NULL, "
			+ "title VARCHAR(255) NOT NULL, "
			+ "description TEXT NOT NULL, "
			+ "image VARCHAR(255) NOT NULL, "
			+ "status INTEGER NOT NULL, "
			+ "PRIMARY KEY (id));";

	private static final String OBJECT_BADGE_DROP =
			"DROP TABLE IF EXISTS object_badge;";

	/**
	 * lat and long are text columns, so ordering or range checks on them are string comparisons,
	 * not numeric ones. The key allows one location row per ou_id and user_id pair.
	 */
	private static final String LOCATION_CREATE = "CREATE TABLE location("
			+ "ou_id INTEGER NOT NULL, "
			+ "user_id INTEGER NOT NULL, "
			+ "name VARCHAR(255) NOT NULL, "
			+ "lat VARCHAR(20) NOT NULL, "
			+ "long VARCHAR(20) NOT NULL, " + "radius INTEGER NOT NULL, "
			+ "PRIMARY KEY (ou_id, user_id));";

	private static final String LOCATION_DROP =
			"DROP TABLE IF EXISTS location;";

	private static final String HIERARCHY_CREATE =
			"CREATE TABLE hierarchy ("
					+ "node_id INTEGER NOT NULL, "
					+ "user_id INTEGER NOT NULL, "
					+ "data TEXT NOT NULL, "
					+ "PRIMARY KEY (node_id, user_id));";

	private static final String HIERARCHY_DROP =
			"DROP TABLE IF EXISTS hierarchy;";

	/**
	 * The only key is the generated id, so nothing in the schema stops two rows with the same
	 * assign_id, assign_type, user_id and key. Any "one value per key" rule has to be kept by the
	 * code that writes here. The backticks make `key` read as a column name rather than a keyword;
	 * keep them if this statement is edited.
	 */
	private static final String UI_PARAMS_CREATE =
			"CREATE TABLE ui_params ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "assign_id INTEGER NOT NULL, "
			+ "assign_type VARCHAR(20) NOT NULL, "
			+ "user_id INTEGER NOT NULL, "
			+ "`key` TEXT NOT NULL, "
			+ "value TEXT NOT NULL "
			+ ");";

	private static final String UI_PARAMS_DROP =
			"DROP TABLE IF EXISTS ui_params;";

	/**
	 * Dates here are VARCHAR text, so ordering them is string ordering. That matches time order
	 * only if every writer uses one fixed-width format. None of these columns has a DEFAULT, so
	 * every insert must supply all of them or the NOT NULL constraints reject the row.
	 */
	private static final String USER_ASSIGNMENT_CREATE =
			"CREATE TABLE user_assignment ("
					+ "user_id INTEGER NOT NULL, "
					+ "assign_id INTEGER NOT NULL, "
					+ "assign_type VARCHAR(20) NOT NULL, "
					+ "user_assign_status INTEGER NOT NULL, "
					+ "user_assign_approved INTEGER NOT NULL, "
					+ "user_assign_bookmark TEXT NOT NULL, "
					+ "user_assign_test_bookmark INTEGER NOT NULL, "
					+ "user_assign_optional INTEGER NOT NULL, "
					+ "user_assign_points INTEGER NOT NULL, "
					+ "user_rating REAL NOT NULL, "
					+ "user_favorite INTEGER NOT NULL, " 
					+ "user_favorite_date VARCHAR(40) NOT NULL, "
					+ "user_notes TEXT NOT NULL, "
					+ "user_assigned_date VARCHAR(40) NOT NULL, " 
					+ "user_completed_date VARCHAR(40) NOT NULL, "
					+ "user_avail_end VARCHAR(40) NOT NULL, "
					+ "user_access_ends VARCHAR(40) NOT NULL, "
					+ "user_recommended INTEGER NOT NULL, " 
					+ "user_recommended_by_id INTEGER NOT NULL, " 
					+ "user_recommended_by_name VARCHAR(255) NOT NULL, "
					+ "user_recommended_date VARCHAR(40) NOT NULL, "
					+ "user_like VARCHAR(40) NOT NULL, "
					+ "cmi5_json TEXT NOT NULL, "
					+ "cmi5_html TEXT NOT NULL, "
					+ "PRIMARY KEY (user_id, assign_id, assign_type), "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id), "
					+ "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), "
					+ "FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));";

	private static final String USER_ASSIGNMENT_DROP =
			"DROP TABLE IF EXISTS user_assignment;";

	/**
	 * The key is the pair (user_id, cust_id), so the same user_id may appear once for each
	 * cust_id. Lookups by user_id alone can return more than one row. Login, password and token
	 * columns may be NULL; user_avatar_hash and the point totals may not.
	 */
	private static final String USER_CREATE =
			"CREATE TABLE user ("
					+ "user_id INTEGER NOT NULL, "
					+ "opls_user_id INTEGER NOT NULL, "
					+ "user_avatar_size INTEGER, "
					+ "cust_id INTEGER NOT NULL, "
					+ "user_login TEXT, " + "user_full_name TEXT, "
					+ "user_title TEXT, " + "user_password TEXT, "
					+ "user_token TEXT, " + "user_reg_token TEXT, "
					+ "user_avatar_hash TEXT NOT NULL, "
					+ "aggregate_points INTEGER NOT NULL, "
					+ "user_game_points INTEGER NOT NULL, "
					+ "total_game_points INTEGER NOT NULL, "
					+ "PRIMARY KEY (user_id, cust_id));";

	private static final String USER_DROP = "DROP TABLE IF EXISTS user;";

	/**
	 * The bookmark text is part of the primary key. A user may hold many bookmarks for one
	 * assignment, but inserting the exact same bookmark twice fails the key constraint.
	 */
	private static final String USER_EPUB_BOOKMARK_CREATE =
			"CREATE TABLE user_epub_bookmark ("
					+ "user_id INTEGER NOT NULL, "
					+ "assign_id INTEGER NOT NULL, "
					+ "user_epub_bookmark TEXT NOT NULL, "
					+ "PRIMARY KEY (assign_id, user_id, user_epub_bookmark), "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id), "
					+ "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));";

	private static final String USER_EPUB_BOOKMARK_DROP =
			"DROP TABLE IF EXISTS user_epub_bookmark;";

	private static final String USER_EPUB_HIGHLIGHT_CREATE =
			"CREATE TABLE user_epub_highlight ("
					+ "epub_highlight_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "user_id INTEGER NOT NULL, "
					+ "assign_id INTEGER NOT NULL, "
					+ "epub_page_id INTEGER NOT NULL, "
					+ "highlight_text TEXT NOT NULL, "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id), "
					+ "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));";

	private static final String USER_EPUB_HIGHLIGHT_DROP =
			"DROP TABLE IF EXISTS user_epub_highlight;";

	private static final String USER_EPUB_NOTE_CREATE =
			"CREATE TABLE user_epub_note ("
					+ "epub_note_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "user_id INTEGER NOT NULL, "
					+ "assign_id INTEGER NOT NULL, "
					+ "epub_page_id INTEGER NOT NULL, "
					+ "note_title TEXT NOT NULL, " + "note TEXT NOT NULL, "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id), "
					+ "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));";

	private static final String USER_EPUB_NOTE_DROP =
			"DROP TABLE IF EXISTS user_epub_note;";

	private static final String USER_GAME_CREATE =
			"CREATE TABLE user_game ("
					+ "user_id INTEGER NOT NULL, "
					+ "game_id INTEGER NOT NULL, "
					+ "user_game_status INTEGER NOT NULL, "
					+ "user_game_bookmark INTEGER NOT NULL, "
					+ "user_game_points INTEGER NOT NULL, "
					+ "PRIMARY KEY (user_id, game_id), "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id), "
					+ "FOREIGN KEY (game_id) REFERENCES game(game_id));";

	private static final String USER_GAME_DROP =
			"DROP TABLE IF EXISTS user_game;";

	private static final String USER_GAME_ASSIGNMENT_CREATE =
			"CREATE TABLE user_game_assignment ("
					+ "game_id INTEGER NOT NULL, "
					+ "user_id INTEGER NOT NULL, "
					+ "assign_id INTEGER NOT NULL, "
					+ "assign_type VARCHAR(20) NOT NULL, "
					+ "user_assign_status INTEGER NOT NULL, "
					+ "user_assign_points INTEGER NOT NULL, "
					+ "user_accel_points INTEGER NOT NULL, "
					+ "user_assign_catalog_status INTEGER NOT NULL, "
					+ "PRIMARY KEY (game_id, user_id, assign_id, assign_type), "
					+ "FOREIGN KEY (game_id) REFERENCES game(game_id), "
					+ "FOREIGN KEY (assign_id) REFERENCES game_assignment(assign_id), "
					+ "FOREIGN KEY (assign_type) REFERENCES game_assignment(assign_type));";

	private static final String USER_GAME_ASSIGNMENT_DROP =
			"DROP TABLE IF EXISTS user_game_assignment;";

	/**
	 * The table is named groups because GROUP is an SQL keyword and would not parse as a plain
	 * table name.
	 */
	private static final String GROUP_CREATE =
			"CREATE TABLE groups ("
					+ "group_id INTEGER NOT NULL, "
					+ "group_name TEXT, "
					+ "group_timeout INTEGER NOT NULL, "
					+ "group_username TEXT, "
					+ "group_password TEXT, "
					+ "PRIMARY KEY (group_id));";

	private static final String GROUP_DROP =
			"DROP TABLE IF EXISTS groups;";

	/**
	 * A user may appear in several groups within one game. group_name is copied here and may be
	 * NULL.
	 */
	private static final String USER_GAME_GROUP_CREATE =
			"CREATE TABLE user_game_group ("
					+ "user_id INTEGER NOT NULL, "
					+ "game_id INTEGER NOT NULL, "
					+ "group_id INTEGER NOT NULL, "
					+ "group_name TEXT, "
					+ "PRIMARY KEY (user_id, game_id, group_id));";

	private static final String USER_GAME_GROUP_DROP =
			"DROP TABLE IF EXISTS user_game_group;";

	private static final String USER_GROUP_CREATE =
			"CREATE TABLE user_group ("
					+ "user_id INTEGER NOT NULL, "
					+ "group_id INTEGER NOT NULL, "
					+ "PRIMARY KEY (user_id, group_id));";

	private static final String USER_GROUP_DROP =
			"DROP TABLE IF EXISTS user_group;";

	/**
	 * Same shape as the skill profile link: one row per playlist, assignment id and type, with
	 * order held in sequence_id outside the key.
	 */
	private static final String USER_GROUP_PLAYLIST_ASSIGNMENT_CREATE =
			"CREATE TABLE user_group_playlist_assignment ("
					+ "user_group_playlist_id INTEGER NOT NULL, "
					+ "assign_id INTEGER NOT NULL, "
					+ "assign_type VARCHAR(20) NOT NULL, "
					+ "sequence_id INTEGER NOT NULL, "
					+ "PRIMARY KEY (user_group_playlist_id, assign_id, assign_type), "
					+ "FOREIGN KEY (user_group_playlist_id) REFERENCES user_group_playlist(user_group_playlist_id), "
					+ "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), "
					+ "FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));";

	private static final String USER_GROUP_PLAYLIST_ASSIGNMENT_DROP =
			"DROP TABLE IF EXISTS user_group_playlist_assignment;";

	private static final String USER_GROUP_PLAYLIST_CREATE =
			"CREATE TABLE user_group_playlist ("
					+ "user_id INTEGER NOT NULL, "
					+ "user_group_playlist_id INTEGER NOT NULL, "
					+ "user_group_playlist_name VARCHAR(50) NOT NULL, "
					+ "user_group_playlist_sequence INTEGER NOT NULL, "
					+ "PRIMARY KEY (user_id, user_group_playlist_id), "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id));";

	private static final String USER_GROUP_PLAYLIST_DROP =
			"DROP TABLE IF EXISTS user_group_playlist;";

	private static final String NOTIFICATION_CREATE =
			"CREATE TABLE notification ("
					+ "notify_id INTEGER PRIMARY KEY, "
					+ "notify_date VARCHAR(20) NOT NULL, "
					+ "notify_title VARCHAR(100) NOT NULL, "
					+ "notify_text TEXT NOT NULL);";

	private static final String NOTIFICATION_DROP =
			"DROP TABLE IF EXISTS notification;";

	private static final String USER_NOTIFICATION_CREATE =
			"CREATE TABLE user_notification ("
					+ "user_id INTEGER NOT NULL, "
					+ "notify_id INTEGER NOT NULL, "
					+ "user_notify_is_viewed INTEGER NOT NULL,"
					+ "PRIMARY KEY (user_id, notify_id), "
					+ "FOREIGN KEY (user_id) REFERENCES user(user_id), "
					+ "FOREIGN KEY (notify_id) REFERENCES notification(notify_id));";

	/**
	 * Only the three leaderboard update times may be NULL. A game row can therefore exist before
	 * any leaderboard time is recorded. Readers must handle NULL there.
	 */
	private static final String GAME_CREATE =
			"CREATE TABLE game ("
					+ "game_id INTEGER PRIMARY KEY, "
					+ "game_name VARCHAR(100) NOT NULL, "
					+ "game_description TEXT NOT NULL, "
					+ "game_type TEXT NOT NULL, "
					+ "game_image_name VARCHAR(100) NOT NULL, "
					+ "game_image_size INTEGER NOT NULL, "
					+ "game_start TEXT NOT NULL, "
					+ "game_end TEXT NOT NULL, "
					+ "game_points INTEGER NOT NULL, "
					+ "game_pub_ver INTEGER NOT NULL, "
					+ "lb_show_master INTEGER NOT NULL, "
					+ "lb_show_group INTEGER NOT NULL, "
					+ "lb_show_challenge INTEGER NOT NULL, "
					+ "game_leaderboard_updated_time INTEGER, "
					+ "game_challenge_leaderboard_updated_time INTEGER, "
					+ "game_group_leaderboard_updated_time INTEGER );";

	private static final String GAME_DROP =
			"DROP TABLE IF EXISTS game;";

	public static final int GAP_NONE = 0;

	public static final int GAP_INTERMEDIATE = 1;

	public static final int GAP_TERMINAL = 2;


    /*
     * Holds the table schemas and preference key names, and reads and writes the per-server SQLite
     * file named "opmw-" plus the server.
     */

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
    /**
     * customerPreferenceCache is keyed by preference key only: once a key is cached, that value is
     * returned for any custID. Only non-null values are stored, so a missing key is queried again
     * on every call.
     */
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
    /**
     * saveUserTestResults uses its gson to serialise the Test.
     */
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
        SharedHelpers.putIntAndString(customerId, values, "cust_id", "cust_preference_key", key);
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
        SharedHelpers.putIntAndString(userId, values, "user_id", "user_preference_key", key);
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
        SharedHelpers.putIntAndString(customerId, values, "cust_id", "cust_preference_key", key);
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
        SharedHelpers.putIntAndString(userId, values, "user_id", "user_preference_key", key);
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
            SharedHelpers.putInts(userId, values, "user_id", userPlaylistId, "user_playlist_id");
            SharedHelpers.putInts(assignId, values, "assign_id", 0, "sequence_id");
            values.put("assign_type", assignType);

            // The key is (user_id, user_playlist_id, assign_id, assign_type), so adding the same
            // assignment again replaces its row rather than adding a second one.
            result = database.replace("user_playlist_assignment", null, values) != -1L;
        }

        return result;
    }

    public boolean addUserEPubBookmark(int userId, int assignId, String text) {
        ContentValues values = new ContentValues();
        SharedHelpers.putInts(userId, values, "user_id", assignId, "assign_id");
        values.put("user_epub_bookmark", text);

        // replace swaps out any row that conflicts on the table's key. Highlights and notes below
        // use insert, which fails on a conflict instead.
        return database.replace("user_epub_bookmark", null, values) != -1L;
    }

    public boolean addUserEPubHighlight(int userId, int assignId, int pageId, String text) {
        ContentValues values = new ContentValues();
        SharedHelpers.putInts(userId, values, "user_id", assignId, "assign_id");
        SharedHelpers.putIntAndString(pageId, values, "epub_page_id", "highlight_text", text);

        // insert adds a new row on each call and returns false if the row conflicts with an
        // existing key.
        return database.insert("user_epub_highlight", null, values) != -1L;
    }

    public boolean addUserEPubNote(int userId, int assignId, int pageId, String title, String note) {
        ContentValues values = new ContentValues();
        SharedHelpers.putInts(userId, values, "user_id", assignId, "assign_id");
        SharedHelpers.putIntAndString(pageId, values, "epub_page_id", "note_title", title);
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
        SharedHelpers.putIntAndString(userId, values, "user_id", "user_session_last_sync_time", lastSyncTime);
        SharedHelpers.putStringAndInt(values, "user_session_last_access_time", lastAccessTime, syncCount, "user_session_sync_count");

        return database.insert("user_session", null, values) != -1L;
    }

    public void deleteActivities(int userID, String activitiesToDeleteCSV) {
        List<String> args = new ArrayList<String>();
        args.add(androidx.activity.StringHelpers.concat(userID, ""));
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
    // Instance variables.


    public void deleteAssignments( int userId, String assignType, String assignIds )
    {
        database.delete(
            "user_assignment",
            "user_id = ? AND assign_type = ? AND assign_id IN (" + assignIds + ")",
            new String[] { "" + userId, assignType }
        );
        deleteRedundantAssignments(assignType);
    }

    public void deleteGames( int userId, String gameIds )
    {
        Cursor cursor =
            database.rawQuery(
                "SELECT g.game_id FROM user_game ug, game g WHERE ug.game_id = g.game_id AND ug.user_id = ? AND g.game_id IN ("
                    + gameIds + ")",
                new String[] { "" + userId }
            );

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                deleteRedundantGameAssignments(userId, cursor.getInt(0), "assign_id != -1");
            }

            cursor.close();
        }

        database.delete(
            "user_game",
            "user_id = ? AND game_id IN (" + gameIds + ")",
            new String[] { "" + userId }
        );

        // Collect the games still referenced by any user.

        Cursor cursor2 =
            database.rawQuery(
                "SELECT g.game_id FROM user_game ug, game g WHERE ug.game_id = g.game_id ",
                new String[0]
            );

        StringBuilder remainingIds = new StringBuilder("-1");

        if ( cursor2 != null )
        {
            while ( cursor2.moveToNext() )
            {
                remainingIds.append(", ");
                remainingIds.append(cursor2.getInt(0));
            }

            cursor2.close();
        }

        String remaining = remainingIds.toString();
        database.delete("game", "game_id NOT IN (" + remaining + ")", new String[0]);
        database.delete("game_badge", "game_id NOT IN (" + remaining + ")", new String[0]);
    }

    public boolean deleteHierarchy( int nodeId, int userId )
    {
        // A node id of 0 removes the whole hierarchy of the user.
        if ( nodeId == 0 )
        {
            return database.delete("hierarchy", "user_id = ?", new String[] { "" + userId }) != -1;
        }

        return database.delete(
            "hierarchy",
            "user_id = ? and node_id = ?",
            new String[] { "" + userId, "" + nodeId }
        ) != -1;
    }

    public void deleteMyStatusRecords( int userId )
    {
        database.delete("my_status_assignment", "user_id = ?", new String[] { "" + userId });
        database.delete("my_status_assignment_test", "user_id = ?", new String[] { "" + userId });
    }

    public void deleteNotification( int notifyId )
    {
        database.delete("notification", "notify_id = ?", new String[] { "" + notifyId });
    }

    public void deleteNotifications( int userId, String notifyIds )
    {
        database.delete(
            "user_notification",
            "user_id = ? AND notify_id IN (" + notifyIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantNotifications();
    }

    public void deleteOrphanedTests()
    {
        Cursor cursor = database.rawQuery("SELECT at.test_id FROM assignment_test at ", new String[0]);

        StringBuilder testIds = new StringBuilder("-1");

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                testIds.append(", ");
                testIds.append(cursor.getInt(0));
            }

            cursor.close();
        }

        String ids = testIds.toString();
        database.delete("test", "test_id NOT IN (" + ids + ")", new String[0]);
        database.delete("test_question", "test_id NOT IN (" + ids + ")", new String[0]);
        deleteRedundantQuestions();
    }

    public void deleteRedundantAccessHours( int userId, String condition )
    {
        database.delete("user_access_hours", "user_id = ? AND " + condition, new String[] { "" + userId });
    }

    public void deleteRedundantActivities( int userId, String activityIds )
    {
        database.delete(
            "user_activity",
            "user_id = ? AND activity_id NOT IN (" + activityIds + ")",
            new String[] { "" + userId }
        );
        cleanRedundantActivities();
    }

    public void deleteRedundantAnnouncements( int userId, String announceIds )
    {
        database.delete(
            "user_announcement",
            "user_id = ? AND announce_id NOT IN (" + announceIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantAnnouncements();
    }

    public void deleteRedundantAnswers( String[][] questionIds, String[][] answerIds )
    {
        int length = questionIds.length;

        for ( int i = 0; i < length; i++ )
        {
            int innerLength = questionIds[i].length;

            for ( int j = 0; j < innerLength; j++ )
            {
                String[] userAnswerArgs = new String[1];
                String[] answerArgs = new String[1];
                String questionId = answerArgs[0] = questionIds[i][j];
                String keptAnswerIds = answerIds[i][j];
                String where = "question_id = ? AND question_answer_id NOT IN (" + keptAnswerIds + ")";
                userAnswerArgs[0] = questionId;
                database.delete("question_answer", where, answerArgs);
                database.delete(
                    "user_question_answer",
                    "question_id = ? AND question_answer_id NOT IN (" + keptAnswerIds + ")",
                    userAnswerArgs
                );
            }
        }
    }

    public void deleteRedundantAssignmentPrerequisites( int userId, int assignId, String assignType, ArrayList<Assignment> prerequisites )
    {
        StringBuilder condition = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<>();
        whereArgs.add("" + assignId);
        whereArgs.add(assignType);
        boolean first = true;

        // Keep only the prerequisites that are still listed.
        for ( Assignment assignment : prerequisites )
        {
            if ( !first )
            {
                condition.append(" AND ");
            }
            else
            {
                condition.append("AND (");
                first = false;
            }
            condition.append("(prereq_id != ? OR prereq_type != ?)");
            whereArgs.add("" + assignment.getId());
            whereArgs.add(assignment.getAssignmentType());
        }

        if ( condition.length() > 0 )
        {
            condition.append(")");
        }

        database.delete(
            "assignment_prerequisites",
            "assign_id = ? AND assign_type = ? " + condition,
            whereArgs.toArray(new String[whereArgs.size()])
        );
    }

    public void deleteRedundantAssignments( int userId, String assignType, String assignIds )
    {
        database.delete(
            "user_assignment",
            "user_id = ? AND assign_type = ? AND assign_id NOT IN (" + assignIds + ")",
            new String[] { "" + userId, assignType }
        );
        deleteRedundantAssignments(assignType);
        database.delete("assignment", "assign_type = ? ", new String[] { "scorm_course" });
        database.delete("user_assignment", "assign_type = ? ", new String[] { "scorm_course" });
        deleteRedundantAssignments("scorm_course");
    }

    public void deleteRedundantGameAssignments( int userId, int gameId, String condition )
    {
        database.delete(
            "user_game_assignment",
            new StringBuilder("user_id = ? AND game_id = ? ")
                .append(condition.length() > 0 ? " AND (" + condition + ")" : "").toString(),
            new String[] { "" + userId, "" + gameId }
        );

        // Keep the game assignments still referenced by a user.

        Cursor cursor =
            database.rawQuery(
                "SELECT g.assign_id, g.assign_type FROM user_game_assignment ug, game_assignment g WHERE ug.assign_id = g.assign_id AND ug.assign_type = g.assign_type",
                new String[0]
            );

        StringBuilder keptAssignments = new StringBuilder("");

        if ( cursor != null )
        {
            int count = 0;

            while ( cursor.moveToNext() )
            {
                int next = count + 1;

                if ( count > 0 )
                {
                    keptAssignments.append(" AND ");
                }
                keptAssignments.append("(assign_id != " + cursor.getInt(0) + " OR assign_type != '" + cursor.getString(1) + "')");
                count = next;
            }

            cursor.close();
        }

        String kept = keptAssignments.toString();
        database.delete(
            "game_assignment",
            new StringBuilder("game_id = ? ")
                .append(kept.length() > 0 ? "AND (" + kept + ")" : "").toString(),
            new String[] { "" + gameId }
        );
    }

    public void deleteRedundantGameBadges( int userId, int gameId, String condition )
    {
        database.delete(
            "game_badge",
            "user_id = ? AND game_id = ? AND (" + condition + ")",
            new String[] { "" + userId, "" + gameId }
        );
    }

    public void deleteRedundantGames( int userId, String gameIds )
    {
        Cursor cursor =
            database.rawQuery(
                "SELECT g.game_id FROM user_game ug, game g WHERE ug.game_id = g.game_id AND ug.user_id = ? AND g.game_id NOT IN ("
                    + gameIds + ")",
                new String[] { "" + userId }
            );

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                deleteRedundantGameAssignments(userId, cursor.getInt(0), "assign_id != -1");
            }

            cursor.close();
        }

        database.delete(
            "user_game",
            "user_id = ? AND game_id NOT IN (" + gameIds + ")",
            new String[] { "" + userId }
        );

        // Collect the games still referenced by any user.

        Cursor cursor2 =
            database.rawQuery(
                "SELECT g.game_id FROM user_game ug, game g WHERE ug.game_id = g.game_id ",
                new String[0]
            );

        StringBuilder remainingIds = new StringBuilder("-1");

        if ( cursor2 != null )
        {
            while ( cursor2.moveToNext() )
            {
                remainingIds.append(", ");
                remainingIds.append(cursor2.getInt(0));
            }

            cursor2.close();
        }

        String remaining = remainingIds.toString();
        database.delete("game", "game_id NOT IN (" + remaining + ")", new String[0]);
        database.delete("game_badge", "game_id NOT IN (" + remaining + ")", new String[0]);
    }

    public void deleteRedundantGroupPlaylistAssignments( int userId )
    {
        Cursor cursor = database.rawQuery("SELECT user_group_playlist_id FROM user_group_playlist", new String[0]);

        StringBuilder playlistIds = new StringBuilder("-1");

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                playlistIds.append(", ");
                playlistIds.append(cursor.getInt(0));
            }

            cursor.close();
        }

        database.delete(
            "user_group_playlist_assignment",
            "user_group_playlist_id NOT IN (" + playlistIds.toString() + ")",
            new String[0]
        );

        // Keep only the assignments the user still has.

        Cursor cursor2 =
            database.rawQuery(
                "SELECT a.assign_id, a.assign_type FROM user_assignment ua, assignment a WHERE ua.user_id = ? AND ua.assign_id = a.assign_id AND ua.assign_type = a.assign_type",
                new String[] { "" + userId }
            );

        StringBuilder condition = new StringBuilder("(assign_id != -1 OR assign_type != '')");

        if ( cursor2 != null )
        {
            while ( cursor2.moveToNext() )
            {
                condition.append(" AND (assign_id != ");
                condition.append(cursor2.getInt(0));
                condition.append(" OR assign_type != '");
                condition.append(cursor2.getString(1));
                condition.append("')");
            }

            cursor2.close();
        }

        database.delete("user_group_playlist_assignment", condition.toString(), new String[0]);
    }

    public void deleteRedundantGroupPlaylists( int userId, String playlistIds )
    {
        database.delete(
            "user_group_playlist",
            "user_id = ? AND user_group_playlist_id NOT IN (" + playlistIds + ")",
            new String[] { "" + userId }
        );
        database.delete(
            "user_group_playlist_assignment",
            "user_group_playlist_id NOT IN (" + playlistIds + ")",
            new String[0]
        );
    }

    public void deleteRedundantLanguages( int custId, String languageIds )
    {
        database.delete(
            "customer_language",
            "cust_id = ? AND cust_language_id NOT IN (" + languageIds + ")",
            new String[] { "" + custId }
        );
    }

    public void deleteRedundantMediaItems( int userId, String fileNames )
    {
        // Local recordings not yet on the server are kept while their files exist.

        Cursor cursor =
            database.rawQuery(
                "SELECT user_media_filename FROM user_media WHERE user_id = ? AND user_media_server_id = -1",
                new String[] { "" + userId }
            );

        StringBuilder localFiles = new StringBuilder("-1");

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                if ( FileUtils.fileExists(Path.RECORD_DIRECTORY + "/" + cursor.getString(0)) )
                {
                    localFiles.append(", '");
                    localFiles.append(cursor.getString(0));
                    localFiles.append("'");
                }
            }

            cursor.close();
        }

        String keptFiles = new StringBuilder().append(fileNames).append(", ").append(localFiles.toString()).toString();
        database.delete(
            "user_media",
            "user_id = ? AND user_media_filename NOT IN (" + keptFiles + ")",
            new String[] { "" + userId }
        );
    }

    public void deleteRedundantNotifications( int userId, String notifyIds )
    {
        database.delete(
            "user_notification",
            "user_id = ? AND notify_id NOT IN (" + notifyIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantNotifications();
    }

    public void deleteRedundantOpui( int userId )
    {
        try {
            startTransaction();

            // Remove OPUI entries no user refers to.

            Cursor cursor =
                database.rawQuery(
                    "SELECT o.opui_id FROM opui o LEFT JOIN user_opui uo on (o.opui_id = uo.opui_id)WHERE uo.user_id is null ",
                    new String[0]
                );

            while ( cursor != null && cursor.moveToNext() )
            {
                database.delete("opui", "opui_id = ? ", new String[] { "" + cursor.getInt(0) });
            }

            cursor.close();
        } catch ( Exception e ) {
        } finally {
            finishTransaction();
        }
    }

    public void deleteRedundantPlaylistAssignments( int userId, ArrayList<Pair<Integer, String>> assignments )
    {
        StringBuilder condition = new StringBuilder("user_id = ?");
        String[] whereArgs = new String[assignments.size() * 2 + 1];
        whereArgs[0] = "" + userId;

        if ( assignments.size() > 0 )
        {
            condition.append(" and (");
            int argIndex = 1;

            for ( Pair<Integer, String> pair : assignments )
            {
                String separator = " AND ";
                condition.append((argIndex > 1 ? " AND " : "").concat("(assign_id != ? OR assign_type != ?)"));
                StringBuilder literalCondition = new StringBuilder();

                if ( argIndex <= 1 )
                {
                    separator = "";
                }
                literalCondition.append(separator).append("(assign_id != ").append(pair.first).append(" OR assign_type != '")
                    .append(pair.second).append("')");
                int typeIndex = argIndex + 1;
                whereArgs[argIndex] = "" + pair.first;
                argIndex += 2;
                whereArgs[typeIndex] = pair.second;
            }

            condition.append(")");
        }

        database.delete("user_playlist_assignment", condition.toString(), whereArgs);

        Cursor cursor = database.rawQuery("SELECT user_playlist_id FROM user_playlist", new String[0]);

        StringBuilder playlistIds = new StringBuilder("-1");

        if ( cursor != null )
        {
            while ( cursor.moveToNext() )
            {
                playlistIds.append(", ");
                playlistIds.append(cursor.getInt(0));
            }

            cursor.close();
        }

        database.delete(
            "user_playlist_assignment",
            "user_id = ? and user_playlist_id NOT IN (" + playlistIds.toString() + ")",
            new String[] { "" + userId }
        );

        // Keep only the assignments the user still has.

        Cursor cursor2 =
            database.rawQuery(
                "SELECT a.assign_id, a.assign_type FROM user_assignment ua, assignment a WHERE ua.user_id = ? AND ua.assign_id = a.assign_id AND ua.assign_type = a.assign_type",
                new String[] { "" + userId }
            );

        StringBuilder keptCondition = new StringBuilder("user_id = ? and ( (assign_id != -1 OR assign_type != '')");

        if ( cursor2 != null )
        {
            while ( cursor2.moveToNext() )
            {
                keptCondition.append(" AND (assign_id != ");
                keptCondition.append(cursor2.getInt(0));
                keptCondition.append(" OR assign_type != '");
                keptCondition.append(cursor2.getString(1));
                keptCondition.append("')");
            }

            cursor2.close();
        }

        StringBuilder finalCondition = keptCondition.append(")");
        database.delete("user_playlist_assignment", finalCondition.toString(), new String[] { "" + userId });
    }

    public void deleteRedundantPlaylists( int userId, String playlistIds )
    {
        database.delete(
            "user_playlist",
            "user_id = ? AND user_playlist_id NOT IN (" + playlistIds + ")",
            new String[] { "" + userId }
        );
        database.delete(
            "user_playlist_assignment",
            "user_id = ? and user_playlist_id NOT IN (" + playlistIds + ")",
            new String[] { "" + userId }
        );
    }

    public void deleteRedundantQuestions( String[] testIds, String[] questionIds )
    {
        int length = testIds.length;

        for ( int i = 0; i < length; i++ )
        {
            String[] whereArgs = { testIds[i] };
            String keptQuestionIds = questionIds[i];
            database.delete(
                "test_question",
                "test_id = ? AND question_id NOT IN (" + keptQuestionIds + ")",
                whereArgs
            );
            deleteRedundantQuestions();
        }
    }

    public void deleteRedundantRegistrationLanguages( String languageIds )
    {
        database.delete("registration_language", "language_id NOT IN (" + languageIds + ")", new String[0]);
    }

    public void deleteRedundantScos( String[] assignIdLists, String[] scoIds, int userId )
    {
        int length = assignIdLists.length;

        for ( int i = 0; i < length; i++ )
        {
            String assignIds = assignIdLists[i];
            String keptScoIds = scoIds[i];

            for ( String assignId : assignIds.split(",") )
            {
                if ( !assignId.equals("-1") )
                {
                    database.delete(
                        "assignment_scorm_course_sco",
                        "assign_id = ? AND sco_id NOT IN (" + keptScoIds + ") and user_id = ?",
                        new String[] { assignId, "" + userId }
                    );
                }
            }

            deleteRedundantScos();
        }
    }

    public void deleteRedundantSkillProfileAssignments( int userId, String[] skillProfileIds, String[] conditions )
    {
        clearSkillProfileAssignmentCache();

        int length = skillProfileIds.length;

        for ( int i = 0; i < length; i++ )
        {
            // Log the rows about to be removed.

            Cursor cursor =
                database.rawQuery(
                    new StringBuilder("SELECT * FROM skill_profile_assignment WHERE skill_profile_id IN (")
                        .append(skillProfileIds[i]).append(") AND (").append(conditions[i]).append(") ").toString(),
                    new String[0]
                );

            if ( cursor != null )
            {
                while ( cursor.moveToNext() )
                {
                    String[] columnNames = cursor.getColumnNames();
                    int column = 0;

                    for ( String columnName : columnNames )
                    {
                        Logger.log(
                            "DB",
                            new StringBuilder("\t\t").append(columnName).append("=").append(cursor.getString(column)).toString()
                        );
                        column++;
                    }
                }

                cursor.close();
            }

            database.delete(
                "skill_profile_assignment",
                new StringBuilder("skill_profile_id IN (").append(skillProfileIds[i]).append(") AND (")
                    .append(conditions[i]).append(") ").toString(),
                new String[0]
            );
        }
    }

    public void deleteRedundantSkillProfiles( int userId, String skillProfileIds )
    {
        database.delete(
            "user_skill_profile",
            "user_id = ? AND skill_profile_id NOT IN (" + skillProfileIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantSkillProfiles();
    }

    public void deleteRedundantTests( int userId, String testIds )
    {
        database.delete(
            "user_test",
            "user_id = ? AND test_id NOT IN (" + testIds + ")",
            new String[] { "" + userId }
        );
        deleteRedundantTests();
    }

    public void deleteRedundantUserOpui( ArrayList<Integer> opuiIds, int userId )
    {
        try {
            startTransaction();

            String[] whereArgs = new String[opuiIds.size() + 1];
            StringBuilder placeholders = new StringBuilder();
            Iterator<Integer> iterator = opuiIds.iterator();
            String separator = "";
            int argIndex = 0;

            while ( iterator.hasNext() )
            {
                int opuiId = iterator.next().intValue();
                placeholders.append(separator);
                placeholders.append("?");
                separator = ", ";
                whereArgs[argIndex] = "" + opuiId;
                argIndex++;
            }

            whereArgs[argIndex] = "" + userId;

            Cursor cursor =
                database.rawQuery(
                    "SELECT opui_id FROM user_opui WHERE opui_id NOT IN (" + placeholders.toString() + ") AND user_id = ? ",
                    whereArgs
                );

            int shortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);

            if ( cursor != null )
            {
                while ( cursor.moveToNext() )
                {
                    int opuiId = cursor.getInt(0);

                    // Reset the shortcut preference when its entry is removed.
                    if ( shortcutId == opuiId )
                    {
                        rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
                    }

                    database.delete("user_opui", "opui_id = ? and user_id = ?", new String[] { "" + opuiId, "" + userId });
                }

                cursor.close();
            }
        } catch ( Exception e ) {
        } finally {
            finishTransaction();
        }

        deleteRedundantOpui(userId);
    }

    /*
     * Data access over a single SQLiteDatabase. Lookups for a missing row return a default ("", 0, -1
     * or null) rather than throwing, and several preference getters store that default on first read.
     */
	
	
	

	/**
	 * Returns 0 when no assignment matches.
	 */
	public int getAssignmentBadness(int assignID, String assignType){
	
		int score = 0;
		Cursor cursor = database.rawQuery("SELECT assign_badness FROM assignment WHERE assign_id = ? AND assign_type = ? LIMIT 1", new String[]{"" + assignID, 
				assignType});
		if(cursor != null) {
			if(cursor.moveToFirst())
				score = cursor.getInt(0);
			cursor.close();
		}
		
		return score;
	}
	
	public String getAssignmentCalculatedHash(int assignID, String assignType){
		
		String hash = "";
		Cursor cursor = database.rawQuery("SELECT assign_calculated_hash FROM assignment WHERE assign_id = ? AND assign_type = ? LIMIT 1", new String[]{"" + assignID, 
				assignType});
		if(cursor != null){
			if(cursor.moveToFirst())
				hash = cursor.getString(0);
			cursor.close();
		}
		
		return hash;
	}
	
	public boolean getBooleanCustomerPreference(int custID, String prefKey, boolean defaultValue){ 
		
		String value = getCustomerPreference(custID, prefKey);
		if(value == null)
		{
			// Writes the default so that later reads find a stored row.
			createCustomerPreference(custID, prefKey, defaultValue + "");
			value = defaultValue  + "";
		}
		
		try{
			// parseBoolean does not throw. Any value other than "true", in any letter case, yields
			// false rather than defaultValue.
			return Boolean.parseBoolean(value);
		}catch(Exception e){
			return defaultValue;
		}
		
	}
	
	public boolean getBooleanUserPreference(int userID, String prefKey, boolean defaultValue)
	{
		String value = getUserPreference(userID, prefKey);
		
		if(value == null )
		{
			createUserPreference(userID, prefKey, defaultValue + "");
			value = defaultValue  + "";
		}
		
		try{
			return Boolean.parseBoolean(value);
		}catch(Exception e)
		{
			return defaultValue;
		}
	}
	
	public long getChallengeLeaderboardLastSyncTime(int gameID){
		
		long time = 0;
		Cursor cursor = database.rawQuery("SELECT game_challenge_leaderboard_updated_time FROM game WHERE game_id = ? LIMIT 1", new String[] {"" + gameID});
		if(cursor != null){
			if(cursor.moveToFirst()){
				try {
					String timeText = cursor.getString(0) ;
					// The time is stored as text. A missing row, a null or a non-numeric value
					// gives 0.
					time = Long.parseLong(timeText);
				}catch(Exception e) {}
			}
			cursor.close();
		}
		
		return time;
	}
	
	public String getCurrentDatabaseName()
	{
		try{
			// Returns only the file name, without its directory, and "" if the path can't be read.
			File file = new File(database.getPath());
			return file.getName();
		}catch(Exception e)
		{
			return "";
		}
	}
	
	public Branding getCustomerBranding(int custID){

		Branding branding = null;
		Cursor cursor = database.rawQuery("SELECT * FROM customer_branding WHERE cust_id = ?", new String[] {"" + custID});
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				// SELECT * is read by position. Column 0 is skipped, and columns 1 to 3 are taken
				// as branding id, file size and file name, so a change to the table's column order
				// breaks this.
				int brandingId = cursor.getInt(1);
				int brandingFilesize = cursor.getInt(2);
				String brandingFilename = cursor.getString(3);
				branding = new Branding(brandingId, brandingFilesize, brandingFilename);
			}
			cursor.close();
		}
		
		return branding;
	}

	public Cellcast getCustomerCellcast(int intCustID){

		long cellcastCellNumber = 0;
		long cellcastOpriNumber= 0;
		long cellcastAcellNumber = 0;
		Cellcast cellcast = null;
		boolean found = false;
		
		Cursor cursor = database.rawQuery("SELECT cust_cellcast_primary_number, cust_cellcast_opri_number, cust_cellcast_mobile_number FROM customer_cellcast WHERE cust_id = ? LIMIT 1", new String[] {"" + intCustID});
		if(cursor != null)
		{
			if(cursor.moveToFirst()){
				found = true;
				cellcastCellNumber = cursor.getLong(0);
				cellcastOpriNumber = cursor.getLong(1);
				cellcastAcellNumber = cursor.getLong(2);
				
			}
			cursor.close();
		}
		
		// Returns null when the customer has no cellcast row.
		if(found)
		{
			cellcast = new Cellcast(cellcastCellNumber, cellcastOpriNumber, cellcastAcellNumber);
		}
		
		return cellcast;
	}

	/**
	 * Get a specific language associated to a customer
	 * @param intCustID The ID of the customer.
	 * @param customerLanguageCode The language code associated with the language
	 * @return The language
	 */
	public Language getCustomerLanguage(int intCustID, String customerLanguageCode){

		Language language = null;
		
		Cursor cursor = database.rawQuery("SELECT * FROM customer_language WHERE cust_id = ? AND cust_language_code = ? LIMIT 1", new String[] {"" + intCustID, customerLanguageCode});
		if(cursor != null)
		{
			// LIMIT 1 means the loop runs at most once. The language code comes from the argument,
			// not from column 2.
			while(cursor.moveToNext())
			{
				int languageId = cursor.getInt(1);
				String languageName = cursor.getString(3);
				int languageSortOrder = cursor.getInt(4);
				language = new Language(languageId, customerLanguageCode, languageName, languageSortOrder, "");
			}
			cursor.close();
		}
		
		return language;
	}
	
	public Languages getCustomerLanguages(int intCustID){

		Languages languages = null;
		ArrayList<Language> arrLanguage = new ArrayList<Language>();
		boolean found = false;
		
		Cursor cursor = database.rawQuery("SELECT * FROM customer_language WHERE cust_id = ?", new String[] {"" + intCustID});
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				found = true;
				int languageId = cursor.getInt(1);
				String languageCode = cursor.getString(2);
				String languageName = cursor.getString(3);
				int languageSortOrder = cursor.getInt(4);
				
				Language language = new Language(languageId, languageCode, languageName, languageSortOrder, "");
				arrLanguage.add(language);
			}
			cursor.close();
		}
		
		// Returns null, not an empty Languages, when the customer has no languages.
		if(found){
			languages = new Languages(arrLanguage);
		}
		
		return languages;
	}
	
	public String getCustomerPreference(final int custID, final String prefKey){
	
		if(customerPreferenceCache.containsKey(prefKey)){
			return customerPreferenceCache.get(prefKey);
		}
		
		String value = null;
		startTransaction();
		try
		{
			// Any exception here leaves value null, so the caller treats it the same as a missing
			// row.
			Cursor cursor = database.rawQuery("SELECT cust_preference_value FROM customer_preference WHERE cust_id = ? AND cust_preference_key = ? LIMIT 1", new String[]{ custID + "", prefKey});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					value = cursor.getString(0);
				}
				cursor.close();
			}
		}catch(Exception e)
		{
		}finally
		{
			finishTransaction();
		}
		
		if(value != null)
			customerPreferenceCache.put(prefKey, value);
		
		return value;
	}
	
	public int getEncryptedIntCustomerPreference(int custID, String preferenceKey, int defaultValue, ApplicationState appState)
	{

		String value = getCustomerPreference(custID, preferenceKey);
		
		if(value == null)
		{
			createCustomerPreference(custID, preferenceKey, appState.obfuscator.obfuscate(preferenceKey + defaultValue) + "");
			return defaultValue;
		}else
		{
			try{
				// replaceFirst treats the key as a regular expression, so a key with regex
				// metacharacters may not be stripped. A bad number or a failed validation returns
				// -1, not defaultValue; any other error returns defaultValue.
				return Integer.parseInt(appState.obfuscator.unobfuscate(value).replaceFirst(preferenceKey, ""));
			}catch(NumberFormatException e)
			{
				return -1;
			}
			catch(ValidationException e)
			{
				return -1;
			}
			catch(Exception e)
			{
				return defaultValue;
			}
		}
	}
	
	
	public long getEncryptedLongUserPreference(int userID, String prefKey, long defaultValue, ApplicationState appState)
	{
		// Unlike the other getters, a missing value is not written back.
		String value = getUserPreference(userID, prefKey);
		
		if(value == null )
		{
			return defaultValue;
		}
		
		try{
			// The split is the same as for the int variant: -1 on a bad number or failed
			// validation, defaultValue on anything else.
			return Long.parseLong(appState.obfuscator.unobfuscate(value).replaceFirst(prefKey, ""));
		}catch(NumberFormatException e)
		{
			return -1;
		}
		catch(ValidationException e)
		{
			return -1;
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}
	
	public String getEncryptedStringCustomerPreference(int custID, String preferenceKey, String defaultValue, ApplicationState appState)
	{
		

		String value = getCustomerPreference(custID, preferenceKey);
		
		if(value == null)
		{
			createCustomerPreference(custID, preferenceKey, appState.obfuscator.obfuscate(preferenceKey + defaultValue) + "");
			return defaultValue;
		}
		
		try{
			// Any failure, including a validation failure, returns defaultValue.
			return appState.obfuscator.unobfuscate(value).replaceFirst(preferenceKey, "");
		}catch(Exception e)
		{
			return defaultValue;
		}
		
	}
	
	public Group getGroup(int groupID){
		
		Cursor cursor = null;
		try{
			cursor = database.rawQuery("SELECT group_id, group_name, group_username, group_password, group_timeout FROM groups WHERE group_id = ? LIMIT 1", new String[]{"" + groupID });
			if(cursor != null)
			{
				// No row returns null; the finally block still closes the cursor.
				if(!cursor.moveToFirst())
				{
					return null;
				}
				// The trailing constructor arguments are fixed: type "group" and -1 values.
				return new Group(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), "group", -1, -1, -1.0, -1);
			}
			
		}catch(Exception e)
		{
			
		}finally
		{
			if(cursor != null)
				cursor.close();
		}
		
		return null;
	}
	
	public long getGroupLeaderboardLastSyncTime(int gameID){
		
		long time = 0;
		Cursor cursor = database.rawQuery("SELECT game_group_leaderboard_updated_time FROM game WHERE game_id = ? LIMIT 1", new String[] {"" + gameID});
		if(cursor != null){
			if(cursor.moveToFirst()){
				try {
					String timeText = cursor.getString(0) ;
					time = Long.parseLong(timeText);
				}catch(Exception e) {}
			}
			cursor.close();
		}
		
		return time;
	}
	
	public ArrayList<User> getGroupUsers(int custID, int groupID){
	
		ArrayList<User> users = new ArrayList<User>();
		Cursor cursor = null;
		
		try{
			cursor = database.rawQuery("SELECT g.group_id, ug.user_id FROM groups g, user_group ug, user u WHERE g.group_id = ? AND g.group_id = ug.group_id AND ug.user_id = u.user_id AND u.cust_id = ? ", new String[]{groupID + "", custID + ""});
			if(cursor != null)
			{
				while(cursor.moveToNext())
				{
					int userID = cursor.getInt(1);
					// Runs one extra query per member.
					User user = getUserById(userID);
					users.add(user);
				}
			}
				
		}catch(Exception e){
			// Returns null on any error, but an empty list when the group has no users.
			return null;
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return users;
		
	}
	
	public ArrayList<Hierarchy> getHierarchy(int userID){
		
		ArrayList<Hierarchy> hierarchies = new ArrayList<Hierarchy>();
		
		Cursor cursor = database.rawQuery("SELECT node_id, user_id, data FROM hierarchy WHERE user_id = ? ", new String[]{"" + userID});
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				String hierarchy = cursor.getString(2);
				// Each row's data column holds JSON that is parsed with rec.gson.
				hierarchies.add(rec.gson.fromJson(hierarchy, Hierarchy.class));
			}
			cursor.close();
		}
		
		return hierarchies;
	}



	
	public int getIntCustomerPreference(int custID, String preferenceKey, int defaultValue){
		
		
		String value = getCustomerPreference(custID, preferenceKey);
		
		if(value == null)
		{
			createCustomerPreference(custID, preferenceKey, "" + defaultValue);
			return defaultValue;
		}
		
		try{
			return Integer.parseInt(value);
		}catch(Exception e)
		{
			return defaultValue;
		}
	}
	
	public int getIntUserPreference(int userID, String prefKey, int defaultValue){
	
		
		String value = getUserPreference(userID, prefKey);
		
		if(value == null)
		{
			createUserPreference(userID, prefKey, "" + defaultValue);
			return defaultValue;
		}
		
		try{
			return Integer.parseInt(value);
		}catch(Exception e)
		{
			return defaultValue;
		}
	}

	public String getLastAccessTime(int userID){
		
		String lastAccess = "";
		Cursor cursor = database.rawQuery("SELECT user_session_last_access_time FROM user_session WHERE user_id = ? LIMIT 1", new String[]{"" + userID});
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				lastAccess = cursor.getString(0);
			}
			cursor.close();
		}
		
		return lastAccess;
	}
	
	public String getLastSyncTime(int userID){
	
		String lastSync = "";
		// Returned when the user has no session row yet
		String defaultValue = rec.obfuscator.obfuscate("lastsync-1");
		Cursor cursor = database.rawQuery("SELECT user_session_last_sync_time FROM user_session WHERE user_id = ? LIMIT 1", new String[]{userID + ""});
		if(cursor != null)
		{
			try{
				if(cursor.moveToFirst())
				{
					lastSync = cursor.getString(0);
				}else
				{
					// The same default is used when the cursor itself is null. An exception while
					// reading leaves "".
					lastSync = defaultValue;
				}
			}catch(Exception e)
			{
				
			}
			cursor.close();
		}else
			lastSync = defaultValue;
		
		return lastSync;
		 
	}
	
	public long getLeaderboardLastSyncTime(int gameID){
		
		long time = 0;
		Cursor cursor = database.rawQuery("SELECT game_leaderboard_updated_time FROM game WHERE game_id = ? LIMIT 1", new String[] {"" + gameID});
		if(cursor != null){
			if(cursor.moveToFirst()){
				try {
					String timeText = cursor.getString(0) ;
					time = Long.parseLong(timeText);
				}catch(Exception e) {}
			}
			cursor.close();
		}
		
		return time;
	}
	
	public String getLibraryHash(int userID){
		
		String hash = "";
		Cursor cursor = database.rawQuery("SELECT user_library_hash FROM user_library WHERE user_id = ? LIMIT 1", new String[] {"" + userID});
		if(cursor != null){
			if(cursor.moveToNext()){
				hash = cursor.getString(0);
			}else
			{
				ContentValues values = new ContentValues();
				values.put("user_id", userID);
				values.put("user_library_hash", "");
				// Creates an empty-hash row on first access so later calls find one. The return
				// value is "" either way.
				database.insert("user_library", null, values);
			}
			cursor.close();
		}
		
		return hash;
	}
	
	public String getLockerCalculatedHash(int assignID, String assignType){
		
		String hash = "";
		Cursor cursor = database.rawQuery("SELECT alt_calculated_hash FROM assignment_nugget WHERE assign_id = ? LIMIT 1", new String[]{"" + assignID});
		if(cursor != null){
			if(cursor.moveToFirst())
				hash = cursor.getString(0);
			cursor.close();
		}
		
		return hash;
	}
	
	public long getLongUserPreference(int userID, String prefKey, long defaultValue)
	{
		String value = getUserPreference(userID, prefKey);
		
		if(value == null )
		{
			createUserPreference(userID, prefKey, defaultValue + "");
			value = defaultValue  + "";
		}
		
		try{
			return Long.parseLong(value);
		}catch(Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Gets all available media categories.
	 * @return An ArrayList of MediaCategory objects.
	 */
	public ArrayList<MediaCategory> getMediaCategories()
	{
		// Sorted by name. With no categories the list is empty, never null.
		ArrayList<MediaCategory> arrMediaCategories = new ArrayList<>();

		Cursor cursor = database.rawQuery("SELECT mc.media_category_id, mc.media_category_name, mc.media_category_description," +
				"mc.media_category_tag " +
				"FROM media_category mc ORDER BY mc.media_category_name ASC", new String[0]);
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				int categoryId = cursor.getInt(0);
				String categoryName = cursor.getString(1);
				String categoryDescription = cursor.getString(2);
				String categoryTag = cursor.getString(3);

				MediaCategory mediaCategory = new MediaCategory(categoryId, categoryName, categoryDescription, categoryTag);
				arrMediaCategories.add(mediaCategory);
			}
			cursor.close();
		}

		return arrMediaCategories;
	}
	
	public MyStatus getMyStatus(int userID){
		
		MyStatus myStatus = new MyStatus();
		
		myStatus.setNuggets(getMyStatusAssignments(userID, "nuggets"));
		myStatus.setCourses(getMyStatusAssignments(userID, "courses"));
		myStatus.setAssessmentSets(getMyStatusAssignments(userID, "testsets"));
		myStatus.setSkillProfiles(getMyStatusAssignments(userID, "skillprofiles"));
		
		return myStatus;
	}

	public void deleteRedundantUsers(ArrayList<Integer> arrUserIDs, int customerGroupID){
		
		startTransaction();
		
		try{
			
			String strUserIDs = "";
			boolean isFirst = true;
			
			int size = arrUserIDs.size();
			int i = 0;
			// One slot per user id plus one for the group id.
			String[] args = new String[size + 1];
			for(int userID : arrUserIDs){
				
				if(!isFirst)
					strUserIDs += ", ";
				
				strUserIDs += "?";
				isFirst = false;
				args[i] = userID + "";
				i++;
			}
			args[i] = customerGroupID + "";
			
			// The placeholders take the user ids in list order, and the group id is bound last to
			// the trailing ?. An empty list gives NOT IN (), which matches every user in the
			// group.
			Cursor cursor = database.rawQuery("SELECT u.user_id FROM user u, user_group ug WHERE u.user_id = ug.user_id AND u.user_id NOT IN (" + strUserIDs + ") AND ug.group_id = ? ", args);
			if(cursor != null){
				while(cursor.moveToNext()){
					int userID = cursor.getInt(0);
					database.delete("user", "user_id = ? ", new String[]{ userID + "" });
					database.delete("groups", "group_id != ? ", new String[] { customerGroupID+"" } );
					database.delete("user_group", "group_id = ? AND user_id = ? ", new String[] { customerGroupID+"", userID+"" } );
				}
				
				cursor.close();
			}
				
		}finally {
			finishTransaction();
		}
	}
	
	/**
	 * Turns a comma-separated id string into "?, ?" placeholders and appends the trimmed ids to
	 * args in the same order, after whatever args already holds. Blank entries are skipped, so "
	 * 4, ,7" gives "?, ?" and adds "4" and "7". Null or all-blank input gives "".
	 */
	private static String idPlaceholders(String ids, ArrayList<String> args){
		StringBuilder sb = new StringBuilder();
		if(ids != null){
			for(String id : ids.split(",")){
				String v = id.trim();
				if(v.length() == 0)
					continue;
				if(sb.length() > 0)
					sb.append(", ");
				sb.append("?");
				args.add(v);
			}
		}
		return sb.toString();
	}
	
	public void deleteSkillProfiles(int userID, String strSkillProfileIDs){
		
		ArrayList<String> args = new ArrayList<String>();
		args.add("" + userID);
		// If no ids survive, the clause becomes IN (), which SQLite treats as an empty list, so
		// nothing is deleted.
		String in = idPlaceholders(strSkillProfileIDs, args);
		database.delete("user_skill_profile", "user_id = ? AND skill_profile_id IN (" + in + ")", args.toArray(new String[0]));
		deleteRedundantSkillProfiles();
	}
	
	public void deleteTests(int userID, String strTestIDS){
		
		ArrayList<String> args = new ArrayList<String>();
		args.add("" + userID);
		String in = idPlaceholders(strTestIDS, args);
		database.delete("user_test", "user_id = ? and test_id IN (" + in + ")", args.toArray(new String[0]));
		deleteRedundantTests();
	}
	
	public void deleteUnusedMediaCategories(final String strMediaCategoryIDs) {
		ArrayList<String> args = new ArrayList<String>();
		String in = idPlaceholders(strMediaCategoryIDs, args);
		// With null or blank input the clause becomes NOT IN (), which SQLite treats as an empty
		// list, so every media category is deleted.
		database.delete("media_category", "media_category_id NOT IN (" + in + ")", args.toArray(new String[0]));
	}
	
	public void deleteUserAssignEquivalencies(int userID, String assignType, int assignID){
	
		database.delete("assignment_equivalencies", "user_id = ? AND assign_type = ? AND assign_id = ? ", 
				new String[] {"" + userID, assignType, "" + assignID});
	}
	
	public void deleteUserMedia(int userID, String filename){
		
		database.delete("user_media", "user_id = ? AND user_media_filename = ?", new String[] {"" + userID, filename});
	}
	
	public void deleteUserOpui(ArrayList<Integer> arrShortcutIDs, int userID) {
		
		try {
		
			startTransaction();
			
			int size = arrShortcutIDs.size();
			int i = 0;
			String[] args = new String[size + 1];
			
			String strShortcutIDs = "";
			boolean isFirst = true;
			
			for(int shortcutID : arrShortcutIDs){
				if(!isFirst){
					strShortcutIDs += ", ";
				}
				
				strShortcutIDs += "?";
				isFirst = false;
				args[i] = shortcutID + "";
				i++;
			}
			
			args[i] = userID + "";
			
			Cursor cursor = database.rawQuery("SELECT uo.opui_id FROM user_opui uo join opui o on (o.opui_id = uo.opui_id)" +
					"WHERE o.opui_shortcut_id IN (" + strShortcutIDs + ") AND uo.user_id = ? ", args);

			// Read for the signed-in user from PrefsUtils, not for the userID argument. A missing
			// value is stored as -1.
			int prefID = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
			if(cursor != null){
			
				while(cursor.moveToNext()){
					int opuiID = cursor.getInt(0);
					
					// Reset the preferred shortcut when it is being removed
					if(prefID == opuiID){
						rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
					}
					database.delete("user_opui", "opui_id = ? and user_id = ?", new String[]{ opuiID + "" , userID + "" });
				}
				
				cursor.close();
			}
			
		}catch(Exception e){
		}finally{
			// Errors above are swallowed, and this still commits whatever deletes already ran.
			finishTransaction();
		}
		
		// Runs only after the transaction has been closed.
		deleteRedundantOpui(userID);
		
	}
	
	public void deleteUserPendingUpdate(int pendingUpdateID){
		database.delete("user_pending_update", "user_pending_update_id = ?", new String[] {"" + pendingUpdateID});
	}
	
	public void deleteUserPendingUpload(String mediaFile){
		startTransaction();
		
		database.delete("user_pending_upload", "file_path = ? ", new String[] {mediaFile});
		
		finishTransaction();
	}
	
	public boolean deleteUserQuestionAnswer(int userID, String assignType, int assignID, int questionID, ArrayList<Answer> arrAnswers){
			
		boolean success = true;
		
		try{
			
			// Stops at the first failing answer and returns false. Answers deleted before it stay
			// deleted.
			for(Answer answer : arrAnswers){
				deleteUserQuestionAnswer(userID, assignType, assignID, questionID, answer.getId());
			}
			
		}catch(Exception e){
			success = false;
		}
		
		return success;
	}
	
	public void deleteUserUpdates(int userID, String strUpdateIDs){
		ArrayList<String> args = new ArrayList<String>();
		args.add("" + userID);
		String in = idPlaceholders(strUpdateIDs, args);
		database.delete("user_pending_update", "user_id = ? AND user_pending_update_id IN (" + in + ")", args.toArray(new String[0]));
	}
	
	public void deleteXAPIUpdates(int userID, String strIDs){
		
		ArrayList<String> args = new ArrayList<String>();
		args.add("" + userID);
		String in = idPlaceholders(strIDs, args);
		// A null strIDs drops the IN filter and deletes all of the user's xapi rows. An empty but
		// non-null string keeps IN (), which deletes nothing.
		database.delete("xapi", 
				"userid = ? " + ((strIDs != null) ? "AND id IN (" + in + ")" : "") 
				, args.toArray(new String[0]));		
	}
	
	public boolean doesUserExistLocally(int userID){
	
		boolean exists = false;
		
		// Loads every local user and scans them, rather than querying by id.
		ArrayList<User> arrUsers = getUsers();
		for(User user : arrUsers){
			if(user.getUserID() == userID){
				exists = true;
				break;
			}
		}
		
		return exists;
	}
	
	/**
	 * Always marks the transaction successful before ending it, so any work done before an
	 * exception in the caller is committed and never rolled back. It does nothing when the
	 * database is closed or no transaction is open, and it swallows its own errors.
	 */
	public void finishTransaction(){
		try{
			if(database.isOpen()){
				if(database.inTransaction()){
					database.setTransactionSuccessful();
					database.endTransaction();
				}
			}
			
		}catch(Exception e){
		}
	}

	public ArrayList<Announcement> getAnnouncements(int custID){
		return getAnnouncements(custID, false);
	}





    /*
     * Read helpers over the SQLite database held in the public field, which must be set before any
     * method runs. Every query binds its values as strings through rawQuery, so numbers are passed as
     * id + "".
     */


    //*******get methods to return lists

    public ArrayList<Activity> getUserActivities(int userId,String contentType) {
        // Delegates to the full overload with -1 and both flags false, so only the content type
        // narrows the result.
        return getUserActivities(userId, -1, false, false, contentType);
    }

    /**
     * Returns 0 when no user_session row matches the user.
     */
    public int getSyncCount(int userId) {
        ensureUserSession(userId);
        Cursor cursor = database
                .rawQuery(
                        "SELECT user_session_sync_count FROM user_session WHERE user_id = ? LIMIT 1",
                        new String[]{userId + ""});
        int id=0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Returns the first row the overload yields for this id, or null when it yields null or an
     * empty list.
     */
    public Activity getUserActivity(int userId,int activityId) {
        ArrayList<Activity> activityArrayList=getUserActivities( userId, activityId, false, false, null);
        if (activityArrayList !=null && activityArrayList.size()>0) {
            return  activityArrayList.get(0);
        }
        return null;
    }

    /**
     * Builds the question with this user's recorded answers rather than the full answer set.
     * Returns null when no question row matches, and then skips the answer and parameter queries.
     */
    public Question getUserAnswersForQuestion(int userId,int questionId, String contentType, int contentId) {
        Cursor cursor;
        String query = "SELECT question_id, question_type, question_text, question_asset_id, question_remediation_correct, question_remediation_wrong, question_comment_tag " +
                "FROM question " +
                "WHERE question_id = ?" +
                "LIMIT 1";

        cursor=database.rawQuery(query,new String[]{questionId+""});
        boolean dataPopulated=false;
        int type=0, assetId=0;
        String questionText = "", remediationCorrectText = "", remediationWrongText = "", commentTag = "";
        if(cursor!=null){
            if(cursor.moveToFirst()){
                type=cursor.getInt(1);
                questionText=cursor.getString(2);
                assetId=cursor.getInt(3);
                remediationCorrectText=cursor.getString(4);
                remediationWrongText=cursor.getString(5);
                commentTag=cursor.getString(6);
                dataPopulated=true;
            }
            cursor.close();
        }
        Question question = null;
        if (dataPopulated) {
            // The answer text and comment come from the user's row (ua). The id and correctness
            // come from the joined question_answer row. Answers are ordered by sequence, with the
            // id breaking ties.
            query = "SELECT qa.question_answer_id, ua.question_answer_text, qa.question_answer_correct, ua.question_answer_comment_text " +
                   "FROM user_question_answer ua left join question_answer qa on (ua.question_answer_id = qa.question_answer_id) " +
                   "WHERE ua.question_id = ? AND ua.user_id = ? " +
                    (contentType == null ? "" : " AND content_type = ? AND content_id = ? ") +
                   "ORDER BY qa.question_answer_sequence, qa.question_answer_id ";
            // The number of bound values must match the placeholders: two without a content
            // filter, four with one. Changing the filter clause means changing both arrays.
            cursor = contentType == null ? database.rawQuery(query, new String[]{questionId + "", userId + ""}) : database.rawQuery(query, new String[]{questionId + "", userId + "", contentType, contentId + ""});


            ArrayList<Answer> answers=new ArrayList<>();
            if (cursor!=null) {
                while (cursor.moveToNext()) {
                    Answer answer=new Answer(
                            cursor.getInt(0),
                            cursor.getInt(2) == 1,
                            cursor.getString(1),
                            cursor.getString(3),
                            0,
                            false
                    );
                    answers.add(answer);
                }
                cursor.close();
            }

            // UI parameters are looked up under user id "0", not the caller's id. Because of LIMIT
            // 1, the map holds at most one key/value pair.
            HashMap<String, String> params = new HashMap<>();
            cursor = database.rawQuery(
                    "SELECT `key`, value " +
                            "FROM ui_params " +
                            "WHERE user_id = ? AND assign_id = ? AND assign_type = ? " +
                            "LIMIT 1"
                    , new String[]{"0", questionId + "", "question"}
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    params.put(cursor.getString(0), cursor.getString(1));
                }
            }
            cursor.close();

            question=new Question(questionId,type,questionText,assetId,remediationCorrectText,remediationWrongText,commentTag,answers,params);
        }

        return question;
    }

    /**
     * Returns the user's stream entries newest first, or an empty list when there are none.
     */
    public ArrayList<StreamEntry> getUserActivityStream(int userId){
        ArrayList<StreamEntry> entries=new ArrayList<StreamEntry>();
        String sql="SELECT stream_id, entry_id, user_id, entry_user_id, entry_user_name, entry_timestamp, entry_action, entry_event, entry_game, entry_gap" +
                " FROM activity_stream"+
                " WHERE user_id = ?"+
                " ORDER BY entry_timestamp desc ";
        Cursor cursor=database.rawQuery(sql,new String[]{userId+""});
        if(cursor!=null){
            while(cursor.moveToNext()){
                StreamEntry entry=new StreamEntry(cursor.getInt(0),cursor.getInt(1),cursor.getInt(2),cursor.getInt(3),
                        cursor.getString(4),cursor.getLong(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getInt(9));
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * When unReadOnly is true, only announcements whose viewed flag is 0 are counted.
     */
    public int getNumOfAnnouncements(int userId, boolean unReadOnly) {
        String query = "SELECT COUNT(*) FROM user_announcement WHERE user_id = ?" + (unReadOnly ? " AND user_announce_is_viewed = 0" : "");
        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if(cursor != null) {
            if(cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    public int getNumOfNotifications(int userId, boolean unReadOnly) {
        String query = "SELECT COUNT(*) FROM user_notification WHERE user_id = ?" + (unReadOnly ? " AND user_notify_is_viewed = 0" : "");
        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if(cursor != null) {
            if(cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Returns null when the user has no link to this announcement. Both dates must be in
     * "yyyy-MM-dd HH:mm:ss" form for Converter to parse them.
     */
    public Announcement getUserAnnouncement(int userId, int id) {
        Announcement announcement = null;

        String query = "SELECT a.announce_id, a.announce_start_date, a.announce_end_date," +
                "a.announce_name, a.announce_text, a.announce_author, a.announce_urgent, ua.user_announce_is_viewed " +
                "FROM user_announcement ua, announcement a " +
                "WHERE ua.user_id = ? AND ua.announce_id = a.announce_id AND a.announce_id = ? " +
                "LIMIT 1";

        Cursor cursor;
        cursor = database.rawQuery(query, new String[]{userId + "", id + ""});

        if (cursor != null) {
            if (cursor.moveToNext()) {
                // The constructor takes the viewed flag (column 7) fourth, ahead of name, text and
                // author, so this order differs from the SELECT order.
                announcement = new Announcement(cursor.getInt(0), Converter.INSTANCE.string2Date(cursor.getString(1), "yyyy-MM-dd HH:mm:ss"),
                        Converter.INSTANCE.string2Date(cursor.getString(2), "yyyy-MM-dd HH:mm:ss"), cursor.getInt(7) == 1,
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6) == 1);
            }

            cursor.close();
        }

        return announcement;
    }


    /**
     * Same as getUserAnswersForQuestion, but it returns every defined answer for the question with
     * an empty comment, and it does not depend on any user.
     */
    public Question getQuestion(int questionId) {
        Cursor cursor;
        String query = "SELECT question_id, question_type, question_text, question_asset_id, question_remediation_correct, question_remediation_wrong, question_comment_tag " +
                "FROM question " +
                "WHERE question_id = ? " +
                "LIMIT 1";

        cursor = database.rawQuery(query, new String[]{questionId + ""});
        boolean dataPopulated = false;
        int type = 0, assetId = 0;
        String questionText = "", remediationCorrectText = "", remediationWrongText = "", commentTag = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                type = cursor.getInt(1);
                questionText = cursor.getString(2);
                assetId = cursor.getInt(3);
                remediationCorrectText = cursor.getString(4);
                remediationWrongText = cursor.getString(5);
                commentTag = cursor.getString(6);
                dataPopulated = true;
            }
            cursor.close();
        }
        Question question = null;
        if (dataPopulated) {
            query = "SELECT question_answer_id, question_answer_text, question_answer_correct " +
                    "FROM question_answer " +
                    "WHERE question_id = ? " +
                    "ORDER BY question_answer_sequence, question_answer_id ";

            cursor = database.rawQuery(query, new String[]{questionId + ""});

            ArrayList<Answer> answers = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Answer answer = new Answer(
                            cursor.getInt(0),
                            cursor.getInt(2) == 1,
                            cursor.getString(1),
                            "",
                            0,
                            false
                    );

                    answers.add(answer);
                }

                cursor.close();
            }


            // As above, parameters are read under user id "0", and at most one row is read.
            HashMap<String, String> params = new HashMap<>();
            cursor = database.rawQuery(
                    "SELECT `key`, value " +
                            "FROM ui_params " +
                            "WHERE user_id = ? AND assign_id = ? AND assign_type = ? " +
                            "LIMIT 1"
                    , new String[]{"0", questionId + "", "question"}
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    params.put(cursor.getString(0), cursor.getString(1));
                }
            }
            cursor.close();

            question = new Question(questionId, type, questionText, assetId, remediationCorrectText, remediationWrongText, commentTag, answers, params);
        }

        return question;
    }


    /**
     * The id is taken from the argument rather than column 0. Scores, time and dates all come back
     * as strings. Returns null when this user has no row for the sco.
     */
    public ScormSco getScoById(String scoId, int userId) {
        ScormSco sco = null;

        String query = "SELECT sco_id, sco_launch, sco_title, sco_lesson_location, sco_data_from_lms, sco_core_entry, sco_lesson_status, " +
                "sco_suspend_data, sco_user_score, sco_time_spent,sco_max_score,sco_min_score,sco_exit_code, sco_first_access_date, user_id " +
                "FROM sco " +
                "WHERE sco_id = ? and user_id = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{scoId, userId + ""});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sco = new ScormSco(
                        scoId,
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getString(13),
                        cursor.getString(14)
                );
            }
            cursor.close();
        }

        return sco;
    }

    /**
     * assignName is matched against assign_type, not against assign_name. Each row runs a further
     * query for its tests while this cursor is still open.
     */
    public ArrayList<MyStatusItem> getMyStatusAssignments(int userId, String assignName) {
        Cursor cursor = null;
        ArrayList<MyStatusItem> list = new ArrayList<>();

        cursor = database.rawQuery("SELECT assign_id, assign_type, assign_name, user_assign_status " +
                "FROM my_status_assignment " +
                "WHERE user_id = ? AND assign_type = ? ", new String[]{userId + "", assignName});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String type = cursor.getString(1);
                list.add(new MyStatusItem(
                        id,
                        cursor.getString(2),
                        cursor.getInt(3),
                        getMyStatusTests(userId, id, type)
                ));
            }
            cursor.close();
        }

        return list;
    }

    /**
     * The status (column 2) is passed fifth, after last score and attempt, so the constructor
     * order differs from the SELECT order. Review is true only when stored as 1.
     */
    public ArrayList<MyStatusTest> getMyStatusTests(int userId, int assignId, String type) {
        Cursor cursor = null;
        ArrayList<MyStatusTest> list = new ArrayList<>();

        cursor = database.rawQuery("SELECT test_id, test_name, user_test_status," +
                        " user_test_last_score, user_test_attempt, user_test_review " +
                        "FROM my_status_assignment_test " +
                        "WHERE user_id = ? AND assign_id = ? AND assign_type = ? ",
                new String[]{userId + "", assignId + "", type});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                MyStatusTest test = new MyStatusTest(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(2),
                        cursor.getInt(5) == 1
                );
                list.add(test);
            }
            cursor.close();
        }

        return list;
    }




    /**
     * incompleteOnly excludes rows whose status is 'Completed' or 'Participated'. A null or empty
     * activityTypes adds no type filter.
     */
    public int getNumOfActivities(int userId, String[] activityTypes, boolean incompleteOnly) {
        String query = "SELECT COUNT(*) " +
                "FROM user_activity ua, activity a " +
                "WHERE ua.activity_id = a.activity_id " +
                "AND ua.user_id = ? " +
                (incompleteOnly ? " AND user_activity_status != 'Completed' AND user_activity_status != 'Participated' " : "");


        String whereCondition = "";
        int i = 0;
        // One slot holds the user id and one slot holds each type. For example, {"a", "b"} gives
        // params [userId, "a", "b"] and the clause "IN (?,?)".
        String[] queryParams = new String[1 + (activityTypes != null ? activityTypes.length : 0)];
        queryParams[i++] = userId + "";

        if (activityTypes != null) {
            for (String activityType : activityTypes) {
                queryParams[i++] = activityType;
                // the first type follows the user id parameter
                if (i == 2) {
                    whereCondition += "?";
                } else {
                    whereCondition += ",?";
                }
            }
        }

        query += (whereCondition != null && !whereCondition.equals("") ? " AND a.activity_type IN (" + whereCondition + ")" : "");


        // With no types, only the user id is bound, so the placeholder count still matches.
        Cursor cursor = database.rawQuery(query, (whereCondition == null || whereCondition.equals("") ? new String[]{userId + ""} : queryParams));

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * When incompleteOnly is true, only assignments whose status is 6 are counted.
     */
    public int getNumOfAssignments(int userId, boolean incompleteOnly) {
        String query = "SELECT COUNT(*) " +
                "FROM user_assignment " +
                "WHERE user_id = ?" + (incompleteOnly ? " AND user_assign_status = 6" : "");

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    public int getNumOfAssignmentsInUserPlaylist(int userId, int playlistId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_playlist_assignment " +
                "WHERE user_id = ? and user_playlist_id = ?";


        Cursor cursor = database.rawQuery(query, new String[]{userId + "", playlistId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }



    public int getNumOfAssignmentsInUserGroupPlaylist(int playlistId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_group_playlist_assignment " +
                "WHERE user_group_playlist_id = ?";

        Cursor cursor = database.rawQuery(query, new String[]{playlistId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }



    public int getNumOfSkillProfiles(int userId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_skill_profile " +
                "WHERE user_id = ?";

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Only playlists with user_playlist_is_sync = 0 are counted.
     */
    public int getNumOfUserPlaylists(int userId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_playlist " +
                "WHERE user_id = ? AND user_playlist_is_sync=0 ";

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }



    public int getNumOfUserGroupPlaylists(int userId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_group_playlist " +
                "WHERE user_id = ?";

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Counts the user's rows in user_opui; the ORDER BY has no effect on a single COUNT row.
     */
    public int getNumOfUserShortuts(int userId) {
        String query = "SELECT COUNT(*) " +
                "FROM user_opui uo " +
                "WHERE uo.user_id = ?" +
                " ORDER BY uo.user_opui_sequence ASC";

        Cursor cursor = database.rawQuery(query, new String[]{userId + ""});

        int res = 0;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                res = cursor.getInt(0);
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Looks the row up by opui_shortcut_id. Returns "" when no row matches.
     */
    public String getOpuiDownloadedHash(int opuiId) {
        String query = "SELECT opui_downloaded_hash " +
                "FROM opui " +
                "WHERE opui_shortcut_id = ? " +
                "LIMIT 1";


        Cursor cursor = database.rawQuery(query, new String[]{opuiId + ""});
        String hash = "";

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                hash = cursor.getString(0);
            }
            cursor.close();
        }

        return hash;
    }

    /**
     * Returns 0 when no row matches the shortcut id.
     */
    public int getOpuiDownloadedFilesize(int opuiId) {

        String query = "SELECT opui_downloaded_filesize " +
                "FROM opui " +
                "WHERE opui_shortcut_id = ? " +
                "LIMIT 1";

        Cursor cursor = database.rawQuery(query, new String[]{opuiId + ""});
        int filesize=0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                filesize= cursor.getInt(0);
            }
            cursor.close();
        }

        return filesize;
    }

    /**
     * SELECT * ties this to the table's column order: id at 0, a string at 2 and an int at 3. The
     * code argument is used in place of column 1. Returns null when the code is not found.
     */
    public Language getRegistrationLanguage(String code) {
        String query = "SELECT * FROM registration_language WHERE language_code = ? LIMIT 1";
        Cursor cursor = database.rawQuery(query, new String[]{code});
        Language language = null;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                language = new Language(
                        cursor.getInt(0),
                        code,
                        cursor.getString(2),
                        cursor.getInt(3),
                        ""
                );
            }
            cursor.close();
        }

        return language;
    }

    /**
     * Returns null, not an empty Languages, when the table has no rows.
     */
    public Languages getRegistrationLanguages() {
        ArrayList<Language> languageList = new ArrayList<>();

        String query = "SELECT * FROM registration_language ";
        Cursor cursor = database.rawQuery(query, new String[]{});
        boolean isValid = false;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                languageList.add(new Language(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        ""
                ));
                isValid = true;
            }
            cursor.close();
        }

        if (isValid)
            return new Languages(languageList);

        return null;
    }

    /**
     * A missing preference is written with the default before the default is returned, so this
     * read can insert a row. Later calls then return the stored value.
     */
    public String getStringUserPreference(int userId, String prefName, String defaultValue) {
        String prefValue = getUserPreference(userId, prefName);

        if (prefValue == null) {
            createUserPreference(userId, prefName, defaultValue);
            prefValue = defaultValue;
        }

        return prefValue;
    }


    /**
     * Same create-on-miss behaviour as the user version, keyed by customer.
     */
    public String getStringCustomerPreference(int customerId, String prefName, String defaultValue) {
        String prefValue = getCustomerPreference(customerId, prefName);

        if (prefValue == null) {
            createCustomerPreference(customerId, prefName, defaultValue);
            prefValue = defaultValue;
        }
        return prefValue;
    }


    /**
     * The access map string is passed through as stored. An empty list means the user has no rows.
     */
    public ArrayList<AccessHours> getUserAccessHours(int userId) {
        ArrayList<AccessHours> accessHoursList=new ArrayList<>();
        String sql="SELECT user_access_year, user_access_week, user_access_access_map FROM user_access_hours WHERE user_id = ?";
        Cursor cursor=database.rawQuery(sql,new String[]{userId+""});
        if(cursor!=null){
            while(cursor.moveToNext()){
                AccessHours accessHours=new AccessHours(cursor.getInt(0),cursor.getInt(1),cursor.getString(2));
                accessHoursList.add(accessHours);
            }
            cursor.close();
        }
        return accessHoursList;
    }

    public ArrayList<Notification> getNotifications(int userId){
        // Delegates with false for the overload's flag.
        return getNotifications(userId, false);
    }



    /*
     * Read access to the local SQLite store for user assignments, prerequisites, tests, users and
     * e-book bookmarks and notes. Numeric ids are bound as strings through the ? placeholders, and
     * each reader closes its cursor once it has read its rows.
     */

    /**
     * Builds the typed assignment for one user, id and type, or returns null. Any exception
     * inside, including a bad ext_survey value or a found row whose type has no branch below, is
     * swallowed and turns into a null result.
     */
    public Assignment getUserAssignment(int userId, int id, String type) {
        // set once the assignment row has been found
        boolean assignSequence = false;
        String assignName = "";
        String assignDescription = "";
        int assignDuration = 0;
        int assignFileSize = 0;
        int assignImageSize = 0;
        boolean assignOptional = false;
        String assignHash = "";
        int assignStatus = 6;
        int gameScore = 0;
        String gameScoreType = "";
        boolean assignAllowRating = false;
        double assignRating = 0.0d;
        int assignLinkedForum = 0;
        int assignAttestId = 0;
        String assignAttestMessage = "";
        String metatags = "";
        String displayTags = "";
        double userRating = 0.0d;
        boolean wifiOnly = false;
        String duePre = "";
        String courseType = "";
        String xapiLaunchUrl = "";
        String image = "";
        boolean favorite = false;
        String favoriteDate = "";
        String language = "";
        int durationSecs = 0;
        boolean requiredTime = false;
        String notes = "";
        ArrayList<Integer> tests = new ArrayList();
        ArrayList<TestInfo> testInfos = new ArrayList();
        String assignedDate = "";
        String completedDate = "";
        String availFrom = "";
        String availTo = "";
        boolean recommended = false;
        int recommendedById = 0;
        String recommendedByName = "";
        String recommendedDate = "";
        String foreignSource = "";
        boolean equivalentCompletion = false;
        String userLike = "";
        int likes = 0;
        String mobileBrowser = "";
        int templateId = 0;
        String cmi5Json = "";
        String cmi5Html = "";
        JsonObject extSurvey = new JsonObject();
        try {
            // Stays true unless the assignment row supplies a value.
            boolean approved = true;
            if (type.equals("activity")) {
                Activity activity = getUserActivity(userId, id);
                if (activity == null) {
                    return null;
                }
                // Activities are built from getUserActivity and return early. They skip the tests,
                // custom fields, equivalencies and badge loaded for the other types.
                Assignment activityContent = new Assignment(userId, id, type, activity.getName(), true, false);
                activityContent.setDescription(activity.getDescription());
                // The status stays at the initial 6 unless the activity reports "Completed", in
                // which case it becomes 2.
                if (activity.getActivityStatus().equals("Completed")) {
                    assignStatus = 2;
                }
                activityContent.setStatus(assignStatus);
                activityContent.setMetatags(activity.getMetatags());
                return activityContent;
            }
            // The getters below read by position, so the select list order is the contract. Adding
            // or moving a column means renumbering every index from that point on.
            Cursor cursor = this.database
                    .rawQuery("SELECT a.assign_name, a.assign_desc, a.assign_duration, a.assign_file_size, a.assign_image_size, ua.user_assign_optional, a.assign_hash, ua.user_assign_status, a.assign_game_score, a.assign_allow_rating, a.assign_rating, a.assign_linked_forum, a.assign_attest_id, a.assign_attest_msg, a.assign_metatags, ua.user_rating, a.wifi_only, a.assign_due_date, a.course_type, a.xapi_launch_url, a.assign_image, ua.user_favorite, ua.user_favorite_date, ua.user_assign_approved,a.assign_game_score_type, a.language, a.assign_duration_secs, a.required_time, ua.user_notes, a.assign_display_tags,ua.user_assigned_date, ua.user_completed_date, ua.user_avail_end,ua.user_access_ends, ua.user_recommended, ua.user_recommended_by_id, ua.user_recommended_by_name, ua.user_recommended_date, a.foreign_source, a.equivalent_completion, ua.user_like, a.likes, a.mobile_browser, a.template_id, a.ext_survey, ua.cmi5_json, ua.cmi5_html FROM assignment a, user_assignment ua WHERE ua.user_id = ? AND ua.assign_id = a.assign_id AND ua.assign_type = a.assign_type AND a.assign_id = ? AND a.assign_type = ? LIMIT 1",
                            new String[]{userId + "", id + "", type});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    assignSequence = true;

                    assignName = cursor.getString(0);
                    assignDescription = cursor.getString(1);
                    assignDuration = cursor.getInt(2);
                    assignFileSize = cursor.getInt(3);
                    assignImageSize = cursor.getInt(4);
                    assignOptional = cursor.getInt(5) == 1;
                    assignHash = cursor.getString(6);
                    assignStatus = cursor.getInt(7);
                    gameScore = cursor.getInt(8);
                    assignAllowRating = cursor.getInt(9) == 1;
                    assignRating = cursor.getDouble(10);
                    assignLinkedForum = cursor.getInt(11);
                    assignAttestId = cursor.getInt(12);
                    assignAttestMessage = cursor.getString(13);
                    metatags = cursor.getString(14);
                    userRating = cursor.getDouble(15);
                    wifiOnly = cursor.getInt(16) == 1;
                    duePre = cursor.getString(17);
                    courseType = cursor.getString(18);
                    xapiLaunchUrl = cursor.getString(19);
                    image = cursor.getString(20);
                    favorite = cursor.getInt(21) == 1;
                    favoriteDate = cursor.getString(22);
                    approved = cursor.getInt(23) == 1;
                    gameScoreType = cursor.getString(24);
                    language = cursor.getString(25);
                    durationSecs = cursor.getInt(26);
                    requiredTime = cursor.getInt(27) == 1;
                    notes = cursor.getString(28);
                    displayTags = cursor.getString(29);
                    assignedDate = cursor.getString(30);
                    completedDate = cursor.getString(31);
                    availFrom = cursor.getString(32);
                    availTo = cursor.getString(33);
                    recommended = cursor.getInt(34) == 1;
                    recommendedById = cursor.getInt(35);
                    recommendedByName = cursor.getString(36);
                    recommendedDate = cursor.getString(37);
                    foreignSource = cursor.getString(38);
                    equivalentCompletion = cursor.getInt(39) == 1;
                    userLike = cursor.getString(40);
                    likes = cursor.getInt(41);
                    mobileBrowser = cursor.getString(42);
                    templateId = cursor.getInt(43);
                    // Rows that predate the upgrade to 130 hold '' and keep the empty survey. Any
                    // other value that is not a JSON object throws here, so the whole assignment
                    // comes back null.
                    if (!cursor.getString(44).isEmpty()) {
                        extSurvey = JsonParser.parseString(cursor.getString(44)).getAsJsonObject();
                    }
                    cmi5Json = cursor.getString(45);
                    cmi5Html = cursor.getString(46);
                }
                cursor.close();
            }
            Assignment assignment = null;
            if (assignSequence) {
                // Tests come back in sequence_id order. tests and testInfos are filled together,
                // so index i in both lists refers to the same test.
                Cursor c1 = this.database.rawQuery("SELECT at.test_id, ut.user_test_status, ut.user_test_attempts, ut.user_test_last_score, ut.user_test_restart_number FROM assignment_test at, user_test ut WHERE ut.user_id = ? AND ut.test_id = at.test_id AND at.assign_id = ? AND at.assign_type = ? AND ut.content_type = at.assign_type AND ut.content_id = at.assign_id ORDER BY sequence_id ASC",
                        new String[]{userId + "", id + "", type});
                if (c1 != null) {
                    while (c1.moveToNext()) {
                        tests.add(c1.getInt(0));
                        // The TestInfo arguments are not in column order: test_id, attempts (col
                        // 2), status (col 1), last score (col 3), restart number (col 4).
                        testInfos.add(new TestInfo(c1.getInt(0), c1.getInt(2), c1.getInt(1), c1.getInt(3), c1.getInt(4)));
                    }
                    c1.close();
                }
                String assignNuggetType;
                String assignNuggetFilename;
                int altFileSize;
                String altFilename;
                int altLockerId;
                String altHash;
                String altCalculatedHash;
                String mimeType;
                // When no assignment_nugget row exists, the nugget is still built, with the empty
                // and zero defaults set here.
                if (type.equals("nugget")) {
                    assignNuggetType = "";
                    assignNuggetFilename = "";
                    altFileSize = 0;
                    altFilename = "";
                    altLockerId = 0;
                    altHash = "";
                    altCalculatedHash = "";
                    mimeType = "";
                    Cursor c = this.database
                            .rawQuery("SELECT assign_nugget_type, assign_nugget_filename, alt_filesize, alt_filename, alt_locker_id, alt_hash, alt_calculated_hash, mime_type FROM assignment_nugget WHERE assign_id = ? LIMIT 1", new String[]{id + ""});
                    if (c != null) {
                        if (c.moveToFirst()) {
                            assignNuggetType = c.getString(0);
                            assignNuggetFilename = c.getString(1);
                            altFileSize = c.getInt(2);
                            altFilename = c.getString(3);
                            altLockerId = c.getInt(4);
                            altHash = c.getString(5);
                            altCalculatedHash = c.getString(6);
                            mimeType = c.getString(7);
                        }
                        c.close();
                    }
                    assignment = new Nugget(userId, id, assignName, assignDescription, assignDuration, assignStatus, approved, assignNuggetType, assignNuggetFilename,
                            assignHash, assignOptional, assignFileSize, image, assignImageSize, gameScore, gameScoreType, metatags, displayTags, assignAllowRating, assignRating,
                            userRating, assignLinkedForum, assignAttestId, assignAttestMessage, wifiOnly, duePre, altFilename, altHash, altCalculatedHash, altFileSize,
                            altLockerId, favorite, favoriteDate, language, durationSecs, requiredTime, notes, tests, testInfos, assignedDate, completedDate, availFrom, availTo,
                            recommended, recommendedById, recommendedByName, recommendedDate, foreignSource, mimeType, equivalentCompletion, userLike, likes, mobileBrowser, extSurvey);
                } else if (type.equals("course")) {
                    assignment = new Course(userId, id, assignName, assignDescription, assignDuration, assignStatus, approved, assignHash, assignOptional, assignFileSize,
                            image, assignImageSize, gameScore, gameScoreType, metatags, displayTags, assignAllowRating, assignRating, userRating, assignLinkedForum, assignAttestId,
                            assignAttestMessage, wifiOnly, duePre, courseType, xapiLaunchUrl, favorite, favoriteDate, language, durationSecs, requiredTime, notes, tests,
                            testInfos, assignedDate, completedDate, availFrom, availTo, recommended, recommendedById, recommendedByName, recommendedDate, foreignSource,
                            equivalentCompletion, userLike, cmi5Json, cmi5Html, likes, mobileBrowser, extSurvey);
                } else if (type.equals("scorm")) {
                    // When no assignment_scorm_course row exists, these defaults are used.
                    String assignScormCourseVersion = "";
                    String assignScormCourseUserName = "";
                    String assignScormCourseCustId = "";
                    String assignScormCourseUserId = "";
                    String assignScormCourseScormId = "";
                    boolean finishClose = false;
                    Cursor c2 = this.database.rawQuery("SELECT assign_scorm_course_version, assign_scorm_course_user_name, assign_scorm_course_cust_id, assign_scorm_course_user_id, assign_scorm_course_scorm_id, assign_scorm_finish_close FROM assignment_scorm_course WHERE assign_id = ? LIMIT 1", new String[]{id + ""});
                    if (c2 != null) {
                        if (c2.moveToFirst()) {
                            assignScormCourseVersion = c2.getString(0);
                            assignScormCourseUserName = c2.getString(1);
                            assignScormCourseCustId = c2.getString(2);
                            assignScormCourseUserId = c2.getString(3);
                            assignScormCourseScormId = c2.getString(4);
                            finishClose = c2.getInt(5) == 1;
                        }
                        c2.close();
                    }

                    // Each sco row triggers one getScoById query, so cost grows with the number of
                    // scos. scos and scorms stay index-aligned.
                    Cursor c2b = this.database.rawQuery("SELECT sco_id FROM assignment_scorm_course_sco WHERE assign_id = ? and user_id = ? ", new String[]{id + "", userId + ""});
                    ArrayList<String> scos = new ArrayList();
                    ArrayList<ScormSco> scorms = new ArrayList();
                    if (c2b != null) {
                        while (c2b.moveToNext()) {
                            scos.add(c2b.getString(0));
                            scorms.add(getScoById(c2b.getString(0), userId));
                        }
                        c2b.close();
                    }

                    ScormCourse scormCourse = new ScormCourse(userId, id, assignName, assignDescription, assignDuration, assignStatus, approved, assignHash, assignOptional,
                            assignFileSize, image, assignImageSize, gameScore, gameScoreType, metatags, displayTags, assignAllowRating, assignRating, userRating,
                            assignLinkedForum, assignAttestId, assignAttestMessage, assignScormCourseVersion, assignScormCourseUserName, assignScormCourseCustId,
                            assignScormCourseUserId, assignScormCourseScormId, finishClose, wifiOnly, duePre, favorite, favoriteDate, language, durationSecs,
                            requiredTime, notes, scos, tests, testInfos, assignedDate, completedDate, availFrom, availTo, recommended, recommendedById, recommendedByName,
                            recommendedDate, foreignSource, equivalentCompletion, userLike, likes, mobileBrowser, extSurvey);
                    // The loaded ScormSco objects are set after construction. The constructor only
                    // receives the id strings.
                    scormCourse.setScos(scorms);
                    assignment = scormCourse;
                } else if (type.equals("testset")) {
                    assignment = new AssessmentSet(userId, id, assignName, assignDescription, assignDuration, assignStatus, approved, assignOptional, image, assignImageSize,
                            gameScore, gameScoreType, metatags, displayTags, assignAllowRating, assignRating, userRating, assignLinkedForum, assignAttestId, assignAttestMessage,
                            wifiOnly, duePre, favorite, favoriteDate, language, durationSecs, requiredTime, notes, tests, testInfos, assignedDate, completedDate, availFrom, availTo,
                            recommended, recommendedById, recommendedByName, recommendedDate, foreignSource, equivalentCompletion, userLike, likes, templateId, extSurvey);
                }
            } else {
                // No user_assignment row matched, so this is a placeholder with an empty name.
                // equivalentCompletion is still its initial false here because nothing was read.
                assignment = new Assignment(userId, id, type, "", false, equivalentCompletion);
            }

            loadUserCustomFields(assignment, userId);
            loadUserAssignEquivalencies(assignment, userId);

            ObjectBadge objectBadge = ObjectBadge.load(rec, type, id);
            // For a found row whose type is none of nugget, course, scorm or testset, assignment
            // is still null here. This call then throws, and the catch returns null.
            assignment.setObjectBadge(objectBadge);

            return assignment;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 0 both when the stored bookmark is 0 and when no user_assignment row exists.
     */
    public int getUserAssignmentBookmark(int userId, int assignId, String assignType) {
        Cursor c = this.database.rawQuery("SELECT user_assign_bookmark FROM user_assignment WHERE user_id = ? AND assign_id = ? AND assign_type = ?", new String[]{userId + "", assignId + "", assignType});
        int bookmark = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                bookmark = c.getInt(0);
            }
            c.close();
        }
        return bookmark;
    }

    /**
     * Unlike the int variant, this returns null when no row exists, so a missing row can be told
     * apart from a stored value.
     */
    public String getUserAssignmentBookmarkString(int userId, int assignId, String assignType) {
        Cursor c = this.database
                .rawQuery("SELECT user_assign_bookmark FROM user_assignment WHERE user_id = ? AND assign_id = ? AND assign_type = ?", new String[]{userId + "", assignId + "", assignType});
        String bookmark = null;
        if (c != null) {
            if (c.moveToFirst()) {
                bookmark = c.getString(0);
            }
            c.close();
        }
        return bookmark;
    }

    /**
     * Each prerequisite is loaded in full with getUserAssignment. If that returns null, including
     * on any internal exception, a placeholder built from the stored prereq_name is added instead.
     * The result therefore holds one entry per prerequisite row and never a null.
     */
    public ArrayList<Assignment> getUserAssignmentPrerequisites(int userId, int assignId, String assignType) {
        Cursor c = this.database
                .rawQuery("SELECT assign_id, assign_type, prereq_id, prereq_type, prereq_name, prereq_approved FROM assignment_prerequisites WHERE assign_id = ? AND assign_type = ? ", new String[]{assignId + "", assignType});
        ArrayList<Assignment> prerequisites = new ArrayList();
        if (c != null) {
            while (c.moveToNext()) {
                int prereqId = c.getInt(2);
                String prereqType = c.getString(3);
                String prereqName = c.getString(4);
                Assignment prereq = getUserAssignment(userId, prereqId, prereqType);
                if (prereq != null) {
                    prerequisites.add(prereq);
                } else {
                    prerequisites.add(new Assignment(userId, prereqId, prereqType, prereqName, false, false));
                }
            }
            c.close();
        }
        return prerequisites;
    }

    /**
     * Lighter variant that builds Prerequisite objects straight from the stored columns. It runs
     * no per-prerequisite assignment lookups.
     */
    public ArrayList<Prerequisite> getUserAssignmentPrerequisitesSimple(int userId, int assignId, String assignType) {
        Cursor c = this.database
                .rawQuery("SELECT assign_id, assign_type, prereq_id, prereq_type, prereq_name, prereq_approved FROM assignment_prerequisites WHERE assign_id = ? AND assign_type = ? ", new String[]{assignId + "", assignType});
        ArrayList<Prerequisite> prerequisites = new ArrayList();
        if (c != null) {
            while (c.moveToNext()) {
                int prereqId = c.getInt(2);
                String prereqType = c.getString(3);
                String prereqName = c.getString(4);
                prerequisites.add(new Prerequisite(prereqId, prereqType, prereqName));
            }
            c.close();
        }
        return prerequisites;
    }

    /**
     * Returns 0 when no user_assignment row exists.
     */
    public int getUserAssignmentTestBookmark(int userId, int assignId, String assignType) {
        Cursor c = this.database
                .rawQuery("SELECT user_assign_test_bookmark FROM user_assignment WHERE user_id = ? AND assign_id = ? AND assign_type = ?", new String[]{userId + "", assignId + "", assignType});
        int testBookmark = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                testBookmark = c.getInt(0);
            }
            c.close();
        }
        return testBookmark;
    }

    /**
     * Only tests that have a user_test row for this user and this content are returned, in
     * sequence_id order. Any test for which getUserTest returns null is dropped, so the list can
     * be shorter than the query result.
     */
    public ArrayList<Test> getUserAssignmentTests(int userId, int assignId, String assignType) {
        ArrayList<Test> tests = new ArrayList();
        Cursor c = this.database.rawQuery("SELECT ut.test_id FROM assignment_test at, user_test ut WHERE at.assign_id = ? AND at.assign_type = ? AND at.test_id = ut.test_id AND ut.user_id = ? AND ut.content_type = at.assign_type AND ut.content_id = at.assign_id ORDER BY sequence_id ASC", new String[]{assignId + "", assignType, userId + ""});
        if (c != null) {
            while (c.moveToNext()) {
                Test test = getUserTest(userId, c.getInt(0), assignType, assignId);
                if (test != null) {
                    tests.add(test);
                }
            }
            c.close();
        }
        return tests;
    }

    /**
     * Shorthand for the full overload with null and all flags false.
     */
    public ArrayList<Assignment> getUserAssignments(int userId) {
        return getUserAssignments(userId, null, false, false, false);
    }

    /**
     * Returns null when no user row matches.
     */
    public User getUserById(int userId) {
        User user = null;
        Cursor c = this.database.rawQuery("SELECT user_id, opls_user_id, user_login, cust_id, user_full_name, user_title, user_avatar_size, user_avatar_hash, user_password, user_token, user_reg_token, aggregate_points,user_game_points, total_game_points FROM user WHERE user_id = ?LIMIT 1", new String[]{userId + ""});
        String userLogin;
        if (c != null) {
            if (c.moveToFirst()) {
                userLogin = c.getString(2);
                // The constructor order differs from the select order: cust_id, opls_user_id and
                // user_id come first, and the last three points columns are passed as 12, 13, 11.
                user = new User(c.getInt(3), c.getInt(1), c.getInt(0), userLogin, c.getString(4), c.getString(5), c.getInt(6), c.getString(7), c.getString(8), c.getString(9),
                        c.getString(10), c.getInt(12), c.getInt(13), c.getInt(11));
            }
            c.close();
        }

        return user;
    }

    /**
     * The epub id is matched against assign_id. Bookmarks come back in whatever order SQLite
     * returns them.
     */
    public ArrayList<Integer> getUserEPubBookmarks(int userId, int epubId) {
        Cursor c = this.database
                .rawQuery("SELECT user_epub_bookmark FROM user_epub_bookmark WHERE user_id = ? AND assign_id = ?", new String[]{userId + "", epubId + ""});
        ArrayList<Integer> bookmarks = new ArrayList();
        if (c != null) {
            while (c.moveToNext()) {
                bookmarks.add(c.getInt(0));
            }
            c.close();
        }
        return bookmarks;
    }

    /**
     * All of user, epub and note id must match, otherwise this returns null.
     */
    public EpubNote getUserEPubNote(int userId, int epubId, int epubNoteId) {
        EpubNote epubNote = null;
        Cursor c = this.database.rawQuery("SELECT epub_note_id, assign_id, epub_page_id, note_title, note FROM user_epub_note WHERE user_id = ? AND assign_id = ? AND epub_note_id = ? ", new String[]{userId + "", epubId + "", epubNoteId + ""});
        if (c != null) {
            if (c.moveToFirst()) {
                epubNote = new EpubNote(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4));
            }
            c.close();
        }
        return epubNote;
    }

    /**
     * Returns every note on one page of one epub for the user, or an empty list.
     */
    public ArrayList<EpubNote> getUserEPubNotes(int userId, int epubId, int epubPageId) {
        Cursor c = this.database.rawQuery("SELECT epub_note_id, assign_id, epub_page_id, note_title, note FROM user_epub_note WHERE user_id = ? AND assign_id = ? AND epub_page_id = ? ", new String[]{userId + "", epubId + "", epubPageId + ""});
        ArrayList<EpubNote> notes = new ArrayList();
        if (c != null) {
            while (c.moveToNext()) {
                notes.add(new EpubNote(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4)));
            }
            c.close();
        }
        return notes;
    }


    /*
     * Query layer over the public database field, which must be set and open before any call. Rows are
     * mapped to containers by column index, so each mapping must follow its SELECT list.
     */


    /**
     * Any exception, including a missing table, yields an empty list rather than partial results.
     */
    public ArrayList<String> getUserEPubPageHighlights(int userId, int assignId, int pageId){
        ArrayList<String> highlights = new ArrayList<String>();

        Cursor c = null;

        try {
            c = this.database.rawQuery("SELECT highlight_text FROM user_epub_highlight " +
                    "WHERE user_id = ? AND assign_id = ? AND epub_page_id = ? ", new String[]{userId + "", assignId + "", pageId + ""});

            if (c != null) {
                while (c.moveToNext()) {
                    highlights.add(c.getString(0));
                }
                c.close();
            }
        }
        catch (Exception ex){
            return new ArrayList<String>();
        }

        return highlights;
    }

    public ArrayList<String> getUserEPubStringBookmarks(int userId, int assignId){
        // Unlike the highlight lookup, exceptions from the query propagate to the caller.
        Cursor c = this.database.rawQuery("SELECT user_epub_bookmark" +
                " FROM user_epub_bookmark" +
                " WHERE user_id = ?" +
                " AND assign_id = ?" , new String[] { Integer.toString(userId), Integer.toString(assignId) });

        ArrayList<String> bookmarks = new ArrayList<String>();

        if (c != null) {
            while (c.moveToNext()) {
                String bookmark = c.getString(0);
                bookmarks.add(bookmark);
            }

            c.close();
        }

        return bookmarks;
    }

    public Game getUserGame(int userId, int gameId) {
        // Never returns null. When the user has no such game, a placeholder Game with id 0 and
        // empty fields comes back.
        ArrayList<Game> games = getUserGames(userId, gameId, true);

        Game retGame;
        if (games.size() > 0)
            retGame = games.get(0);
        else
            retGame = new Game(0, "", "", "", 0L,
                    "", "", false, "", 0,
                    0, 0, 0, 0, 0, false, false,false, null);

        return retGame;
    }

    public ArrayList<GameAssignment> getUserGameAssignments(int userId, int gameId) {
        Cursor c = this.database.rawQuery("SELECT " +
                "ga.assign_id, " +
                "ga.assign_type, " +
                "ga.assign_file_type, " +
                "ga.assign_title, " +
                "ga.assign_description, " +
                "ga.assign_points, " +
                "ga.assign_image_size, " +
                "uga.user_assign_status, " +
                "uga.user_assign_points, " +
                "uga.user_assign_catalog_status, " +
                "ga.assign_metatags, " +
                "uga.user_accel_points, " +
                "ga.assign_image " +
                "FROM user_game_assignment uga, game_assignment ga " +
                "WHERE " +
                "ga.game_id = ? AND " +
                "uga.user_id = ? AND " +
                "uga.game_id = ga.game_id AND " +
                "uga.assign_id = ga.assign_id AND " +
                "uga.assign_type = ga.assign_type " +
                "ORDER BY ga.sequence_id ASC", new String[] { Integer.toString(gameId), Integer.toString(userId) }
              );

        ArrayList<GameAssignment> userGameAssignments = new ArrayList<>();
        while (c != null && c.moveToNext()) {
            int assignId = c.getInt(0);
            String assignType = c.getString(1);

            // Arguments read columns out of SELECT order: 7 is user_assign_status, 12 is
            // assign_image, 5 is assign_points. Adding or reordering a selected column shifts
            // every index after it.
            GameAssignment ug_assignment = new GameAssignment(
                    userId,
                    assignId,
                    c.getString(3),
                    c.getString(4),
                    c.getInt(7),
                    true,
                    assignType,
                    c.getString(2),
                    c.getString(12),
                    c.getInt(6),
                    c.getInt(9),
                    c.getInt(8),
                    c.getInt(11),
                    c.getString(10),
                    c.getInt(5),
                    false,
                    0.0,
                    0.0,
                    0,
                    0,
                    false,
                    ""
            );

            // assignType is never null here, because the join requires uga.assign_type =
            // ga.assign_type, and NULL never compares equal in SQL. Skill profiles run one nested
            // query per row while this cursor is still open.
            if (assignType.equals("skillprofile")) {
                ug_assignment.setAssignments(getUserSkillProfileAssignments(userId, assignId));
            }

            userGameAssignments.add(ug_assignment);
        }

        if (c != null) c.close();

        return userGameAssignments;
    }

    public ArrayList<GameBadge> getUserGameBadges(int userId, int gameId, int badgeType) {
        Cursor c = this.database.rawQuery("SELECT " +
                "badge_id, " +
                "badge_title, " +
                "badge_description, " +
                "badge_file, " +
                "badge_image_size, " +
                "badge_type, " +
                "date " +
                "FROM game_badge " +
                "WHERE user_id = ? " +
                "AND badge_type = ? " + (gameId != -1 ? "AND game_id = ?" :"") ,
                (gameId != -1) ? new String[]{ Integer.toString(userId), Integer.toString(badgeType), Integer.toString(gameId) }:new String[]{ Integer.toString(userId), Integer.toString(badgeType) }
        );

        ArrayList<GameBadge> gameBadges = new ArrayList<>();
        while (c != null && c.moveToNext()) {
            // Each badge gets the gameId argument, not its stored game_id. With gameId -1, every
            // badge carries -1.
            gameBadges.add(new GameBadge(
                    c.getInt(0),
                    gameId,
                    c.getString(1),
                    c.getString(2),
                    c.getString(3),
                    c.getInt(4),
                    c.getInt(5),
                    c.getString(6)
            ));
        }

        if (c != null)
            c.close();

        return gameBadges;
    }

    /**
     * Counts games joined to the user. Without activeOnly, ended games count too.
     */
    public int getUserGameCount(int userId, boolean activeOnly) {
        Cursor c = this.database.rawQuery("SELECT count(*) FROM user_game ug, game g " +
                "WHERE ug.game_id = g.game_id " +
                "AND ug.user_id = ? " +
                (activeOnly ? "AND (g.game_end > date('now') OR g.game_end = '1970-01-01 00:00:00') " : ""),
                new String[]{ Integer.toString(userId) });

        int userGameCount = 0;
        // count(*) always yields exactly one row, so moveToFirst succeeds whenever the query
        // itself does.
        if (c.moveToFirst()) {
            userGameCount = c.getInt(0);
        }
        c.close();

        return userGameCount;
    }

    public ArrayList<Game> getUserGames(int userId) {
        return getUserGames(userId, null, true);
    }

    public ArrayList<Game> getUserGamesShell(int userId) {
        return getUserGames(userId, null, false);
    }

    /**
     * Returns null when no playlist row exists; the assignment query runs only after a match.
     */
    public Playlist getUserGroupPlaylist(int playlistId) {
        Cursor c = this.database.rawQuery("SELECT user_group_playlist_name" +
                " FROM user_group_playlist" +
                " WHERE user_group_playlist_id = ? LIMIT 1" ,
                new String[]{ Integer.toString(playlistId) }
        );

        String playlist_name = "";
        Playlist userGroupPlaylist = null;
        boolean success = false;

        if (c != null) {
            if (c.moveToFirst()) {
                playlist_name = c.getString(0);

                success = true;
            }

            c.close();
        }

        if (success) {
            c = this.database.rawQuery("SELECT assign_id, assign_type" +
                    " FROM user_group_playlist_assignment" +
                    " WHERE user_group_playlist_id = ?",
                    new String[]{Integer.toString(playlistId)}
            );


            // Index i of assignIds matches index i of assignTypes. With no ORDER BY, the order is
            // whatever SQLite returns, unlike the sequence_id order in
            // getUserGroupPlaylistAssignments.
            ArrayList<Integer> assignIds = new ArrayList<Integer>();
            ArrayList<String> assignTypes = new ArrayList<String>();

            if (c != null) {
                while (c.moveToNext()) {
                    assignIds.add(c.getInt(0));
                    assignTypes.add(c.getString(1));
                }

                c.close();
            }

            userGroupPlaylist = new Playlist(
                    playlistId,
                    playlist_name,
                    false,
                    assignIds,
                    assignTypes
            );
        }

        return userGroupPlaylist;
    }

    public ArrayList<Assignment> getUserGroupPlaylistAssignments(int userId, int playlistId) {
        ArrayList<Assignment> playlist_assignments = new ArrayList<Assignment>();

        Cursor c = this.database.rawQuery("SELECT assign_id, assign_type" +
                        " FROM user_group_playlist_assignment" +
                        " WHERE user_group_playlist_id = ? " +
                        "ORDER BY sequence_id ASC" ,
                new String[]{Integer.toString(playlistId)}
        );

        if (c != null) {
            while (c.moveToNext()) {
                int assignId = c.getInt(0);
                String assignType = c.getString(1);
                
                // Each entry is resolved separately. Entries that resolve to null are dropped, so
                // the result can be shorter than the stored rows, and it keeps sequence_id order.
                Assignment assignment = getUserAssignment(userId, assignId, assignType);
                if (assignment != null)
                    playlist_assignments.add(assignment);
            }

            c.close();
        }

        return playlist_assignments;
    }

    public ArrayList<Playlist> getUserGroupPlaylists(int userId) {
        ArrayList<Playlist> userGroupPlaylists = new ArrayList<Playlist>();

        Cursor c = this.database.rawQuery("SELECT user_group_playlist_id" +
                        " FROM user_group_playlist" +
                        " WHERE user_id = ? ORDER BY user_group_playlist_sequence" ,
                new String[]{Integer.toString(userId)}
        );

        if (c != null) {
            while (c.moveToNext()) {
                int playlist_id = c.getInt(0);
                // A null playlist is skipped, so only playlists whose name row is found are
                // returned.
                Playlist userGroupPlaylist = getUserGroupPlaylist(playlist_id);
                if (userGroupPlaylist != null)
                    userGroupPlaylists.add(userGroupPlaylist);
            }

            c.close();
        }

        return userGroupPlaylists;
    }

    /**
     * Returns -1 when no user matches or the query throws.
     */
    public int getUserId(int cust_id, String username) {
        Cursor c = null;
        int userId = -1;

        try {
            c = this.database.rawQuery("SELECT user_id FROM user"
                            + " WHERE user_login = ? AND cust_id = ? LIMIT 1",
                    new String[]{username + "", cust_id + ""});


            if (c != null && c.moveToFirst()) {
                userId = c.getInt(0);
            }

            if (c != null) {
                c.close();
            }
            // Clearing c after closing keeps the catch block from closing it a second time.
            c = null;
        } catch (Exception ex) {
            if (c != null)
                c.close();
        }

        return userId;
    }

    /**
     * Same contract as getUserId, matched on the token instead of the login: -1 when absent or on
     * error.
     */
    public int getUserIdByToken(int cust_id, String token) {
        Cursor c = null;
        int userId = -1;

        try {
            c = this.database.rawQuery("SELECT user_id FROM user"
                            + " WHERE user_token = ? AND cust_id = ? LIMIT 1",
                    new String[]{token + "", cust_id + ""});


            if (c != null && c.moveToFirst()) {
                userId = c.getInt(0);
            }

            if (c != null) {
                c.close();
            }
            c = null;
        } catch (Exception ex) {
            if (c != null)
                c.close();
        }

        return userId;
    }

    public List<OPLocation> getUserLocations(int userId) {
        List<OPLocation> locationList = new ArrayList<>();

        Cursor c = this.database.rawQuery("SELECT " +
                        "ou_id, " +
                        "name, " +
                        "lat, " +
                        "long, " +
                        "radius " +
                        "FROM location" +
                        " WHERE user_id = ? ",
                new String[] { Integer.toString(userId) });

        if(c != null) {
            try {
                while (c.moveToNext()) {

                    int id = c.getInt(0);
                    String name = c.getString(1);
                    // Latitude and longitude are kept as the strings stored, not parsed to
                    // numbers.
                    String latitude = c.getString(2);
                    String longitutde = c.getString(3);
                    int radius = c.getInt(4);

                    OPLocation location = new OPLocation(
                            id,
                            name,
                            latitude,
                            longitutde,
                            radius
                    );

                    locationList.add(location);
                }
            } finally {
                // The cursor is closed even if building a location throws. The exception still
                // propagates.
                c.close();
            }
        }

        return locationList;
    }


    /**
     * Matches on the stored file name; null is returned when no row exists for this user.
     */
    public RecordedMediaItem getUserMedia(int userId, String mediaName) {
        Cursor c = this.database.rawQuery("SELECT " +
                        "* " +
                        "FROM user_media" +
                        " WHERE user_id = ? " +
                        "AND user_media_filename = ? " +
                        "LIMIT 1",
                new String[] {Integer.toString(userId), mediaName });

        RecordedMediaItem media = null;
        boolean success = false;
        String title = "";
        String path = "";
        String type = "";
        String description = "";
        String linkedType = "";
        int isLocal = 0;
        int size = 0;
        int duration = -1;

        if (c != null) {
            if (c.moveToFirst()) {
                // SELECT * makes these indexes depend on the physical column order of user_media.
                // Columns 0 and 1 are skipped. The defaults above never reach a caller, because no
                // row means a null result.
                title = c.getString(2);
                path = c.getString(3);
                isLocal = c.getInt(4);
                size = c.getInt(5);
                type = c.getString(6);
                description = c.getString(7);
                duration = c.getInt(8);
                linkedType = c.getString(9);
                success = true;
            }

            c.close();
        }

        if (success) {
            media = new RecordedMediaItem(
                    mediaName,
                    title,
                    path,
                    isLocal == 1,
                    size,
                    description,
                    type,
                    duration,
                    linkedType
            );
        }

        return media;
    }

    /**
     * Returns null unless the notification is both stored and linked to this user.
     */
    public Notification getUserNotification(int userId, int notificationId) {
        Cursor c = this.database.rawQuery("SELECT " +
                        "n.*, " +
                        "un.user_notify_is_viewed " +
                        "FROM user_notification un, " +
                        "notification n " +
                        "WHERE un.user_id = ? " +
                        "AND un.notify_id = n.notify_id " +
                        "AND n.notify_id = ? LIMIT 1",
                new String[] { Integer.toString(userId), Integer.toString(notificationId) }
        );

        Notification notification = null;
        if (c != null) {
            // The index math assumes notification has exactly four columns from n.*. isViewed sits
            // at index 4 only while that holds, and a new column would shift it.
            if (c.moveToNext()) {
                // c.getInt(0) == notification ID
                String date = c.getString(1);
                String title = c.getString(2);
                String message = c.getString(3);
                boolean isViewed = c.getInt(4) == 1;

                notification = new Notification(
                        notificationId,
                        date,
                        title,
                        message,
                        isViewed
                );
            }

            c.close();
        }

        return notification;
    }

    public ArrayList<Activity> getUserOptionalActivities(int userId) {
        // Get Optional (i.e. non-required) activities
        return getUserActivities(userId, -1, false, true, null);
    }

    public ArrayList<Assignment> getUserOptionalAssignments(int userId) {
        return getUserAssignments(userId, null, false, true, false);
    }

    public ArrayList<UploadFile> getUserPendingUploads(int userId, ApplicationState appState) {
        Cursor c = this.database.rawQuery("SELECT " +
                "id, " +
                "user_id, " +
                "type, " +
                "meta, " +
                "contenttype, " +
                "contentid, " +
                "file_path, " +
                "upload_time, " +
                "upload_failures, " +
                "name, " +
                "title, " +
                "description" +
                " FROM user_pending_upload" +
                " WHERE user_id = ? ",
                new String[]{ Integer.toString(userId) });

        ArrayList<UploadFile> userUploads = new ArrayList<>();

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String contentType = c.getString(4);
                    int contentId = c.getInt(5);
                    String filepath = c.getString(6);

                    File fp;
                    // Only paths starting with "content" count as content URIs; any other path is
                    // read as a plain file. Its size comes from the file on disk at read time, and
                    // File.length() gives 0 if the file is gone. A null file_path throws here,
                    // which ends the scan. The list keeps only the rows read before that point.
                    if (!filepath.startsWith("content")) {
                        fp = new File(filepath);
                        long size = fp.length();

                        UploadFile pendingFile = new UploadFile(

                                false,

                                fp,
                                c.getString(9),
                                c.getString(10),
                                c.getString(11),
                                size,
                                false,

                                contentType,
                                contentId
                        );
                        pendingFile.setTag(c.getString(3));
                        pendingFile.setType(c.getInt(2));
                        pendingFile.setFailureCount(c.getInt(8));

                        userUploads.add(pendingFile);
                    } else {
                        Uri fileUri = Uri.parse(filepath);
                        // The stream closes the descriptor with itself, and the upload that reads
                        // the stream closes it. The URI is the tag, which is saved as its path.
                        AssetFileDescriptor fd;
                        try {
                            fd = appState.context.getContentResolver().openAssetFileDescriptor(fileUri, "r");
                        } catch (Exception ex) {
                            // A content URI that can't be opened (gone, or its permission lapsed)
                            // stays pending; the rows after it are still read.
                            continue;
                        }

                        UploadFile pendingFile = new UploadFile(

                                false,

                                fd.createInputStream(),
                                c.getString(9),
                                c.getString(10),
                                c.getString(11),
                                fd.getLength(),
                                false,

                                contentType,
                                contentId
                        );
                        pendingFile.setTag(filepath);
                        pendingFile.setType(c.getInt(2));
                        pendingFile.setFailureCount(c.getInt(8));

                        userUploads.add(pendingFile);
                    }
                }
            }

            catch (Exception ex) {
            }

            finally {
                // The cursor is closed on every path, including the swallowed exception that ends
                // the scan early.
                c.close();
            }
        }

        return userUploads;
    }

    /**
     * The playlist row is looked up by id alone. userId filters only the assignment rows, so
     * another user's playlist id still returns its name with an empty assignment list.
     */
    public Playlist getUserPlaylist(int userId, int playlistId) {
        Cursor c = this.database.rawQuery("SELECT user_playlist_name, user_playlist_is_sync" +
                " FROM user_playlist" +
                " WHERE user_playlist_id = ? LIMIT 1" ,
                new String[]{ Integer.toString(playlistId) }
        );

        String playlist_name = "";
        boolean playlist_is_sync = false;
        Playlist userPlaylist = null;
        boolean success = false;

        if (c != null) {
            if (c.moveToFirst()) {
                playlist_name = c.getString(0);
                playlist_is_sync = c.getInt(1) == 1;

                success = true;
            }

            c.close();
        }

        if (success) {
            c = this.database.rawQuery("SELECT assign_id, assign_type" +
                            " FROM user_playlist_assignment" +
                            " WHERE user_id = ? and " +
                            "user_playlist_id = ?",
                    new String[]{Integer.toString(userId), Integer.toString(playlistId)}
            );

            // Parallel lists kept index-aligned. No ORDER BY, unlike getUserPlaylistAssignments.
            ArrayList<Integer> assignIds = new ArrayList<Integer>();
            ArrayList<String> assignTypes = new ArrayList<String>();

            if (c != null) {
                while (c.moveToNext()) {
                    assignIds.add(c.getInt(0));
                    assignTypes.add(c.getString(1));
                }

                c.close();
            }

            userPlaylist = new Playlist(
                    playlistId,
                    playlist_name,
                    playlist_is_sync,
                    assignIds,
                    assignTypes
            );
        }

        return userPlaylist;
    }
    public ArrayList<Assignment> getUserPlaylistAssignments(int userId, int playlistId) {
        ArrayList<Assignment> playlistAssignments = new ArrayList<Assignment>();

        Cursor c = this.database.rawQuery("SELECT assign_id, assign_type" +
                        " FROM user_playlist_assignment" +
                        " WHERE user_id = ? and " +
                        "user_playlist_id = ? " +
                        "ORDER BY sequence_id ASC" ,
                new String[]{Integer.toString(userId), Integer.toString(playlistId)}
        );

        if (c != null) {
            while (c.moveToNext()) {
                int assignId = c.getInt(0);
                String assignType = c.getString(1);

                Assignment assignment = getUserAssignment(userId, assignId, assignType);
                if (assignment != null)
                    playlistAssignments.add(assignment);
            }

            c.close();
        }

        return playlistAssignments;
    }


    public ArrayList<Playlist> getUserPlaylists(int userId) {
        ArrayList<Playlist> userPlaylists = new ArrayList<Playlist>();

        // Only non-sync playlists are listed, though getUserPlaylist itself accepts sync ones.
        Cursor c = this.database.rawQuery("SELECT user_playlist_id" +
                " FROM user_playlist" +
                " WHERE user_id = ? AND user_playlist_is_sync = 0 ORDER BY user_playlist_sequence" ,
                new String[]{Integer.toString(userId)}
        );

        if (c != null) {
            while (c.moveToNext()) {
                int playlist_id = c.getInt(0);
                Playlist userPlaylist = getUserPlaylist(userId, playlist_id);

                if (userPlaylist!=null)
                userPlaylists.add(userPlaylist);
            }
            c.close();
        }

        return userPlaylists;
    }
    public ArrayList<Activity> getUserRequiredActivities(int userId) {
        // Get Required (i.e. non-optional) activities
        return getUserActivities(userId, -1, true, false, null);
    }
    public ArrayList<Assignment> getUserRequiredAssignments(int userId) {
        return getUserAssignments(userId, null, true, false, false);
    }
    public Shortcuts getUserShortuts(int userId) {
        Cursor c = this.database.rawQuery("SELECT o.opui_id, " +
                        "opui_name, " +
                        "opui_description, " +
                        "opui_filename, " +
                        "opui_filesize, " +
                        "opui_filehash, " +
                        "opui_thumbnailsize, " +
                        "opui_thumbnail, " +
                        "opui_shortcut_id, " +
                        "opui_downloaded_filesize, " + // 9
                        "opui_downloaded_hash, " + // 10
                        "opui_test_player " + // 11
                        "FROM opui o join user_opui uo on (o.opui_id = uo.opui_id) " +
                        "WHERE user_id = ? " +
                        "ORDER BY uo.user_opui_sequence ASC",
                new String[] { Integer.toString(userId) }
        );

        ArrayList<Shortcut> shortcuts = new ArrayList<>();

        if (c != null) {

            while (c.moveToNext()) {

                // The constructor takes the shortcut id (column 8) second, ahead of name and
                // description. Columns 9 to 11 are read last.
                Shortcut shortcut = new Shortcut(
                        c.getInt(0),
                        c.getInt(8),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getInt(4),
                        c.getString(5),
                        c.getInt(6),
                        c.getString(7),
                        c.getInt(9),
                        c.getString(10),
                        c.getString(11)
                );

                shortcuts.add(shortcut);
            }

            c.close();
        }

        // Always returns a Shortcuts object; it wraps an empty list when the user has none.
        return new Shortcuts(shortcuts);
    }

    /*
     * Data access for the signed-in user's records in the local SQLite database. Every read binds its
     * arguments as strings and reads columns by position, so each column index must match the order of
     * its SELECT list.
     */


    /**
     * Returns null when the user has no row for this skill profile. Otherwise the profile is built
     * from one joined row and then filled with its items, custom fields and equivalencies.
     */
    public SkillProfile getUserSkillProfile(int ID, int skillProfileID) {
        SkillProfile skillProfile = null;

        String spName = "";

        String spType = "";

        String spDescription = "";

        boolean spInOrder = true;

        boolean spDisplayPrompts = true;

        int spNumSkillsRequired = 0;

        int spCompletionStatus = 0;

        String spThumbnail = "";

        int spThumbSize = 0;

        String spScoreDesc = "";

        int spScore = 0;

        String spTags = "";

        boolean spfavorite = false;
        String spfavoriteDate = "";
        boolean sprecommended = false;
        int sprecommendedById = 0;
        String sprecommendedByName = "";
        String sprecommendedDate = "";
        int spreinforcedById = 0;
        String spreinforcedByName = "";
        String spreinforcedDate = "";

        String spDisplayTags = "";

        String spLang = "";
        int spProgress = 0;
        boolean optional = false;
        boolean equivalentCompletion = false;
        String dueDate = "";
        String assignedDate = "";
        String termDate = "";
        String completedDate = "";
        boolean hasProgressBoard = false;


        String query = "SELECT sp.skill_profile_name, sp.skill_profile_type, sp.skill_profile_description, " +
                "sp.skill_profile_in_order, sp.skill_profile_show_prompts, usp.user_skill_profile_status, " +
                "sp.skill_profile_image, sp.skill_profile_image_size, sp.skill_profile_game_score_type, " +
                "sp.skill_profile_game_score, sp.skill_profile_metatags, sp.skill_profile_skills_required," +
                "user_skill_profile_favorite, user_skill_profile_favorite_date, user_skill_profile_recommended, " +
                "user_skill_profile_recommended_by_id, user_skill_profile_recommended_by_name, user_skill_profile_recommended_date, " +
                "user_skill_profile_reinforced_by_id, user_skill_profile_reinforced_by, user_skill_profile_reinforced_date, " +
                "skill_profile_display_tags, sp.skill_profile_language, user_skill_profile_percent_complete, usp.optional," +
                "usp.equivalent_completion, usp.due_date, usp.assigned_date, usp.term_date, usp.completed_date, sp.skill_profile_has_progress_board " +
                "FROM user_skill_profile usp, skill_profile sp " +
                "WHERE usp.skill_profile_id = sp.skill_profile_id AND " +
                "usp.user_id = ? AND sp.skill_profile_id = ? " +
                "LIMIT 1";


        // The ids are bound as text, so 7 and 12 are passed as "7" and "12".
        Cursor cursor = database.rawQuery(query, new String[]{ID + "", skillProfileID + ""});

        boolean readRow = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                readRow = true;
            }

        }
        // Column indexes 0 to 30 follow the SELECT list exactly. Inserting or reordering a column
        // there shifts every index below it.
        if (readRow) {
            spName = cursor.getString(0);

            spType = cursor.getString(1);

            spDescription = cursor.getString(2);

            spInOrder = cursor.getInt(3) == 1;

            spDisplayPrompts = cursor.getInt(4) == 1;

            spCompletionStatus = cursor.getInt(5);

            spThumbnail = cursor.getString(6);

            spThumbSize = cursor.getInt(7);

            spScoreDesc = cursor.getString(8);

            spScore = cursor.getInt(9);

            spTags = cursor.getString(10);

            spNumSkillsRequired = cursor.getInt(11);

            spfavorite = cursor.getInt(12) == 1;
            spfavoriteDate = cursor.getString(13);
            sprecommended = cursor.getInt(14) == 1;
            sprecommendedById = cursor.getInt(15);
            sprecommendedByName = cursor.getString(16);
            sprecommendedDate = cursor.getString(17);
            spreinforcedById = cursor.getInt(18);
            spreinforcedByName = cursor.getString(19);
            spreinforcedDate = cursor.getString(20);
            spDisplayTags = cursor.getString(21);
            spLang = cursor.getString(22);
            spProgress = cursor.getInt(23);
            optional = cursor.getInt(24) == 1;
            equivalentCompletion = cursor.getInt(25) == 1;
            dueDate = cursor.getString(26);
            assignedDate = cursor.getString(27);
            termDate = cursor.getString(28);
            completedDate = cursor.getString(29);
            hasProgressBoard = cursor.getInt(30) == 1;

        }

        // The cursor is closed before the item, custom field and equivalency reads, which each
        // open cursors of their own.
        if (cursor != null) {
            cursor.close();
        }

        if (readRow) {

            // The item read fills these two lists in step, one id and one type per item, with
            // nested profiles flattened in.
            ArrayList<Integer> sp_assignments = new ArrayList<>();

            ArrayList<String> sp_assignment_types = new ArrayList<>();

            ArrayList<SkillProfile.SPItem> items = getUserSkillProfileItems(ID, skillProfileID, sp_assignments, sp_assignment_types);

            skillProfile = new SkillProfile(skillProfileID, spName, spType, spDescription, spInOrder, spDisplayPrompts,
                    spNumSkillsRequired, spCompletionStatus, spThumbnail, spThumbSize, spScoreDesc, spScore, spTags,
                    sp_assignments, sp_assignment_types, spfavorite, spfavoriteDate, sprecommended, sprecommendedById,
                    sprecommendedByName, sprecommendedDate, spreinforcedById, spreinforcedByName, spreinforcedDate,
                    spDisplayTags, spLang, spProgress, optional, equivalentCompletion, dueDate, assignedDate, termDate, completedDate, hasProgressBoard);
            skillProfile.setItems(items);
            loadUserSkillProfileCustomFields(skillProfile, ID);
            loadUserAssignEquivalencies(skillProfile, ID);
        }

        return skillProfile;
    }

    /**
     * Results are looked up by a key of the form "u<user>s<profile>", so user 7 and profile 12
     * give "u7s12". The 's' keeps user 1 / profile 23 apart from user 12 / profile 3.
     */
    public ArrayList<Assignment> getUserSkillProfileAssignments(int id, int skillProfileID) {
        if (skillProfileAssignmentCache != null){
            if (skillProfileAssignmentCache.containsKey("u"+id+"s"+skillProfileID)){
                return skillProfileAssignmentCache.get("u"+id+"s"+skillProfileID);
            }
        }
        ArrayList<Assignment> assignments = new ArrayList<>();
        String query = "SELECT assign_id, assign_type, mobile, name, description, status, equivalent_completion " +
                "FROM skill_profile_assignment " +
                "WHERE skill_profile_id = ? " +
                "ORDER BY sequence_id ASC";

        // Rows come in sequence order, and each row yields exactly one list entry, so positions
        // follow the profile's sequence.
        Cursor cursor = database.rawQuery(query, new String[]{skillProfileID + ""});

        if (cursor != null) {
            while (cursor.moveToNext()) {

                int assign_id = cursor.getInt(0);

                String assign_type = cursor.getString(1);

                boolean supported = cursor.getInt(2) == 1;

                String name = cursor.getString(3);

                String description = cursor.getString(4);

                int status = cursor.getInt(5);
                boolean equivalentCompletion = false;
                if (cursor.getInt(6) == 1){
                    equivalentCompletion = true;
                }

                Assignment assignment = getUserAssignment(id, assign_id, assign_type);
                if (assignment != null) {
                    assignment.setName(name);

                    assignment.setDescription(description);

                    // A status of 0 or less here keeps the status that came with the user's own
                    // assignment.
                    if (status > 0) {
                        assignment.setStatus(status);
                    }

                    assignment.setTypeSupported(supported);

                    assignments.add(assignment);
                } else {
                    assignment = new Nugget(id, assign_id, assign_type, false,equivalentCompletion);
                    assignment.setTypeSupported(false);
                    assignments.add(assignment);
                }
            }

            cursor.close();
        }
        return assignments;
    }

    /**
     * Returns 0 when the user has no row for the profile.
     */
    public int getUserSkillProfileBookmark(int id, int skillProfileID) {
        int bookmark = 0;

        String query = "SELECT user_skill_profile_bookmark " +
                "FROM user_skill_profile " +
                "WHERE user_id = ? AND skill_profile_id = ?";

        Cursor cursor = database.rawQuery(query, new String[]{id + "", skillProfileID + ""});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                bookmark = cursor.getInt(0);
            }

            cursor.close();
        }

        return bookmark;
    }

    /**
     * Builds the item tree for a profile and appends every id and type to assignIDs and
     * assignTypes in depth first order. A parent comes before its children. For items x, B (a
     * profile holding y and z), w, the ids come out as x, B, y, z, w. The two lists are shared
     * through every level of recursion. A profile must not contain itself, directly or through
     * nesting, or the recursion does not end.
     */
    public ArrayList<SkillProfile.SPItem> getUserSkillProfileItems(int id, int skillProfileID, ArrayList<Integer> assignIDs, ArrayList<String> assignTypes) {

        String query = "SELECT assign_id, assign_type, sequence_id, mobile, name, description, status, equivalent_completion " +
                "FROM skill_profile_assignment " +
                "WHERE skill_profile_id = ? " +
                "ORDER BY sequence_id ASC";

        Cursor cursor = database.rawQuery(query, new String[]{skillProfileID + ""});

        ArrayList<SkillProfile.SPItem> Items = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                assignIDs.add(cursor.getInt(0));

                assignTypes.add(cursor.getString(1));

                boolean equivalentCompletion = false;
                // equivalent_completion is column 7 in this query, not 6 as in the assignment
                // query above, because sequence_id is selected too.
                if (cursor.getInt(7) == 1){
                    equivalentCompletion = true;
                }
                SkillProfile.SPItem item =
                        new SkillProfile.SPItem(cursor.getInt(0), cursor.getString(1),cursor.getInt(2), cursor.getInt(3) == 1, cursor.getString(4), cursor.getString(5),
                        cursor.getInt(6), equivalentCompletion);

                // This Assignment exists only to carry the equivalency lookup for the item. It is
                // not returned.
                Assignment assignmentForItems = new Assignment(id, cursor.getInt(0),cursor.getString(1), cursor.getString(4),true, equivalentCompletion);
                loadUserAssignEquivalencies(assignmentForItems, id);

                item.setEquivalencies(assignmentForItems.getEquivalencies());

                // nested skill profiles are expanded recursively
                if (cursor.getString(1).equals("skillprofile")) {
                    // The outer cursor stays open while the nested profile and its own
                    // equivalencies are read.
                    ArrayList<SkillProfile.SPItem> subItems = getUserSkillProfileItems(id, cursor.getInt(0), assignIDs, assignTypes);

                    item.setItems(subItems);

                    Items.add(item);
                } else {
                    Items.add(item);
                }
            }

            cursor.close();
        }

        return Items;
    }

    public ArrayList<SkillProfile> getUserSkillProfiles(int id) {
        return getUserSkillProfiles(id, "");
    }

    /**
     * Only playlists flagged as sync contribute. Entries with no matching user assignment are left
     * out.
     */
    public ArrayList<Assignment> getUserSyncPlaylistAssignments(int id) {
        ArrayList<Assignment> assignments = new ArrayList<>();

        String query = "SELECT upa.assign_id, upa.assign_type " +
                "FROM user_playlist_assignment upa, user_playlist up " +
                "WHERE up.user_id = ? and up.user_playlist_is_sync = 1 AND up.user_id = upa.user_id AND up.user_playlist_id = upa.user_playlist_id";

        Cursor cursor = database.rawQuery(query, new String[]{id + ""});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Assignment assignment = getUserAssignment(id, cursor.getInt(0), cursor.getString(1));
                if (assignment != null) {
                    assignments.add(assignment);
                }
            }

            cursor.close();
        }

        return assignments;
    }

    public Test getUserTest(int id, int testID, String assignType, int assignID) {
        return getUserTest(id, testID, assignType, assignID, false);
    }

    /**
     * Matches the exact version number as well as test, object type and object id. The stored data
     * column is JSON and is parsed into a Test. Returns null when no row matches.
     */
    public Test getUserTestResults(int id, int testID, int version, String assignType, int assignID) {
        Test test = null;

        String query = "SELECT test_id, user_id, data " +
                "FROM user_test_results " +
                "WHERE user_id = ? and test_id = ? and object_type = ? and object_id = ? and version_no = ? limit 1 ";

        Cursor cursor = database.rawQuery(query, new String[]{id + "", testID + "", assignType, assignID + "",version + "" });

        try {
            if (cursor != null && cursor.moveToNext()) {
                test = rec.gson.fromJson(cursor.getString(2), Test.class);
            }
        } finally {
            cursor.close();
        }

        return test;
    }

    public ArrayList<Test> getUserTests(int id) {
        ArrayList<Test> tests = new ArrayList<>();

        String query = "SELECT ut.test_id, at.assign_type, at.assign_id " +
                "FROM assignment_test at, user_test ut " +
                "WHERE at.test_id = ut.test_id AND ut.user_id = ? AND ut.content_type = at.assign_type AND ut.content_id = at.assign_id ORDER BY sequence_id ASC";

        Cursor cursor = database.rawQuery(query, new String[]{id + ""});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Test test = getUserTest(id, cursor.getInt(0), cursor.getString(1), cursor.getInt(2), true);
                if (test != null) {
                    tests.add(test);
                }
            }

            cursor.close();
        }

        return tests;
    }

    public ArrayList<UserUpdate> getUserUpdates(int id, int updateType, boolean refresh, boolean force) {
        ArrayList<UserUpdate> UserUpdates = new ArrayList<>();

        String query = "SELECT user_pending_update_id, user_pending_update_type, user_pending_update_text " +
                "FROM user_pending_update " +
                "WHERE user_id = ? AND user_pending_update_type = ? AND user_pending_update_time < ?";

        // For type 4 the rows are grouped by content type and content id, so each content item
        // appears once, ordered by update time.
        query += (updateType == UpdateType.STATUS)
                ? " GROUP BY user_pending_update_ctype, user_pending_update_cid ORDER BY user_pending_update_time" : "";

        // unless forced, only updates older than ten minutes are returned
        long lastTimestamp = System.currentTimeMillis() - (force ? 0 : 600000);

        Cursor cursor = database.rawQuery(query, new String[]{id + "", updateType + "", lastTimestamp + ""});

        if (cursor != null) {
            while (cursor.moveToNext()) {

                int updateID = cursor.getInt(0);

                int rowUpdateType = cursor.getInt(1);

                String updateText = cursor.getString(2);

                // Refreshing stamps each returned update with the current time. A later call
                // without force then skips it for the next ten minutes.
                if (refresh) {
                    long timestamp = System.currentTimeMillis();

                    updateUserPendingUpdateTime(updateID, timestamp);
                }

                UserUpdate update = new UserUpdate(updateID, rowUpdateType, updateText);

                UserUpdates.add(update);
            }

            cursor.close();
        }

        return UserUpdates;
    }

    /**
     * Returns every stored user, not only the current one. The stored password and tokens are
     * copied into each User.
     */
    public ArrayList<User> getUsers() {
        String query = "SELECT user_id, opls_user_id, user_login, cust_id, user_full_name, user_title, " +
                "user_avatar_size, user_avatar_hash, user_password, user_token, user_reg_token, aggregate_points," +
                "user_game_points, total_game_points FROM user ";

        Cursor cursor = database.rawQuery(query, new String[]{});

        ArrayList<User> Users = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {

                int userID = cursor.getInt(0);
                int opls_user_id = cursor.getInt(1);
                String loginName = cursor.getString(2);

                int customerID = cursor.getInt(3);

                String fullName = cursor.getString(4);

                String title = cursor.getString(5);

                int avatarSize = cursor.getInt(6);

                String avatarHash = cursor.getString(7);

                String password = cursor.getString(8);

                String token = cursor.getString(9);

                String registrationToken = cursor.getString(10);

                int aggregatePoints = cursor.getInt(11);

                int userPoints = cursor.getInt(12);

                int totalPoints = cursor.getInt(13);

                User User = new User(customerID, opls_user_id, userID, loginName, fullName, title, avatarSize, avatarHash,
                        password, token, registrationToken, userPoints, totalPoints, aggregatePoints);

                Users.add(User);
            }

            cursor.close();
        }
        return Users;
    }

    public ArrayList<XAPI> getXAPIUpdates(int id) {
		return getXAPIUpdates(id, null);
	}

    /**
     * A direction greater than 0 looks for entries strictly after the timestamp; 0 or less looks
     * strictly before it. An entry exactly at the timestamp matches neither.
     */
    public boolean hasUserActivityEntriesBeforeOrAfter(int id, long timestamp, int direction) {
        String query = "SELECT stream_id, entry_id, user_id, entry_user_id, entry_user_name, entry_timestamp, entry_action, entry_event, entry_game, entry_gap " +
                "FROM activity_stream WHERE user_id = ? and entry_timestamp " +
                ((direction > 0) ? " > " : " < ") +
                " ? LIMIT 1";

        Cursor cursor = database.rawQuery(query, new String[]{id + "", timestamp + ""});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * True when the assignment appears in any of the user's playlists.
     */
    public boolean isAssignmentInSyncPlaylist(int id, int assignID, String assignType) {
        boolean syncList = false;

        String query = "SELECT upa.assign_id " +
                "FROM user_playlist up, user_playlist_assignment upa " +
                "WHERE up.user_id = ? AND up.user_playlist_id = upa.user_playlist_id AND up.user_id = upa.user_id " +
                "AND upa.assign_id = ? AND upa.assign_type = ? " +
                "LIMIT 1";

        Cursor cursor = database.rawQuery(query, new String[]{id + "", assignID + "", assignType});

        if (cursor != null) {
            syncList = cursor.moveToFirst();

            cursor.close();
        }

        return syncList;
    }

    /**
     * When the cursor is available, the list set on assign is replaced, even with an empty one.
     * Returns false only when no cursor comes back, and the existing equivalencies are then left
     * as they were.
     */
    public boolean loadUserAssignEquivalencies(CustomFieldsAndParams assign, int user_id) {

        boolean loaded = false;

        String query = "SELECT assign_id, assign_type, equivalent_id, equivalent_type, user_id, name, completed_date, status, assigned " +
                "FROM assignment_equivalencies WHERE user_id = ? AND assign_id = ? AND assign_type = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{user_id + "", assign.getId() + "", assign.getAssignmentType()});
        ArrayList<Equivalency> equivalencies = null;
        if (cursor != null) {
            equivalencies = new ArrayList<Equivalency>();
            while (cursor.moveToNext()) {
                Equivalency equivalency = new Equivalency(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getString(5),cursor.getString(6), cursor.getInt(7),cursor.getInt(8)==1);
                equivalencies.add(equivalency);
            }
            cursor.close();
            assign.setEquivalencies(equivalencies);
            loaded = true;
        }
        return loaded;
    }

    public boolean loadUserCustomFields(CustomFieldsAndParams assign, int user_id) {
        boolean loaded = false;

        // key is quoted with backticks because KEY is an SQL keyword.
        String query = "SELECT `key`, value FROM ui_params WHERE user_id = ? AND assign_id = ? AND assign_type = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{user_id + "", assign.getId() + "", assign.getAssignmentType()});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // custom1 to custom10 go to their own fields, and any other key goes into the
                // params map. If a key repeats, the last row read wins.
                switch (cursor.getString(0)) {
                    case "custom1":
                        assign.setCustom1(cursor.getString(1));
                        break;
                    case "custom2":
                        assign.setCustom2(cursor.getString(1));
                        break;
                    case "custom3":
                        assign.setCustom3(cursor.getString(1));
                        break;
                    case "custom4":
                        assign.setCustom4(cursor.getString(1));
                        break;
                    case "custom5":
                        assign.setCustom5(cursor.getString(1));
                        break;
                    case "custom6":
                        assign.setCustom6(cursor.getString(1));
                        break;
                    case "custom7":
                        assign.setCustom7(cursor.getString(1));
                        break;
                    case "custom8":
                        assign.setCustom8(cursor.getString(1));
                        break;
                    case "custom9":
                        assign.setCustom9(cursor.getString(1));
                        break;
                    case "custom10":
                        assign.setCustom10(cursor.getString(1));
                        break;
                    default:
                        assign.getParams().put(cursor.getString(0), cursor.getString(1));
                        break;

                }

            }

            cursor.close();

            loaded = true;
        }

        return loaded;
    }

    /**
     * Same scheme as loadUserCustomFields but fixed to type "skillprofile" and with only custom1
     * to custom5. Keys such as custom6 land in the params map here.
     */
    public boolean loadUserSkillProfileCustomFields(SkillProfile sp, int user_id) {
        boolean loaded = false;

        String query = "SELECT `key`, value FROM ui_params WHERE user_id = ? AND assign_id = ? AND assign_type = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{user_id + "", sp.getId() + "", "skillprofile"});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                switch (cursor.getString(0)) {
                    case "custom1":
                        sp.setCustom1(cursor.getString(1));
                        break;
                    case "custom2":
                        sp.setCustom2(cursor.getString(1));
                        break;
                    case "custom3":
                        sp.setCustom3(cursor.getString(1));
                        break;
                    case "custom4":
                        sp.setCustom4(cursor.getString(1));
                        break;
                    case "custom5":
                        sp.setCustom5(cursor.getString(1));
                        break;
                    default:
                        sp.getParams().put(cursor.getString(0), cursor.getString(1));
                        break;
                }
            }

            cursor.close();

            loaded = true;
        }

        return loaded;
    }

    /**
     * Moves every customer preference from one customer id to another. Equal ids count as success
     * and change nothing.
     */
    public boolean moveCustPrefs(int fromID, int toID) {
        boolean moved = true;
        if (fromID == toID) {
            return moved;
        }

        // Cleared first so no cached preference for either customer outlives the move.
        clearCustomerPreferenceCache();
        startTransaction();
        String query = "SELECT cust_preference_key, cust_preference_value FROM customer_preference WHERE cust_id = ? ";

        Cursor cursor = database.rawQuery(query, new String[]{fromID+""});

        try {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    String value = cursor.getString(1);
                    ContentValues cv = new ContentValues();
                    cv.put("cust_id", toID);
                    cv.put("cust_preference_key", key);
                    cv.put("cust_preference_value", value);

                    // replace overwrites any preference with the same key already under toID. The
                    // non-short-circuit & keeps moved false after the first failed copy. Later
                    // rows are still copied but no longer deleted, so their source rows remain.
                    moved = moved & (database.replace("customer_preference", null, cv) != -1);
                    // the old row is only removed while every copy so far has succeeded
                    if (moved) {
                        database.delete("customer_preference", "cust_id = ? AND cust_preference_key = ?", new String[]{fromID+"", key});
                    }
                }
            }

            cursor.close();

        } catch (Exception e) {
            // a failure ends the move with the result so far
        } finally {
            finishTransaction();
        }
        return moved;
    }


    /*
     * Data-access layer over the app's SQLite database. Most save methods call replace, which SQLite
     * runs as INSERT OR REPLACE: a row with the same key is deleted and a new one inserted. Any column
     * left out of the values falls back to its default. replace returns -1 on failure, and each save
     * turns that into false.
     */


    /**
     * Moves every user row filed under custRootId to newCustId, inside one transaction. Returns
     * true when done or when both ids are equal, and false if any step throws.
     */
    public boolean moveUsersToNewCustId(int custRootId, int newCustId) {
        // The transaction is opened before the try so that the finally block always has one to
        // finish. The finally block runs even on the early return below.
        startTransaction();

        try {
            // With equal ids there is nothing to move. Returning here still runs finishTransaction
            // in the finally block.
            if (custRootId == newCustId) {
                return true;
            }

            //get list of users within the old customer limit
            Cursor userTable = database.rawQuery("SELECT user_id, cust_id FROM user WHERE cust_id = ? ", new String[]{custRootId + ""});
            // One ContentValues is reused for every row. Both of its keys are overwritten on each
            // pass, so no value from an earlier user carries into the next update.
            ContentValues args = new ContentValues();
            if (userTable != null) {
                //for each user in the old customer
                while (userTable.moveToNext()) {
                    //find the copy and update if it doesn't already belong to the new customer limit
                    Cursor collisionCounterpart = database.rawQuery("SELECT user_id, cust_id FROM user WHERE user_id = ? AND cust_id = ? ", new String[]{userTable.getInt(0) + "", newCustId + ""});

                    // When this check holds, the old row is deleted rather than moved. Otherwise
                    // the old row is rewritten in place with the new cust_id.
                    if (collisionCounterpart.moveToNext() && collisionCounterpart.getInt(0) == userTable.getInt(0)) {
                        database.delete("user", "user_id = ? AND cust_id = ?", new String[]{userTable.getInt(0) + "", custRootId + ""});
                    } else {
                        args.put("cust_id", newCustId);
                        args.put("user_id", userTable.getInt(0));
                        // The where clause still names custRootId, so only the row read in this
                        // pass is changed.
                        database.update("user", args, "user_id = ? AND cust_id = ?", new String[]{userTable.getInt(0) + "", custRootId + ""});
                    }
                    collisionCounterpart.close();
                }
                userTable.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            finishTransaction();
        }
    }

    /**
     * Synchronized on this instance; none of the other methods shown here are.
     */
    public synchronized void removeAllContent() {
        databaseHelper.dropAllTables(database);
    }

    public int removeStreamEntry(int userId, int entryId) {
        // Returns the number of deleted rows, which is 0 when no entry matched.
        return database.delete("activity_stream", "user_id = ? and entry_id = ?", new String[]{userId + "", entryId + ""});
    }

    public boolean removeUserEPubBookmark(int userId, int assignId, int pageId) {
        return removeUserEPubBookmark(userId, assignId, pageId + "");
    }

    public boolean removeUserEPubHighlights(int userId, int assignId, int pageId) {
        //userId, assignId, pageId
        int success = database.delete("user_epub_highlight",
                "user_id = ? AND assign_id = ? AND epub_page_id = ? ",
                new String[]{userId + "", assignId + "", pageId + ""}
        );
        return success != -1;
    }

    public boolean removeUserEPubNote(int userId, int assignId, int pageId) {
        // pageId is matched against epub_note_id here.
        int success = database.delete("user_epub_note",
                "user_id = ? AND assign_id = ? AND epub_note_id = ? ",
                new String[]{userId + "", assignId + "", pageId + ""}
        );

        return success != -1;
    }

    /**
     * Upserts one activity keyed by activity_id. Returns true when the row is written or already
     * identical, and false when replace fails.
     */
    public boolean saveActivity(int activity_id, String activity_name, String activity_description,
                                String activity_closure, String activity_date_due, int activity_duration, String activity_type,
                                String activity_upload_file_requirement, int activity_game_score,
                                String activity_image, int activity_image_size, String activity_metatags,
                                String activity_language, boolean equivalent_activity_completion,
                                int whiteboard_id, String activity_action) {
        // error means a stored row exists but differs from the arguments. write means a stored row
        // was found. Both stay false when no row exists.
        boolean error = false;
        boolean write = false;
        Cursor cursor = database.rawQuery("SELECT activity_id, activity_name, activity_description,"
                        + "activity_closure, activity_date_due, activity_duration,"
                        + "activity_type, activity_upload_file_requirement, activity_game_score,"
                        + "activity_image, activity_image_size, activity_metatags, activity_language,"
                        + " equivalent_completion, whiteboard_id,activity_action FROM activity WHERE activity_id = ? LIMIT 1",
                new String[]{activity_id + ""});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Every selected column is compared, and the row counts as unchanged only if all
                // of them match. A null String argument never equals the stored text, so it always
                // counts as a change. Booleans are compared as the 1 or 0 that SQLite holds for
                // them.
                error = (cursor.getString(1).equals(activity_name) && cursor.getString(2).equals(activity_description)
                        && cursor.getString(3).equals(activity_closure) && cursor.getString(4).equals(activity_date_due)
                        && cursor.getInt(5) == activity_duration && cursor.getString(6).equals(activity_type)
                        && cursor.getString(7).equals(activity_upload_file_requirement) && cursor.getInt(8) == activity_game_score
                        && cursor.getString(9).equals(activity_image) && cursor.getInt(10) == activity_image_size
                        && cursor.getString(11).equals(activity_metatags) && cursor.getString(12).equals(activity_language)
                        && cursor.getInt(13) == (equivalent_activity_completion ? 1 : 0)
                        && cursor.getInt(14) == whiteboard_id
                        && cursor.getString(15).equals(activity_action)) ? false : true;
                write = true;
            }
            cursor.close();
        }
        // This parses as !write || (write && error): write when there is no row yet or the stored
        // row differs. An identical row skips the write and still returns true.
        if (!write || write && error) {
            ContentValues values = new ContentValues();
            values.put("activity_id", activity_id);
            values.put("activity_name", activity_name);
            values.put("activity_description", activity_description);
            values.put("activity_closure", activity_closure);
            values.put("activity_date_due", activity_date_due);
            values.put("activity_duration", activity_duration);
            values.put("activity_type", activity_type);
            values.put("activity_upload_file_requirement", activity_upload_file_requirement);
            values.put("activity_game_score", activity_game_score);
            values.put("activity_image", activity_image);
            values.put("activity_image_size", activity_image_size);
            values.put("activity_metatags", activity_metatags);
            values.put("activity_language", activity_language);
            // The boolean is put as-is and lands as 1 or 0, matching the comparison above.
            values.put("equivalent_completion", equivalent_activity_completion);
            values.put("whiteboard_id", whiteboard_id);
            values.put("activity_action", activity_action);
            if (database.replace("activity", null, values) != -1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Always rewrites the row keyed by announce_id, with no comparison first.
     */
    public boolean saveAnnouncement(int announce_id, String announce_start_date, String announce_end_date,
                                    String announce_name, String announce_text, String announce_author,
                                    boolean announce_urgent) {

        ContentValues values = new ContentValues();
        values.put("announce_id", announce_id);
        values.put("announce_start_date", announce_start_date);
        values.put("announce_end_date", announce_end_date);
        values.put("announce_name", announce_name);
        values.put("announce_text", announce_text);
        values.put("announce_author", announce_author);
        values.put("announce_urgent", announce_urgent);

        if (database.replace("announcement", null, values) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Upserts one assignment, keyed by assign_id together with assign_type. Returns true when the
     * row is written or already identical, and false when replace fails.
     */
    public boolean saveAssignment(int assign_id, String assign_type,
                                  String assign_name, String assign_description,
                                  int assign_duration, int assign_file_size,
                                  String assign_image, int assign_image_size,
                                  String assign_hash, String assign_game_score_type,
                                  int assign_game_score, String assign_metatags, String assign_display_tags,
                                  boolean assign_allow_rating, double assign_rating,
                                  int assign_linked_forum, int assign_attest_id, String assign_attest_msg,
                                  boolean wifi_only, String assign_due_date,
                                  String course_type, String xAPILaunchUrl,
                                  String language,
                                  int assignment_duration_secs, boolean required_time,
                                  String foreignSource, boolean equivalentCompletion,
                                  int likes, String mobileBrowser, int templateId, JSONObject ext_survey) {
        boolean error = false;
        boolean write = false;
        String calculated_hash = "";
        // This runs before the comparison, so the cache is cleared on every call. That includes
        // calls where the row turns out unchanged and nothing is written.
        clearSkillProfileAssignmentCache();
        Cursor cursor = database.rawQuery("SELECT assign_name, assign_desc,"
                        + " assign_duration, assign_file_size, assign_image_size,"
                        + " assign_hash, assign_game_score_type, assign_game_score,"
                        + " assign_metatags, assign_allow_rating, assign_rating,"
                        + " assign_linked_forum, assign_attest_id, assign_attest_msg,"
                        + " wifi_only, assign_due_date, course_type, xapi_launch_url, assign_image, language, assign_duration_secs, required_time,"
                        + " assign_display_tags, foreign_source, equivalent_completion, likes, mobile_browser, template_id, ext_survey"
                        + " FROM assignment WHERE assign_id = ? AND assign_type = ? LIMIT 1",
                new String[]{assign_id + "", assign_type});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // assign_id and assign_type are not re-read, since the query already matched on
                // them. assign_rating is compared with exact double equality.
                error = (cursor.getString(0).equals(assign_name) && cursor.getString(1).equals(assign_description)
                        && cursor.getInt(2) == assign_duration && cursor.getInt(3) == assign_file_size
                        && cursor.getInt(4) == assign_image_size && cursor.getString(5).equals(assign_hash)
                        && cursor.getString(6).equals(assign_game_score_type) && cursor.getInt(7) == assign_game_score
                        && cursor.getString(8).equals(assign_metatags)
                        && cursor.getInt(9) == (assign_allow_rating ? 1 : 0) && cursor.getDouble(10) == assign_rating
                        && cursor.getInt(11) == assign_linked_forum && cursor.getInt(12) == assign_attest_id
                        && cursor.getString(13).equals(assign_attest_msg) && cursor.getInt(14) == (wifi_only ? 1 : 0)
                        && cursor.getString(15).equals(assign_due_date) && cursor.getString(16).equals(course_type)
                        && cursor.getString(17).equals(xAPILaunchUrl) && cursor.getString(18).equals(assign_image)
                        && cursor.getString(19).equals(language)
                        && cursor.getInt(20) == assignment_duration_secs && cursor.getInt(21) == (required_time ? 1 : 0)
                        && cursor.getString(22).equals(assign_display_tags)
                        && cursor.getString(23).equals(foreignSource)
                        && cursor.getInt(24) == (equivalentCompletion ? 1 : 0)
                        && cursor.getInt(25) == likes && cursor.getString(26).equals(mobileBrowser)
                        && cursor.getInt(27) == templateId && ext_survey.toString().equals(cursor.getString(28))) ? false : true;
                write = true;
                // Keeps the previously stored assign_hash, which is written below as
                // assign_calculated_hash. For a new row it stays the empty string.
                calculated_hash = cursor.getString(5);
            }
            cursor.close();
        }
        if (!write || write && error) {
            ContentValues values = new ContentValues();
            values.put("assign_id", assign_id);
            values.put("assign_type", assign_type);
            values.put("assign_name", assign_name);
            values.put("assign_desc", assign_description);
            values.put("assign_duration", assign_duration);
            values.put("assign_file_size", assign_file_size);
            values.put("assign_image_size", assign_image_size);
            values.put("assign_hash", assign_hash);
            values.put("assign_calculated_hash", calculated_hash);
            // Every rewrite of the row resets assign_badness to 0.
            values.put("assign_badness", 0);
            values.put("assign_game_score_type", assign_game_score_type);
            values.put("assign_game_score", assign_game_score);
            values.put("assign_metatags", assign_metatags);
            values.put("assign_allow_rating", assign_allow_rating);
            values.put("assign_rating", assign_rating);
            values.put("assign_linked_forum", assign_linked_forum);
            values.put("assign_attest_id", assign_attest_id);
            values.put("assign_attest_msg", assign_attest_msg);
            values.put("wifi_only", wifi_only);
            values.put("assign_due_date", assign_due_date);
            values.put("course_type", course_type);
            values.put("xapi_launch_url", xAPILaunchUrl);
            values.put("assign_image", assign_image);
            values.put("language", language);
            values.put("assign_duration_secs", assignment_duration_secs);
            // required_time is stored as 1 or 0, matching the comparison at column 21.
            values.put("required_time", required_time ? 1 : 0);
            values.put("assign_display_tags", assign_display_tags);
            values.put("foreign_source", foreignSource);
            values.put("equivalent_completion", equivalentCompletion);
            values.put("likes", likes);
            values.put("mobile_browser", mobileBrowser);
            values.put("template_id", templateId);
            values.put("ext_survey", ext_survey.toString());

            if (database.replace("assignment", null, values) != -1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Always rewrites the row, with no comparison first. Every column not put here takes its
     * default on the new row.
     */
    public boolean saveAssignmentNugget(int assign_id, String assign_nugget_type, String assign_nugget_filename, String alt_filename, String alt_hash, int alt_filesize, int alt_locker_id, String mime_type) {
        ContentValues values = new ContentValues();
        values.put("assign_id", assign_id);
        values.put("assign_nugget_type", assign_nugget_type);
        values.put("assign_nugget_filename", assign_nugget_filename);
        values.put("alt_filesize", alt_filesize);
        values.put("alt_filename", alt_filename);
        values.put("alt_locker_id", alt_locker_id);
        values.put("alt_hash", alt_hash);
        values.put("mime_type", mime_type);

        if (database.replace("assignment_nugget", null, values) != -1) {
            return true;
        }

        return false;
    }

    /**
     * Upserts one prerequisite link, keyed by assignment id and type plus prerequisite id and
     * type.
     */
    public boolean saveAssignmentPrerequisites(int assign_id, String assign_type, int prereq_id,
                                               String prereq_type, String prereq_name, boolean prereq_approved) {
        boolean error = false;
        boolean write = false;
        Cursor cursor = database.rawQuery("SELECT assign_id, assign_type, prereq_id, prereq_type, prereq_approved"
                        + " FROM assignment_prerequisites WHERE assign_id = ? AND assign_type = ? AND prereq_id = ? AND prereq_type = ? LIMIT 1",
                new String[]{assign_id + "", assign_type, prereq_id + "", prereq_type});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The query already filters on all four key columns, so only prereq_approved can
                // differ here. prereq_name is not compared, so a change to the name alone is not
                // written.
                error = (cursor.getInt(0) == assign_id && cursor.getString(1).equals(assign_type)
                        && cursor.getInt(2) == prereq_id && cursor.getString(3).equals(prereq_type)
                        && cursor.getInt(4) == (prereq_approved ? 1 : 0)) ? false : true;
                write = true;
            }
            cursor.close();
        }
        if (!write || write && error) {
            ContentValues values = new ContentValues();
            values.put("assign_id", assign_id);
            values.put("assign_type", assign_type);
            values.put("prereq_id", prereq_id);
            values.put("prereq_name", prereq_name);
            values.put("prereq_type", prereq_type);
            values.put("prereq_approved", 1);

            if (database.replace("assignment_prerequisites", null, values) != -1) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    public boolean saveAssignmentScormCourse(int assign_id, String version, String user_name,
                                             String cust_id, String user_id, String scorm_id, boolean finish_close) {

        ContentValues values = new ContentValues();
        values.put("assign_id", assign_id);
        values.put("assign_scorm_course_version", version);
        values.put("assign_scorm_course_user_name", user_name);
        values.put("assign_scorm_course_cust_id", cust_id);
        values.put("assign_scorm_course_user_id", user_id);
        values.put("assign_scorm_course_scorm_id", scorm_id);
        values.put("assign_scorm_finish_close", finish_close ? 1 : 0);

        if (database.replace("assignment_scorm_course", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveAssignmentScormCourseSco(int assign_id, int user_id, String sco_id){
        ContentValues values = new ContentValues();
        values.put("assign_id", assign_id);
        values.put("user_id", user_id);
        values.put("sco_id", sco_id);

        if (database.replace("assignment_scorm_course_sco", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveAssignmentTest(int assign1_id, String assign2_type, int test_id, int sequence_id) {

        ContentValues values = new ContentValues();
        values.put("assign_id", assign1_id);
        values.put("assign_type", assign2_type);
        values.put("test_id", test_id);
        values.put("sequence_id", sequence_id);

        if (database.replace("assignment_test", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveCustomerBranding(int cust_id, int cust_branding_id, int cust_branding_filesize, String cust_branding_filename) {
        ContentValues values = new ContentValues();
        values.put("cust_id", cust_id);
        values.put("cust_branding_id", cust_branding_id);
        values.put("cust_branding_filesize", cust_branding_filesize);
        values.put("cust_branding_filename", cust_branding_filename);

        if (database.replace("customer_branding", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveCustomerCellcast(int cust_id, long cellcast_primary_number, long cellcast_opri_number, long cellcast_mobile_number) {
        ContentValues values = new ContentValues();
        values.put("cust_id", cust_id);
        values.put("cust_cellcast_primary_number", cellcast_primary_number);
        values.put("cust_cellcast_opri_number", cellcast_opri_number);
        values.put("cust_cellcast_mobile_number", cellcast_mobile_number);

        if (database.replace("customer_cellcast", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveCustomerLanguage(int cust_id, int language_id, String cust_language_code, String cust_language_name, int cust_language_version, boolean is_default, ValueHolder<Boolean> update) {

        ContentValues values = new ContentValues();
        values.put("cust_id", cust_id);
        values.put("cust_language_id", language_id);
        values.put("cust_language_code", cust_language_code);
        values.put("cust_language_name", cust_language_name);
        values.put("cust_language_version", cust_language_version);
        values.put("cust_language_is_default", is_default);
        if (database.replace("customer_language", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveEquivalency(Equivalency equivalency){
        ContentValues values = new ContentValues();
        values.put("assign_id", equivalency.getAssignId());
        values.put("assign_type", equivalency.getAssignType());
        values.put("equivalent_id", equivalency.getEquivalentId());
        values.put("equivalent_type", equivalency.getEquivalentType());
        values.put("user_id", equivalency.getUserId());
        values.put("name", equivalency.getName());
        values.put("completed_date", equivalency.getCompletedDate());
        values.put("status", equivalency.getStatus());
        values.put("assigned", equivalency.getAssigned());

        if(database.replace("assignment_equivalencies", null, values) != -1){
            return true;
        }
        else {
            return false;
        }
    }

    public boolean saveGame(int game_id, String game_name, String game_description, String game_type,
                            String game_image_name, int game_image_size, String game_start, String game_end, int game_points,
                            int game_pub_ver, boolean lb_show_master, boolean lb_show_group, boolean lb_show_challenge) {
        // Same compare-then-replace pattern as saveActivity, keyed by game_id alone.
        boolean error = false;
        boolean write = false;
        Cursor cursor = database.rawQuery("SELECT game_name, game_description,"
                        + " game_type, game_image_size,"
                        + " game_start, game_end,"
                        + " game_points, game_pub_ver,"
                        + " lb_show_master, lb_show_group,"
                        + " lb_show_challenge, game_image_name"
                        + " FROM game WHERE game_id = ?"
                        + " LIMIT 1",
                new String[]{game_id + ""});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Stored flags are read back as true only when they equal 1. Any other stored
                // value counts as false.
                error = (cursor.getString(0).equals(game_name) && cursor.getString(1).equals(game_description)
                        && cursor.getString(2).equals(game_type) && cursor.getInt(3) == game_image_size
                        && cursor.getString(4).equals(game_start) && cursor.getString(5).equals(game_end)
                        && cursor.getInt(6) == game_points && cursor.getInt(7) == game_pub_ver
                        && (cursor.getInt(8) == 1) == lb_show_master && (cursor.getInt(9) == 1) == lb_show_group
                        && (cursor.getInt(10) == 1) == lb_show_challenge && cursor.getString(11).equals(game_image_name)) ? false : true;
                write = true;
            }
            cursor.close();
        }
        if (!write || (write && error)) {
            ContentValues values = new ContentValues();
            values.put("game_id", game_id);
            values.put("game_name", game_name);
            values.put("game_description", game_description);
            values.put("game_type", game_type);
            values.put("game_image_name", game_image_name);
            values.put("game_image_size", game_image_size);
            values.put("game_start", game_start);
            values.put("game_end", game_end);
            values.put("game_points", game_points);
            values.put("game_pub_ver", game_pub_ver);
            values.put("lb_show_master", lb_show_master ? 1 : 0);
            values.put("lb_show_group", lb_show_group ? 1 : 0);
            values.put("lb_show_challenge", lb_show_challenge ? 1 : 0);

            if (database.replace("game", null, values) != -1) {
                return true;
            }

            return false;
        }
        return true;
    }

    /**
     * Upserts one game assignment, keyed by game_id, assign_id and assign_type.
     */
    public boolean saveGameAssignment(int game_id, int assign_id, String assign_type,
                                      String assign_file_type, String assign_title, String assign_description,
                                      int assign_points, String assign_image, int assign_image_size,
                                      int sequence_id, String assign_metatags) {

        boolean error = false;
        boolean write = false;
        Cursor cursor = database.rawQuery("SELECT assign_title, assign_description,"
                        + " assign_points, assign_file_type, assign_image, assign_image_size,"
                        + " sequence_id FROM game_assignment"
                        + " WHERE game_id = ? AND assign_id = ? AND assign_type = ? LIMIT 1",
                new String[]{game_id + "", assign_id + "", assign_type});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // assign_metatags is not compared, so a change to the metatags alone is not
                // written until another compared column also differs.
                error = (cursor.getString(0).equals(assign_title) && cursor.getString(1).equals(assign_description)
                        && cursor.getInt(2) == assign_points && cursor.getString(3).equals(assign_file_type)
                        && cursor.getString(4).equals(assign_image) && cursor.getInt(5) == assign_image_size
                        && cursor.getInt(6) == sequence_id) ? false : true;
                write = true;
            }
            cursor.close();
        }
        if (!write || (write && error)) {
            ContentValues values = new ContentValues();
            values.put("game_id", game_id);
            values.put("assign_id", assign_id);
            values.put("assign_type", assign_type);
            values.put("assign_file_type", assign_file_type);
            values.put("assign_title", assign_title);
            values.put("assign_description", assign_description);
            values.put("assign_points", assign_points);
            values.put("assign_image", assign_image);
            values.put("assign_image_size", assign_image_size);
            values.put("sequence_id", sequence_id);
            values.put("assign_metatags", assign_metatags);
            // Only a failed replace returns false. An unchanged row skips the write and returns
            // true.
            if (database.replace("game_assignment", null, values) == -1) {
                return false;
            }
        }
        return true;
    }

    public boolean saveGameBadge(int game_id, int user_id, int badge_id,
                                 String badge_title, String badge_file, int badge_image_size,
                                 int badge_type, String date) {

        ContentValues values = new ContentValues();
        values.put("game_id", game_id);
        values.put("user_id", user_id);
        values.put("badge_id", badge_id);
        values.put("badge_title", badge_title);
        // The badge description is always stored as an empty string.
        values.put("badge_description", "");
        values.put("badge_file", badge_file);
        values.put("badge_image_size", badge_image_size);
        values.put("badge_type", badge_type);
        values.put("date", date);
        if (database.replace("game_badge", null, values) != -1) {
            return true;
        }

        return false;
    }

    /**
     * Upserts the group keyed by group_dbid. A null username or password means "keep what is
     * stored".
     */
    public boolean saveGroup(int group_dbid, String group_name, String username, String password, int timeout) {
        // The current row is read before the replace because REPLACE rewrites the whole row. A
        // null username or password therefore keeps the stored value instead of clearing it. If no
        // group is stored either, the column is left out of the values and takes its default.
        Group currentGroup = getGroup(group_dbid);
        ContentValues values = new ContentValues();
        values.put("group_id", group_dbid);
        values.put("group_name", group_name);
        if (username != null) {
            values.put("group_username", username);
        } else if (currentGroup != null && currentGroup.getUsername() != null) {
            values.put("group_username", currentGroup.getUsername());
        }
        values.put("group_timeout", timeout);
        if (password != null) {
            values.put("group_password", password);
        } else if (currentGroup != null && currentGroup.getPassword() != null) {
            values.put("group_password", currentGroup.getPassword());
        }
        if (database.replace("groups", null, values) != -1) {
            return true;
        }

        return false;
    }

    public boolean saveHierarchy(int id, int user_id, String data) {
        ContentValues values = new ContentValues();
        values.put("node_id", id);
        values.put("user_id", user_id);
        values.put("data", data);

        if (database.replace("hierarchy", null, values) != -1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean saveMediaCategory(MediaCategory category) {
        return saveMediaCategory(
                    category.getId(),
                    category.getName(),
                    category.getDescription(),
                    category.getTag()
                );
    }

    /*
     * Each save builds the full row and calls replace, which deletes any row with the same key before
     * inserting. Any column a method does not put is therefore reset to its default. A save counts as
     * failed only when replace returns -1.
     */
	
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
	return saveUserActivity(act.getId(), userId, act.getActivityStatus(), act.getUserActivityComment(), act.getUserActivityUpdate(), act.getUserActivityUploadFileStatus(), act.getUserActivityUploadFile(), act.getWhiteboardStatus());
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
		String bookmark = "0";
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
				bookmark = c.getString(2);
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


    /*
     * Data-access helper over one SQLiteDatabase. Most save methods use replace(), which is SQLite's
     * INSERT OR REPLACE: a row that clashes on a unique key is deleted and inserted again. Any column
     * not put in the values therefore falls back to its default. replace() returns -1 on failure, and
     * the boolean saves map that to false.
     */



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
		if( type == UpdateType.SCORM ) {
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
				String where = "user_id = ? AND user_pending_update_type = ? AND user_pending_update_ctype = ? AND user_pending_update_cid = ? ";
				String[] whereArgs = { userId + "", type + "", contentType, contentId + "" };

				return database.update("user_pending_update", values, where, whereArgs);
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
		this.database.execSQL(query, new Object[]{token, userId + ""});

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
				String notifyDate = cursor.getString(1);
				String notifyTitle = cursor.getString(2);
				String notifyText = cursor.getString(3);
				boolean userNotifyIsViewed = cursor.getInt(4) == 1;

				notification = new Notification(notifyId, notifyDate, notifyTitle, notifyText, userNotifyIsViewed);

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
					date = dateFormatter.parse(cursor.getString(14));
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


    /**
     * SQLiteOpenHelper subclass holding the local schema. createAllTables works on the database
     * handle it is given and neither opens nor closes it.
     *
     * Static nested class, so it can be built without an enclosing DB instance.
     *
     * Runs the schema upgrade from any older version to newVersion in one transaction, step by
     * step. Its rec is passed to PrefsUtils.getCustId in step 107.
     */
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

        // Creates every table of the local schema, four statements per batch.
        public void createAllTables(SQLiteDatabase db) {
            // Every statement in this method is a plain CREATE TABLE without IF NOT EXISTS, so
            // SQLite rejects any one whose table already exists; the method expects a database
            // holding none of these tables. user is keyed by (user_id, cust_id), so one user_id
            // may appear once per customer; rows (7, 1) and (7, 2) both fit. A table called group
            // would need quoting in every query, since GROUP is a reserved word; keep the name
            // groups. VARCHAR(50) on the preference key only gives TEXT affinity, so SQLite stores
            // a 60-character key whole, with no truncation or error.
            SharedHelpers.execSQL(db,
                    // User - CustomerID BINDING
                    "CREATE TABLE user (" +
                            "user_id INTEGER NOT NULL, " +
                            "opls_user_id INTEGER NOT NULL, " +
                            "user_avatar_size INTEGER, " +
                            "cust_id INTEGER NOT NULL, " +
                            "user_login TEXT, " +
                            "user_full_name TEXT, " +
                            "user_title TEXT, " +
                            "user_password TEXT, " +
                            "user_token TEXT, " +
                            "user_reg_token TEXT, " +
                            "user_avatar_hash TEXT NOT NULL, " +
                            "aggregate_points INTEGER NOT NULL, " +
                            "user_game_points INTEGER NOT NULL, " +
                            "total_game_points INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_id, cust_id));",

                    // User Group
                    "CREATE TABLE user_group (" +
                            "user_id INTEGER NOT NULL, " +
                            "group_id INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_id, group_id));",

                    // Group
                    "CREATE TABLE groups (" +
                            "group_id INTEGER NOT NULL, " +
                            "group_name TEXT, " +
                            "group_timeout INTEGER NOT NULL, " +
                            "group_username TEXT, " +
                            "group_password TEXT, " +
                            "PRIMARY KEY (group_id));",

                    // user preference
                    "CREATE TABLE user_preference (" +
                            "user_id INTEGER NOT NULL, " +
                            "user_preference_key VARCHAR(50) NOT NULL, " +
                            "user_preference_value TEXT NOT NULL, " +
                            "PRIMARY KEY (user_id, user_preference_key), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id));");

            // Access hours are keyed by user, year and week, so each week of each year is its own
            // row, and a new week for the same user adds a row rather than replacing one.
            // customer_cellcast keys on cust_id alone, giving one set of numbers per customer.
            // customer_language allows many languages per customer, keyed by language id. Nothing
            // in the schema limits how many rows have cust_language_is_default set.
            SharedHelpers.execSQL(db,
                    // User access hours
                    "CREATE TABLE user_access_hours (" +
                            "user_id INTEGER NOT NULL, " +
                            "user_access_year INTEGER NOT NULL, " +
                            "user_access_week INTEGER NOT NULL, " +
                            "user_access_access_map TEXT, " +
                            "PRIMARY KEY (user_id, user_access_year, user_access_week), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id));",

                    // Customer preference
                    "CREATE TABLE customer_preference (" +
                            "cust_id INTEGER NOT NULL, " +
                            "cust_preference_key VARCHAR(50) NOT NULL, " +
                            "cust_preference_value TEXT NOT NULL, " +
                            "PRIMARY KEY (cust_id, cust_preference_key)); ",

                    // Customer endpoint
                    "CREATE TABLE customer_cellcast (" +
                            "cust_id INTEGER PRIMARY KEY, " +
                            "cust_cellcast_primary_number INTEGER NOT NULL, " +
                            "cust_cellcast_opri_number INTEGER NOT NULL, " +
                            "cust_cellcast_mobile_number INTEGER NOT NULL, " +
                            "FOREIGN KEY (cust_id) REFERENCES user(cust_id));",

                    // Customer language
                    "CREATE TABLE customer_language (" +
                            "cust_id INTEGER NOT NULL, " +
                            "cust_language_id INTEGER NOT NULL, " +
                            "cust_language_code VARCHAR(5) NOT NULL, " +
                            "cust_language_name VARCHAR(30) NOT NULL, " +
                            "cust_language_version INTEGER NOT NULL, " +
                            "cust_language_is_default INTEGER NOT NULL, " +
                            "PRIMARY KEY (cust_id, cust_language_id), " +
                            "FOREIGN KEY (cust_id) REFERENCES user(cust_id));");


            // registration_language has no cust_id, so its rows are shared by all customers,
            // unlike customer_language. user_announcement refers to announcement before that table
            // is created. SQLite only looks up a foreign key's parent table when the constraint is
            // checked, not at CREATE TABLE, so creating the child first is accepted. Announcement
            // dates are VARCHAR(20) text and compare as strings.
            SharedHelpers.execSQL(db,
                    // Registration language
                    "CREATE TABLE registration_language (" +
                            "language_id INTEGER PRIMARY KEY, " +
                            "language_code VARCHAR(5) NOT NULL, " +
                            "language_name VARCHAR(30) NOT NULL, " +
                            "language_version INTEGER NOT NULL, " +
                            "language_is_default INTEGER NOT NULL);",

                    // Customer branding
                    "CREATE TABLE customer_branding (" +
                            "cust_id INTEGER PRIMARY KEY, " +
                            "cust_branding_id INTEGER NOT NULL, " +
                            "cust_branding_filesize INTEGER NOT NULL, " +
                            "cust_branding_filename VARCHAR(100) NOT NULL, " +
                            "FOREIGN KEY (cust_id) REFERENCES user(cust_id));",

                    // User - Announcement binding
                    "CREATE TABLE user_announcement (" +
                            "user_id INTEGER NOT NULL, " +
                            "announce_id INTEGER NOT NULL, " +
                            "user_announce_is_viewed INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_id, announce_id), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (announce_id) REFERENCES announcement(announce_id));",

                    // Announcement
                    "CREATE TABLE announcement (" +
                            "announce_id INTEGER PRIMARY KEY, " +
                            "announce_start_date VARCHAR(20) NOT NULL, " +
                            "announce_end_date VARCHAR(20) NOT NULL, " +
                            "announce_name VARCHAR(100) NOT NULL, " +
                            "announce_text TEXT NOT NULL, " +
                            "announce_author VARCHAR(50) NOT NULL, " +
                            "announce_urgent INTEGER NOT NULL);");

            // user_assignment and assignment are keyed by id and type together, so an assign_id
            // may repeat under another assign_type. Both tables declare almost every column NOT
            // NULL with no DEFAULT, so an insert that leaves any of them out fails. Every date
            // here is stored as text, and SQLite compares text values as strings, not as times.
            SharedHelpers.execSQL(db,
                    // User - Notification binding
                    "CREATE TABLE user_notification (" +
                            "user_id INTEGER NOT NULL, " +
                            "notify_id INTEGER NOT NULL, " +
                            "user_notify_is_viewed INTEGER NOT NULL," +
                            "PRIMARY KEY (user_id, notify_id), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (notify_id) REFERENCES notification(notify_id));",

                    // Notification
                    "CREATE TABLE notification (" +
                            "notify_id INTEGER PRIMARY KEY, " +
                            "notify_date VARCHAR(20) NOT NULL, " +
                            "notify_title VARCHAR(100) NOT NULL, " +
                            "notify_text TEXT NOT NULL);",

            // User - Assignment binding
            "CREATE TABLE user_assignment (" +
                            "user_id INTEGER NOT NULL, " +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "user_assign_status INTEGER NOT NULL, " +
                            "user_assign_approved INTEGER NOT NULL, " +
                            "user_assign_bookmark TEXT NOT NULL, " +
                            "user_assign_test_bookmark INTEGER NOT NULL, " +
                            "user_assign_optional INTEGER NOT NULL, " +
                            "user_assign_points INTEGER NOT NULL, " +
                            "user_rating REAL NOT NULL, " +
                            "user_favorite INTEGER NOT NULL, " +
                            "user_favorite_date VARCHAR(40) NOT NULL, " +
                            "user_notes TEXT NOT NULL, " +
                            "user_assigned_date VARCHAR(40) NOT NULL, " +
                            "user_completed_date VARCHAR(40) NOT NULL, " +
                            "user_avail_end VARCHAR(40) NOT NULL, " +
                            "user_access_ends VARCHAR(40) NOT NULL, " +
                            "user_recommended INTEGER NOT NULL, " +
                            "user_recommended_by_id INTEGER NOT NULL, " +
                            "user_recommended_by_name VARCHAR(255) NOT NULL, " +
                            "user_recommended_date VARCHAR(40) NOT NULL, " +
                            "user_like VARCHAR(40) NOT NULL, " +
                            "cmi5_json TEXT NOT NULL, " +
                            "cmi5_html TEXT NOT NULL, " +
                            "PRIMARY KEY (user_id, assign_id, assign_type), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), " +
                            "FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));",

                    // Assignment
                    "CREATE TABLE assignment (" +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "assign_name VARCHAR(100) NOT NULL, " +
                            "assign_desc TEXT NOT NULL, " +
                            "assign_duration INTEGER NOT NULL, " +
                            "assign_duration_secs INTEGER NOT NULL, " +
                            "assign_file_size INTEGER NOT NULL, " +
                            "assign_image TEXT NOT NULL, " +
                            "assign_image_size INTEGER NOT NULL, " +
                            "assign_hash TEXT NOT NULL, " +
                            "assign_calculated_hash TEXT NOT NULL, " +
                            "assign_badness INTEGER NOT NULL, " +
                            "assign_game_score_type TEXT NOT NULL, " +
                            "assign_game_score INTEGER NOT NULL, " +
                            "assign_metatags TEXT NOT NULL, " +
                            "assign_display_tags TEXT NOT NULL, " +
                            "assign_allow_rating INTEGER NOT NULL, " +
                            "assign_rating REAL NOT NULL, " +
                            "assign_linked_forum INTEGER NOT NULL, " +
                            "assign_attest_id INTEGER NOT NULL, " +
                            "assign_attest_msg TEXT, " +
                            "wifi_only INTEGER NOT NULL, " +
                            "assign_due_date TEXT, " +
                            "course_type TEXT, " +
                            "xapi_launch_url TEXT NOT NULL, " +
                            "language TEXT NOT NULL, " +
                            "required_time INTEGER NOT NULL, " +
                            "foreign_source VARCHAR(255) NOT NULL, " +
                            "equivalent_completion INTEGER NOT NULL, " +
                            "likes INTEGER NOT NULL, " +
                            "mobile_browser VARCHAR(20) NOT NULL, " +
                            "template_id INTEGER NOT NULL, " +
                            "ext_survey TEXT NOT NULL, " +
                            "PRIMARY KEY (assign_id, assign_type));");

            // assignment_nugget and assignment_scorm_course key on assign_id alone, while
            // assignment keys on id and type together. Two assignments sharing an id under
            // different types therefore share one row here. The SCORM course's cust_id, user_id
            // and scorm_id columns are VARCHAR(10), so they have TEXT affinity and an integer
            // written to them is stored as text. A SCO link row is unique per assignment, user and
            // sco_id. sequence_id in assignment_test is outside the key, so two tests of one
            // assignment may share a sequence value.
            SharedHelpers.execSQL(db,
                    // Assignment - Test binding
                    "CREATE TABLE assignment_test (" +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "test_id INTEGER NOT NULL, " +
                            "sequence_id INTEGER NOT NULL, " +
                            "PRIMARY KEY (assign_id, assign_type, test_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), " +
                            "FOREIGN KEY (assign_type) REFERENCES assignment(assign_type), " +
                            "FOREIGN KEY (test_id) REFERENCES test(test_id));",

                    // Assignment Nugget
                    "CREATE TABLE assignment_nugget (" +
                            "assign_id INTEGER PRIMARY KEY, " +
                            "assign_nugget_type VARCHAR(20) NOT NULL, " +
                            "assign_nugget_filename VARCHAR(50) NOT NULL, " +
                            "alt_filesize INTEGER NOT NULL, " +
                            "alt_filename TEXT NOT NULL, " +
                            "alt_locker_id INTEGER NOT NULL, " +
                            "alt_hash TEXT NOT NULL, " +
                            "alt_calculated_hash TEXT, " +
                            "mime_type VARCHAR(50), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));",

                    // Assignment SCORM Course
                    "CREATE TABLE assignment_scorm_course (" +
                            "assign_id INTEGER PRIMARY KEY, " +
                            "assign_scorm_course_version VARCHAR(20) NOT NULL, " +
                            "assign_scorm_course_user_name VARCHAR(50) NOT NULL, " +
                            "assign_scorm_course_cust_id VARCHAR(10) NOT NULL, " +
                            "assign_scorm_course_user_id VARCHAR(10) NOT NULL, " +
                            "assign_scorm_course_scorm_id VARCHAR(10) NOT NULL, " +
                            "assign_scorm_finish_close INTEGER NOT NULL, " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));",

                    // Assignment - SCO binding
                    "CREATE TABLE assignment_scorm_course_sco (" +
                            "assign_id INTEGER NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "sco_id VARCHAR(10) NOT NULL, " +
                            "PRIMARY KEY (assign_id, user_id, sco_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), " +
                            "FOREIGN KEY (sco_id) REFERENCES sco(sco_id));");

            // sco rows are keyed by user and sco_id with no assignment id, so a sco_id used in two
            // assignments maps to one row per user. The lower-case integer type is the same as
            // INTEGER, since SQLite type names are case-insensitive. A playlist entry is unique on
            // user, playlist, assignment id and type. sequence_id is outside that key, so an
            // assignment appears once per playlist while two entries may share a sequence value.
            SharedHelpers.execSQL(db,
                    // SCO
                    "CREATE TABLE sco (" +
                            "user_id integer NOT NULL, " +
                            "sco_id VARCHAR(10) NOT NULL, " +
                            "sco_launch TEXT NOT NULL, " +
                            "sco_title TEXT NOT NULL, " +
                            "sco_lesson_location TEXT NOT NULL, " +
                            "sco_data_from_lms TEXT NOT NULL, " +
                            "sco_core_entry TEXT NOT NULL, " +
                            "sco_lesson_status TEXT NOT NULL, " +
                            "sco_suspend_data TEXT NOT NULL, " +
                            "sco_user_score TEXT NOT NULL, " +
                            "sco_time_spent TEXT NOT NULL, " +
                            "sco_max_score TEXT NOT NULL, " +
                            "sco_min_score TEXT NOT NULL, " +
                            "sco_exit_code TEXT NOT NULL, " +
                            "sco_first_access_date TEXT NOT NULL, " +
                            "sco_success_status TEXT NOT NULL, " +
                            "PRIMARY KEY (user_id, sco_id));",

                    // User playlist
                    "CREATE TABLE user_playlist (" +
                            "user_id INTEGER NOT NULL, " +
                            "user_playlist_id INTEGER NOT NULL, " +
                            "user_playlist_name VARCHAR(50) NOT NULL, " +
                            "user_playlist_is_sync INTEGER NOT NULL, " +
                            "user_playlist_sequence INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_id, user_playlist_id), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id));",

                    // User Group playlist
                    "CREATE TABLE user_group_playlist (" +
                            "user_id INTEGER NOT NULL, " +
                            "user_group_playlist_id INTEGER NOT NULL, " +
                            "user_group_playlist_name VARCHAR(50) NOT NULL, " +
                            "user_group_playlist_sequence INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_id, user_group_playlist_id), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id));",

                    // User playlist - Assignment binding
                    "CREATE TABLE user_playlist_assignment (" +
                            "user_id INTEGER NOT NULL, " +
                            "user_playlist_id INTEGER NOT NULL, " +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "sequence_id INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_id, user_playlist_id, assign_id, assign_type), " +
                            "FOREIGN KEY (user_playlist_id) REFERENCES user_playlist(user_playlist_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), " +
                            "FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));");

            // user_test keys on content_type and content_id as well as user and test, so the same
            // test taken under two pieces of content keeps two separate status rows.
            // user_test_last_score is REAL, while the counts beside it are INTEGER. The group
            // playlist binding has no user column, so one set of assignments applies to every user
            // row holding that playlist id.
            SharedHelpers.execSQL(db,
                    // User Group playlist - Assignment binding
                    "CREATE TABLE user_group_playlist_assignment (" +
                            "user_group_playlist_id INTEGER NOT NULL, " +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "sequence_id INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_group_playlist_id, assign_id, assign_type), " +
                            "FOREIGN KEY (user_group_playlist_id) REFERENCES user_group_playlist(user_group_playlist_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), " +
                            "FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));",

                    // User - Test status binding
                    "CREATE TABLE user_test (" +
                            "user_id INTEGER NOT NULL, " +
                            "test_id INTEGER NOT NULL, " +
                            "content_type TEXT NOT NULL, " +
                            "content_id INTEGER NOT NULL, " +
                            "user_test_status INTEGER NOT NULL, " +
                            "user_test_attempts INTEGER NOT NULL, " +
                            "user_test_restarts INTEGER NOT NULL, " +
                            "user_test_restart_number INTEGER NOT NULL, " +
                            "user_test_last_score REAL NOT NULL, " +
                            "user_test_version_number INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_id, test_id, content_type, content_id), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (test_id) REFERENCES test(test_id));",

                    // Test
                    "CREATE TABLE test (" +
                            "test_id INTEGER PRIMARY KEY, " +
                            "test_name VARCHAR(100) NOT NULL, " +
                            "test_desc TEXT NOT NULL, " +
                            "test_retakes INTEGER NOT NULL," +
                            "test_restarts INTEGER NOT NULL, " +
                            "require_answers INTEGER NOT NULL," +
                            "test_results_display INTEGER NOT NULL," +
                            "test_type TEXT NOT NULL," +
                            "question_presentation TEXT NOT NULL);",

                    // Test - Question binding
                    "CREATE TABLE test_question (" +
                            "test_id INTEGER NOT NULL, " +
                            "question_id INTEGER NOT NULL, " +
                            "PRIMARY KEY (test_id, question_id), " +
                            "FOREIGN KEY (test_id) REFERENCES test(test_id), " +
                            "FOREIGN KEY (question_id) REFERENCES question(question_id));");



            // Answers are keyed by question and answer id, so answer ids may repeat across
            // questions. user_media is keyed by user and file name, so adding the same file name
            // again for a user collides instead of creating a second entry. user_skill_profile
            // declares all its date columns NOT NULL text, so an insert must supply each one.
            SharedHelpers.execSQL(db,
                    // Question
                    "CREATE TABLE question (" +
                            "question_id INTEGER PRIMARY KEY, " +
                            "question_sequence INTEGER NOT NULL, " +
                            "question_type INTEGER NOT NULL, " +
                            "question_text TEXT NOT NULL," +
                            "question_asset_id INTEGER NOT NULL, " +
                            "question_remediation_correct TEXT NOT NULL, " +
                            "question_remediation_wrong TEXT NOT NULL, " +
                            "question_comment_tag TEXT NOT NULL);",

                    // Question - Answer binding
                    "CREATE TABLE question_answer (" +
                            "question_id INTEGER NOT NULL, " +
                            "question_answer_id INTEGER NOT NULL, " +
                            "question_answer_sequence INTEGER NOT NULL, " +
                            "question_answer_text TEXT NOT NULL, " +
                            "question_answer_correct INTEGER NOT NULL, " +
                            "PRIMARY KEY (question_id, question_answer_id), " +
                            "FOREIGN KEY (question_id) REFERENCES question(question_id));",

                    // User Media
                    "CREATE TABLE user_media (" +
                            "user_id INTEGER NOT NULL, " +
                            "user_media_filename VARCHAR(50) NOT NULL, " +
                            "user_media_title VARCHAR(50) NOT NULL, " +
                            "user_media_description TEXT NOT NULL, " +
                            "user_media_shared INTEGER NOT NULL, " +
                            "user_media_size INTEGER NOT NULL, " +
                            "user_media_type VARCHAR(10) NOT NULL, " +
                            "user_media_date VARCHAR(20) NOT NULL, " +
                            "user_media_server_id INTEGER NOT NULL, " +
                            "user_media_category TEXT NOT NULL, " +
                            "PRIMARY KEY (user_id, user_media_filename), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id));",

                    // User Skill Profile binding
                    "CREATE TABLE user_skill_profile (" +
                            "user_id INTEGER NOT NULL, " +
                            "skill_profile_id INTEGER NOT NULL, " +
                            "user_skill_profile_status INTEGER NOT NULL, " +
                            "user_skill_profile_bookmark INTEGER NOT NULL, " +
                            "user_skill_profile_favorite INTEGER NOT NULL, " +
                            "user_skill_profile_favorite_date VARCHAR(40) NOT NULL, " +
                            "user_skill_profile_recommended INTEGER NOT NULL, " +
                            "user_skill_profile_recommended_by_id INTEGER NOT NULL, " +
                            "user_skill_profile_recommended_by_name VARCHAR(40) NOT NULL, " +
                            "user_skill_profile_recommended_date VARCHAR(40) NOT NULL, " +
                            "user_skill_profile_reinforced_by_id INTEGER NOT NULL, " +
                            "user_skill_profile_reinforced_by VARCHAR(40) NOT NULL, " +
                            "user_skill_profile_reinforced_date VARCHAR(40) NOT NULL, " +
                            "user_skill_profile_percent_complete INTEGER NOT NULL, " +
                            "optional INTEGER NOT NULL, " +
                            "equivalent_completion INTEGER NOT NULL, " +
                            "due_date VARCHAR(20) NOT NULL, " +
                            "assigned_date VARCHAR(20) NOT NULL, " +
                            "term_date VARCHAR(20) NOT NULL, " +
                            "completed_date VARCHAR(20) NOT NULL, " +
                            "PRIMARY KEY (user_id, skill_profile_id), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (skill_profile_id) REFERENCES skill_profile(skill_profile_id));");

            // user_pending_update_id uses AUTOINCREMENT, so ids only grow and a deleted id is
            // never handed out again. With rows 1 to 5, deleting 5 and inserting gives 6, where a
            // plain INTEGER PRIMARY KEY would give 5 again. Unless a caller supplies the id,
            // ordering by it follows insertion order even after rows are removed. user_id is in no
            // key here, so one user may queue any number of updates. user_session keys on user_id
            // alone: one row per user, and a second plain INSERT for the same user fails with a
            // constraint error. skill_profile_id, a lone INTEGER PRIMARY KEY, is an alias for the
            // rowid.
            SharedHelpers.execSQL(db,
                    // Skill Profile
                    "CREATE TABLE skill_profile (" +
                            "skill_profile_id INTEGER PRIMARY KEY, " +
                            "skill_profile_name VARCHAR(100) NOT NULL, " +
                            "skill_profile_type VARCHAR(100) NOT NULL, " +
                            "skill_profile_description TEXT NOT NULL, " +
                            "skill_profile_in_order INTEGER NOT NULL, " +
                            "skill_profile_show_prompts INTEGER NOT NULL, " +
                            "skill_profile_skills_required INTEGER NOT NULL, " +
                            "skill_profile_image TEXT, " +
                            "skill_profile_image_size INTEGER NOT NULL, " +
                            "skill_profile_game_score_type TEXT NOT NULL, " +
                            "skill_profile_game_score INTEGER NOT NULL, " +
                            "skill_profile_metatags TEXT, " +
                            "skill_profile_display_tags TEXT, " +
                            "skill_profile_language TEXT, " +
                            "skill_profile_has_progress_board INTEGER NOT NULL);",

                    // Skill Profile - Assignment binding
                    "CREATE TABLE skill_profile_assignment (" +
                            "skill_profile_id INTEGER NOT NULL, " +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "mobile INTEGER NOT NULL, " +
                            "name TEXT NOT NULL, " +
                            "description TEXT NOT NULL, " +
                            "sequence_id INTEGER NOT NULL, " +
                            "status INTEGER NOT NULL, " +
                            "equivalent_completion INTEGER NOT NULL, " +
                            "PRIMARY KEY (skill_profile_id, assign_id, assign_type), " +
                            "FOREIGN KEY (skill_profile_id) REFERENCES skill_profile(skill_profile_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), " +
                            "FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));",

                    // User Pending Update
                    "CREATE TABLE user_pending_update (" +
                            "user_id INTEGER NOT NULL, " +
                            "user_pending_update_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "user_pending_update_type INTEGER NOT NULL, " +
                            "user_pending_update_ctype VARCHAR(20) NOT NULL, " +
                            "user_pending_update_cid INTEGER NOT NULL, " +
                            "user_pending_update_text TEXT NOT NULL, " +
                            "user_pending_update_time INTEGER NOT NULL, " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id));",

                    // User Session
                    "CREATE TABLE user_session (" +
                            "user_id INTEGER PRIMARY KEY, " +
                            "user_session_last_sync_time TEXT NOT NULL, " +
                            "user_session_last_access_time TEXT NOT NULL, " +
                            "user_session_sync_count INTEGER NOT NULL);");

            // The bookmark text is part of user_epub_bookmark's key. One user may hold several
            // bookmarks in the same assignment, but the same text twice collides. That key starts
            // with assign_id, so its index serves lookups by assignment, or by assignment and
            // user. A lookup by user_id alone cannot use it. Notes and highlights are keyed only
            // by their AUTOINCREMENT id, so inserting the same note twice stores two rows; nothing
            // in the schema stops it. user_library holds one hash per user.
            SharedHelpers.execSQL(db,
                    // User Library
                    "CREATE TABLE user_library (" +
                            "user_id INTEGER PRIMARY KEY, " +
                            "user_library_hash TEXT NOT NULL);",

                    // User Epub Bookmark
                    "CREATE TABLE user_epub_bookmark (" +
                            "user_id INTEGER NOT NULL, " +
                            "assign_id INTEGER NOT NULL, " +
                            "user_epub_bookmark TEXT NOT NULL, " +
                            "PRIMARY KEY (assign_id, user_id, user_epub_bookmark), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));",

                    // User Epub Note
                    "CREATE TABLE user_epub_note (" +
                            "epub_note_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "user_id INTEGER NOT NULL, " +
                            "assign_id INTEGER NOT NULL, " +
                            "epub_page_id INTEGER NOT NULL, " +
                            "note_title TEXT NOT NULL, " +
                            "note TEXT NOT NULL, " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));",

                    // User Epub Highlight
                    "CREATE TABLE user_epub_highlight (" +
                            "epub_highlight_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "user_id INTEGER NOT NULL, " +
                            "assign_id INTEGER NOT NULL, " +
                            "epub_page_id INTEGER NOT NULL, " +
                            "highlight_text TEXT NOT NULL, " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));");

            // The my_status tables carry no foreign keys and hold their own assign_name and
            // test_name columns, so they can be filled without matching assignment or test rows.
            // In game only the three leaderboard update times may be NULL; every other column must
            // be given on insert. Flags such as lb_show_master are INTEGER, since SQLite has no
            // boolean type.
            SharedHelpers.execSQL(db,
                    // MyStatus Assignment
                    "CREATE TABLE my_status_assignment (" +
                            "assign_id INTEGER NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "assign_name TEXT NOT NULL, " +
                            "user_assign_status INTEGER NOT NULL, " +
                            "PRIMARY KEY (assign_id, assign_type, user_id));",

                    // MyStatus Assignment Test
                    "CREATE TABLE my_status_assignment_test (" +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "test_id INTEGER NOT NULL, " +
                            "test_name TEXT NOT NULL, " +
                            "user_test_status INTEGER NOT NULL, " +
                            "user_test_attempt INTEGER NOT NULL, " +
                            "user_test_last_score REAL NOT NULL, " +
                            "user_test_review INTEGER NOT NULL, " +
                            "PRIMARY KEY (assign_id, assign_type, user_id, test_id));",

                    // User Game binding
                    "CREATE TABLE user_game (" +
                            "user_id INTEGER NOT NULL, " +
                            "game_id INTEGER NOT NULL, " +
                            "user_game_status INTEGER NOT NULL, " +
                            "user_game_bookmark INTEGER NOT NULL, " +
                            "user_game_points INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_id, game_id), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (game_id) REFERENCES game(game_id));",

                    // Game
                    "CREATE TABLE game (" +
                            "game_id INTEGER PRIMARY KEY, " +
                            "game_name VARCHAR(100) NOT NULL, " +
                            "game_description TEXT NOT NULL, " +
                            "game_type TEXT NOT NULL, " +
                            "game_image_name VARCHAR(100) NOT NULL, " +
                            "game_image_size INTEGER NOT NULL, " +
                            "game_start TEXT NOT NULL, " +
                            "game_end TEXT NOT NULL, " +
                            "game_points INTEGER NOT NULL, " +
                            "game_pub_ver INTEGER NOT NULL, " +
                            "lb_show_master INTEGER NOT NULL, " +
                            "lb_show_group INTEGER NOT NULL, " +
                            "lb_show_challenge INTEGER NOT NULL, " +
                            "game_leaderboard_updated_time INTEGER, " +
                            "game_challenge_leaderboard_updated_time INTEGER, " +
                            "game_group_leaderboard_updated_time INTEGER " + ");");

            // game_assignment is keyed by game as well as id and type, so one assignment can
            // belong to several games with its own points and sequence in each.
            // user_game_assignment adds user_id to that key, giving one progress row per user,
            // game and assignment. A badge row is unique per badge, user and game, so the same
            // badge earned in two games is two rows.
            SharedHelpers.execSQL(db,
                    // User Game - Assignment binding
                    "CREATE TABLE user_game_assignment (" +
                            "game_id INTEGER NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "user_assign_status INTEGER NOT NULL, " +
                            "user_assign_points INTEGER NOT NULL, " +
                            "user_accel_points INTEGER NOT NULL, " +
                            "user_assign_catalog_status INTEGER NOT NULL, " +
                            "PRIMARY KEY (game_id, user_id, assign_id, assign_type), " +
                            "FOREIGN KEY (game_id) REFERENCES game(game_id), " +
                            "FOREIGN KEY (assign_id) REFERENCES game_assignment(assign_id), " +
                            "FOREIGN KEY (assign_type) REFERENCES game_assignment(assign_type));",

                    // Game Assignment
                    "CREATE TABLE game_assignment (" +
                            "game_id INTEGER NOT NULL, " +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "assign_file_type VARCHAR(20) NOT NULL, " +
                            "assign_title TEXT NOT NULL, " +
                            "assign_description TEXT NOT NULL, " +
                            "assign_points INTEGER NOT NULL, " +
                            "assign_image TEXT, " +
                            "assign_image_size INTEGER NOT NULL, " +
                            "assign_metatags TEXT NOT NULL, " +
                            "sequence_id INTEGER NOT NULL, " +
                            "PRIMARY KEY (game_id, assign_id, assign_type), " +
                            "FOREIGN KEY (game_id) REFERENCES game(game_id));",

                    // Game Badge
                    "CREATE TABLE game_badge (" +
                            "badge_id INTEGER NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "game_id INTEGER NOT NULL, " +
                            "badge_title TEXT NOT NULL, " +
                            "badge_description TEXT NOT NULL, " +
                            "badge_file TEXT NOT NULL, " +
                            "badge_image_size INTEGER NOT NULL, " +
                            "badge_type INTEGER NOT NULL, " +
                            "date TEXT NOT NULL, " +
                            "PRIMARY KEY (badge_id, user_id, game_id), " +
                            "FOREIGN KEY (game_id) REFERENCES game(game_id));",

                    // User Activity binding
                    "CREATE TABLE user_activity (" +
                            "user_id INTEGER NOT NULL, " +
                            "activity_id INTEGER NOT NULL, " +
                            "user_activity_status TEXT NOT NULL, " +
                            "user_activity_comment TEXT NOT NULL, " +
                            "user_activity_update TEXT NOT NULL, " +
                            "user_activity_upload_status INTEGER NOT NULL, " +
                            "user_activity_upload TEXT NOT NULL, " +
                            "whiteboard_status TEXT NOT NULL, " +
                            "PRIMARY KEY (user_id, activity_id), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id), " +
                            "FOREIGN KEY (activity_id) REFERENCES activity(activity_id));");

            // activity_id is declared NOT NULL PRIMARY KEY; a single INTEGER primary key is a
            // rowid alias either way. activity_stream keys on its own AUTOINCREMENT stream_id, not
            // on entry_id, so the same entry stored twice yields two rows. media_category and opui
            // ids are also AUTOINCREMENT and only grow. user_opui rows refer to opui_id, so an
            // opui row deleted and inserted again gets a new id, and older user_opui rows keep the
            // old one, which is never reused.
            SharedHelpers.execSQL(db,
                    // Activity
                    "CREATE TABLE activity (" +
                            "activity_id INTEGER NOT NULL PRIMARY KEY, " +
                            "activity_name TEXT NOT NULL, " +
                            "activity_description TEXT NOT NULL, " +
                            "activity_closure TEXT NOT NULL, " +
                            "activity_date_due TEXT NOT NULL, " +
                            "activity_duration INTEGER NOT NULL, " +
                            "activity_type TEXT NOT NULL, " +
                            "activity_upload_file_requirement TEXT NOT NULL, " +
                            "activity_game_score INTEGER NOT NULL, " +
                            "activity_image_size INTEGER NOT NULL, " +
                            "activity_image TEXT NOT NULL, " +
                            "activity_metatags TEXT NOT NULL, " +
                            "activity_language TEXT NOT NULL, " +
                            "equivalent_completion INTEGER NOT NULL, " +
                            "whiteboard_id INTEGER NOT NULL, " +
                            "activity_action TEXT NOT NULL " + ");",

                    // Activity Stream
                    "CREATE TABLE activity_stream (" +
                            "stream_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "entry_id INTEGER NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "entry_user_id INTEGER NOT NULL, " +
                            "entry_user_name TEXT NOT NULL, " +
                            "entry_timestamp INTEGER NOT NULL, " +
                            "entry_action TEXT NOT NULL, " +
                            "entry_event TEXT NOT NULL, " +
                            "entry_game TEXT NOT NULL, " +
                            "entry_gap INTEGER NOT NULL, " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id));",

                    // Media Category
                    "CREATE TABLE media_category (" +
                            "media_category_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "media_category_name TEXT NOT NULL, " +
                            "media_category_tag TEXT NOT NULL, " +
                            "media_category_description TEXT NOT NULL);",

                    // OPUI
                    "CREATE TABLE opui (" +
                            "opui_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "opui_shortcut_id INTEGER NOT NULL, " +
                            "opui_name TEXT NOT NULL, " +
                            "opui_description TEXT NOT NULL," +
                            "opui_filename TEXT NOT NULL, " +
                            "opui_filesize INTEGER NOT NULL, " +
                            "opui_downloaded_filesize INTEGER NOT NULL, " +
                            "opui_filehash TEXT NOT NULL, " +
                            "opui_downloaded_hash TEXT NOT NULL, " +
                            "opui_thumbnail TEXT NOT NULL, " +
                            "opui_test_player TEXT NOT NULL, " +
                            "opui_thumbnailsize INTEGER NOT NULL);");

            // user_question_answer keys on answer id as well as question, so a question with
            // several chosen answers keeps one row per answer. The content type and id keep
            // answers apart when the same question appears in different content. xapi rows get an
            // AUTOINCREMENT id, so reading them ordered by id returns insertion order unless ids
            // were supplied. uuid is a NOT NULL text column with no unique constraint.
            SharedHelpers.execSQL(db,
                    // User OPUI binding
                    "CREATE TABLE user_opui (" +
                            "user_id INTEGER NOT NULL, " +
                            "opui_id INTEGER NOT NULL, " +
                            "user_opui_is_selected INTEGER NOT NULL, " +
                            "user_opui_sequence INTEGER NOT NULL, " +
                            "PRIMARY KEY (user_id, opui_id), " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id));",

                    // Assignment Prerequisite
                    "CREATE TABLE assignment_prerequisites (" +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "prereq_id INTEGER NOT NULL, " +
                            "prereq_type VARCHAR(20) NOT NULL, " +
                            "prereq_name VARCHAR(100) NOT NULL, " +
                            "prereq_approved INTEGER NOT NULL, " +
                            "PRIMARY KEY (assign_id, assign_type, prereq_id, prereq_type));",

                    // User question answer binding
                    "CREATE TABLE user_question_answer (" +
                            "user_id INTEGER NOT NULL, " +
                            "question_id INTEGER NOT NULL, " +
                            "content_type TEXT NOT NULL, " +
                            "content_id INTEGER NOT NULL, " +
                            "question_answer_id INTEGER NOT NULL, " +
                            "question_answer_text TEXT NOT NULL, " +
                            "question_answer_comment_text TEXT NOT NULL, " +
                            "PRIMARY KEY (user_id, question_id, question_answer_id, content_type, content_id), " +
                            "FOREIGN KEY (question_id) REFERENCES question(question_id));",

                    // xAPI statement
                    "CREATE TABLE xapi (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "userid INTEGER NOT NULL, " +
                            "timestamp TEXT NOT NULL, " +
                            "url TEXT NOT NULL, " +
                            "json TEXT NOT NULL, " +
                            "querystring TEXT NOT NULL, " +
                            "type TEXT NOT NULL, " +
                            "method TEXT NOT NULL, " +
                            "header TEXT NOT NULL, " +
                            "uuid TEXT NOT NULL " + ");");

            // user_pending_upload has no uniqueness beyond its id, so the same file may be queued
            // twice. ui_params likewise keys only on its own id: the same key for the same
            // assignment and user can sit in several rows, and a lookup may return more than one.
            // The key column is quoted with backticks because KEY is an SQL keyword; SQLite
            // accepts backticks as identifier quotes. assignment_shared_catalog keys on assign_id
            // without assign_type.
            SharedHelpers.execSQL(db,
                    // User pending upload items
                    "CREATE TABLE user_pending_upload (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "user_id INTEGER NOT NULL, " +
                            "type TEXT NOT NULL, " +
                            "meta TEXT NOT NULL, " +
                            "name TEXT NOT NULL, " +
                            "title TEXT NOT NULL, " +
                            "description TEXT NOT NULL, " +
                            "contenttype VARCHAR(20) NOT NULL, " +
                            "contentid INTEGER NOT NULL, " +
                            "file_path TEXT NOT NULL, " +
                            "upload_time INTEGER NOT NULL, " +
                            "upload_failures INTEGER NOT NULL, " +
                            "FOREIGN KEY (user_id) REFERENCES user(user_id));",

                    // Assignment shared catalog
                    "CREATE TABLE assignment_shared_catalog (" +
                            "assign_id INTEGER NOT NULL, " +
                            "shared_catalog_id INTEGER NOT NULL, " +
                            "PRIMARY KEY (assign_id, shared_catalog_id));",

                    // UI Params
                    "CREATE TABLE ui_params (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "`key` TEXT NOT NULL, " +
                            "value TEXT NOT NULL " + ");",

                    // Hierarchy
                    "CREATE TABLE hierarchy (" +
                            "node_id INTEGER NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "data TEXT NOT NULL, " +
                            "PRIMARY KEY (node_id, user_id));");

            // assignment_equivalencies lists assign_type before assign_id in its key, and the
            // automatic index follows that order. It serves lookups by type, or by type and id,
            // but not by id alone. lat and long are VARCHAR(20), which means TEXT affinity: a
            // number written there is stored and compared as text, so 10 sorts before 9 unless
            // cast to REAL. version_no is outside the user_test_results key, so each user, test
            // and object keeps one row whatever the version. After this batch, object_badge goes
            // straight through db.execSQL, which throws android.database.SQLException if SQLite
            // rejects it. Its single INTEGER key, declared as PRIMARY KEY (id), is a rowid alias
            // like a column-level one.
            SharedHelpers.execSQL(db,
                    // User test results
                    "CREATE TABLE user_test_results (" +
                            "user_id INTEGER NOT NULL, " +
                            "test_id INTEGER NOT NULL, " +
                            "object_type VARCHAR(20) NOT NULL, " +
                            "object_id INTEGER NOT NULL, " +
                            "version_no INTEGER NOT NULL, " +
                            "data TEXT NOT NULL, " +
                            "PRIMARY KEY (user_id, test_id, object_type, object_id));",

                    // User Game - Group binding
                    "CREATE TABLE user_game_group (" +
                            "user_id INTEGER NOT NULL, " +
                            "game_id INTEGER NOT NULL, " +
                            "group_id INTEGER NOT NULL, " +
                            "group_name TEXT, " +
                            "PRIMARY KEY (user_id, game_id, group_id));",

                    // Equivalency table
                    "CREATE TABLE assignment_equivalencies (" +
                            "assign_id INTEGER NOT NULL, " +
                            "assign_type VARCHAR(20) NOT NULL, " +
                            "equivalent_id INTEGER NOT NULL, " +
                            "equivalent_type VARCHAR(20) NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "name TEXT NOT NULL, " +
                            "completed_date VARCHAR(40) NOT NULL, " +
                            "status INTEGER NOT NULL, " +
                            "assigned INTEGER NOT NULL, " +
                            "PRIMARY KEY (assign_type, assign_id, equivalent_id, equivalent_type, user_id));",

                    // Location table
                    "CREATE TABLE location(" +
                            "ou_id INTEGER NOT NULL, " +
                            "user_id INTEGER NOT NULL, " +
                            "name VARCHAR(255) NOT NULL, " +
                            "lat VARCHAR(20) NOT NULL, " +
                            "long VARCHAR(20) NOT NULL, " +
                            "radius INTEGER NOT NULL, " +
                            "PRIMARY KEY (ou_id, user_id));");

            // Object badge table
            db.execSQL("CREATE TABLE object_badge(" +
                    "id INTEGER NOT NULL, " +
                    "object_id INTEGER NOT NULL, " +
                    "object_type VARCHAR(20) NOT NULL, " +
                    "title VARCHAR(255) NOT NULL, " +
                    "description TEXT NOT NULL, " +
                    "image VARCHAR(255) NOT NULL, " +
                    "status INTEGER NOT NULL, " +

                    "PRIMARY KEY (id));");
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // SQLiteOpenHelper calls this only when the database is first created, not on later
            // opens, so schema changes for existing installs do not pass through here.
            createAllTables(database);
        }

        /**
         * Drops every table listed below and does not recreate them, so a caller that keeps using
         * the database must create the tables again afterwards. A table added to the schema also
         * needs a line here, or it survives the drop with its old columns and rows.
         */
        public void dropAllTables(SQLiteDatabase database) {
            // IF EXISTS turns each statement into a no-op for a missing table, so this runs on a
            // fresh or partly built database and can be repeated. The statements run one at a time
            // with no transaction here, so if execSQL throws midway, the tables dropped before it
            // stay dropped.
            database.execSQL("DROP TABLE IF EXISTS user;");
            database.execSQL("DROP TABLE IF EXISTS user_group;");
            database.execSQL("DROP TABLE IF EXISTS groups;");
            database.execSQL("DROP TABLE IF EXISTS user_preference;");

            database.execSQL("DROP TABLE IF EXISTS user_access_hours;");
            database.execSQL("DROP TABLE IF EXISTS customer_preference;");
            database.execSQL("DROP TABLE IF EXISTS customer_cellcast;");
            database.execSQL("DROP TABLE IF EXISTS customer_language;");

            database.execSQL("DROP TABLE IF EXISTS registration_language;");
            database.execSQL("DROP TABLE IF EXISTS customer_branding;");
            database.execSQL("DROP TABLE IF EXISTS user_announcement;");
            database.execSQL("DROP TABLE IF EXISTS announcement;");

            database.execSQL("DROP TABLE IF EXISTS user_notification;");
            database.execSQL("DROP TABLE IF EXISTS notification;");
            database.execSQL("DROP TABLE IF EXISTS user_assignment;");
            database.execSQL("DROP TABLE IF EXISTS assignment;");

            database.execSQL("DROP TABLE IF EXISTS assignment_test;");
            database.execSQL("DROP TABLE IF EXISTS assignment_nugget;");
            database.execSQL("DROP TABLE IF EXISTS assignment_scorm_course;");
            database.execSQL("DROP TABLE IF EXISTS assignment_scorm_course_sco;");

            database.execSQL("DROP TABLE IF EXISTS sco;");
            database.execSQL("DROP TABLE IF EXISTS user_playlist;");
            database.execSQL("DROP TABLE IF EXISTS user_group_playlist;");
            database.execSQL("DROP TABLE IF EXISTS user_playlist_assignment;");

            database.execSQL("DROP TABLE IF EXISTS user_group_playlist_assignment;");
            database.execSQL("DROP TABLE IF EXISTS user_test;");
            database.execSQL("DROP TABLE IF EXISTS test;");
            database.execSQL("DROP TABLE IF EXISTS test_question;");

            database.execSQL("DROP TABLE IF EXISTS question;");
            database.execSQL("DROP TABLE IF EXISTS question_answer;");
            database.execSQL("DROP TABLE IF EXISTS user_media;");
            database.execSQL("DROP TABLE IF EXISTS user_skill_profile;");

            database.execSQL("DROP TABLE IF EXISTS skill_profile;");
            database.execSQL("DROP TABLE IF EXISTS skill_profile_assignment;");
            database.execSQL("DROP TABLE IF EXISTS user_pending_update;");
            database.execSQL("DROP TABLE IF EXISTS user_session;");

            database.execSQL("DROP TABLE IF EXISTS user_library;");
            database.execSQL("DROP TABLE IF EXISTS user_epub_bookmark;");
            database.execSQL("DROP TABLE IF EXISTS user_epub_note;");
            database.execSQL("DROP TABLE IF EXISTS user_epub_highlight;");

            database.execSQL("DROP TABLE IF EXISTS my_status_assignment;");
            database.execSQL("DROP TABLE IF EXISTS my_status_assignment_test;");
            database.execSQL("DROP TABLE IF EXISTS user_game;");
            database.execSQL("DROP TABLE IF EXISTS game;");

            database.execSQL("DROP TABLE IF EXISTS user_game_assignment;");
            database.execSQL("DROP TABLE IF EXISTS game_assignment;");
            database.execSQL("DROP TABLE IF EXISTS game_badge;");
            database.execSQL("DROP TABLE IF EXISTS user_activity;");

            database.execSQL("DROP TABLE IF EXISTS activity;");
            database.execSQL("DROP TABLE IF EXISTS activity_stream;");
            database.execSQL("DROP TABLE IF EXISTS media_category;");
            database.execSQL("DROP TABLE IF EXISTS opui;");

            database.execSQL("DROP TABLE IF EXISTS user_opui;");
            database.execSQL("DROP TABLE IF EXISTS assignment_prerequisites;");
            database.execSQL("DROP TABLE IF EXISTS user_question_answer;");
            database.execSQL("DROP TABLE IF EXISTS xapi;");

            database.execSQL("DROP TABLE IF EXISTS user_pending_upload;");
            database.execSQL("DROP TABLE IF EXISTS assignment_shared_catalog;");
            database.execSQL("DROP TABLE IF EXISTS ui_params;");
            database.execSQL("DROP TABLE IF EXISTS hierarchy;");

            database.execSQL("DROP TABLE IF EXISTS user_test_results;");
            database.execSQL("DROP TABLE IF EXISTS user_game_group;");
            database.execSQL("DROP TABLE IF EXISTS assignment_equivalencies;");
            database.execSQL("DROP TABLE IF EXISTS location;");
            database.execSQL("DROP TABLE IF EXISTS object_badge;");
        }

        /**
         * Each step below belongs to the schema version that introduced it. A step runs when the
         * upgrade crosses that version, that is when oldVersion < N and newVersion >= N. Steps are
         * checked in ascending order, so a database several versions behind passes through every
         * intermediate change in one call. For example, an upgrade from 100 to 110 runs the blocks
         * for 101 through 110 in that order. Crossing a version that has no block, such as 80,
         * changes nothing here. A new step must go after the last one with the same guard, so
         * older databases still replay the whole sequence.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Apply all schema changes in one transaction
            database.beginTransaction();

            // Databases older than 29 are rebuilt from scratch and lose all their rows. The later
            // blocks still run for them, because their conditions also hold. Those steps drop and
            // recreate their own tables again, and the column checks skip any column the current
            // table already has.
            if (oldVersion < 29) {
                dropAllTables(database);
                createAllTables(database);
            }

            // This CREATE already holds mobile, name, description, status and
            // equivalent_completion. When an upgrade from below 30 reaches steps 91, 100, 108 and
            // 115, their column checks find those columns and skip the ALTERs. The table comes
            // back empty.
            if (oldVersion < 30 && newVersion >= 30) {
                database.execSQL("DROP TABLE IF EXISTS skill_profile_assignment;");

                database.execSQL("CREATE TABLE skill_profile_assignment (skill_profile_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, mobile INTEGER NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL, sequence_id INTEGER NOT NULL, status INTEGER NOT NULL, equivalent_completion INTEGER NOT NULL, PRIMARY KEY (skill_profile_id, assign_id, assign_type), FOREIGN KEY (skill_profile_id) REFERENCES skill_profile(skill_profile_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));");
            }

            if (newVersion >= 31) {
                SharedHelpers.execSQL(database,
                        "DROP TABLE IF EXISTS my_status_assignment;",
                        "CREATE TABLE my_status_assignment (assign_id INTEGER NOT NULL, user_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, assign_name TEXT NOT NULL, user_assign_status INTEGER NOT NULL, PRIMARY KEY (assign_id, assign_type, user_id));",
                        "DROP TABLE IF EXISTS my_status_assignment_test;",
                        "CREATE TABLE my_status_assignment_test (assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, user_id INTEGER NOT NULL, test_id INTEGER NOT NULL, test_name TEXT NOT NULL, user_test_status INTEGER NOT NULL, user_test_attempt INTEGER NOT NULL, user_test_last_score REAL NOT NULL, user_test_review INTEGER NOT NULL, PRIMARY KEY (assign_id, assign_type, user_id, test_id));");
            }

            // The two version ranges are joined with OR, so the rebuild happens at most once per
            // upgrade, even when both versions are crossed. For example, 31 to 40 matches both
            // ranges and runs once, 35 to 40 runs once through the 38 clause, and 38 to 40 does
            // not run. The table comes back empty either way.
            if ((oldVersion < 32 && newVersion >= 32) ||
                    (oldVersion < 38 && newVersion >= 38)) {
                // Update the skill_profile schema
                database.execSQL("DROP TABLE IF EXISTS skill_profile;");

                // This CREATE already has the columns that steps 87, 90, 96, 97, 99, 104 and 124 check
                // for. An upgrade that rebuilds the table here skips those ALTERs.
                database.execSQL("CREATE TABLE skill_profile (skill_profile_id INTEGER PRIMARY KEY, skill_profile_name VARCHAR(100) NOT NULL, skill_profile_type VARCHAR(100) NOT NULL, skill_profile_description TEXT NOT NULL, skill_profile_in_order INTEGER NOT NULL, skill_profile_show_prompts INTEGER NOT NULL, skill_profile_skills_required INTEGER NOT NULL, skill_profile_image TEXT, skill_profile_image_size INTEGER NOT NULL, skill_profile_game_score_type TEXT NOT NULL, skill_profile_game_score INTEGER NOT NULL, skill_profile_metatags TEXT, skill_profile_display_tags TEXT, skill_profile_language TEXT, skill_profile_has_progress_board INTEGER NOT NULL);");
            }

            if (oldVersion < 33 && newVersion >= 33) {
                // All three tables come back empty. sco is created here with user_id in its
                // primary key, so step 107 skips its sco rebuild on upgrades from below 33, and
                // the same holds for assignment_scorm_course_sco.
                SharedHelpers.execSQL(database,
                        "DROP TABLE IF EXISTS assignment_scorm_course;",
                        "DROP TABLE IF EXISTS assignment_scorm_course_sco;",
                        "DROP TABLE IF EXISTS sco;",
                        // Create new tables
                        "CREATE TABLE assignment_scorm_course (assign_id INTEGER PRIMARY KEY, assign_scorm_course_version VARCHAR(20) NOT NULL, assign_scorm_course_user_name VARCHAR(50) NOT NULL, assign_scorm_course_cust_id VARCHAR(10) NOT NULL, assign_scorm_course_user_id VARCHAR(10) NOT NULL, assign_scorm_course_scorm_id VARCHAR(10) NOT NULL, assign_scorm_finish_close INTEGER NOT NULL, FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));");
                database.execSQL("CREATE TABLE assignment_scorm_course_sco (assign_id INTEGER NOT NULL, user_id INTEGER NOT NULL, sco_id VARCHAR(10) NOT NULL, PRIMARY KEY (assign_id, user_id, sco_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), FOREIGN KEY (sco_id) REFERENCES sco(sco_id));");
                database.execSQL("CREATE TABLE sco (user_id integer NOT NULL, sco_id VARCHAR(10) NOT NULL, sco_launch TEXT NOT NULL, sco_title TEXT NOT NULL, sco_lesson_location TEXT NOT NULL, sco_data_from_lms TEXT NOT NULL, sco_core_entry TEXT NOT NULL, sco_lesson_status TEXT NOT NULL, sco_suspend_data TEXT NOT NULL, sco_user_score TEXT NOT NULL, sco_time_spent TEXT NOT NULL, sco_max_score TEXT NOT NULL, sco_min_score TEXT NOT NULL, sco_exit_code TEXT NOT NULL, sco_first_access_date TEXT NOT NULL, sco_success_status TEXT NOT NULL, PRIMARY KEY (user_id, sco_id));");

                // forceFullSync runs inside the open transaction. Whatever it writes through this
                // database is rolled back together with the rest if a later step fails.
                forceFullSync(database);
            }

            if (oldVersion < 34 && newVersion >= 34) {
                SharedHelpers.execSQL(database,
                        "DROP TABLE IF EXISTS my_status_assignment;",
                        "DROP TABLE IF EXISTS my_status_assignment_test;",
                        // Create new tables
                        "CREATE TABLE my_status_assignment (assign_id INTEGER NOT NULL, user_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, assign_name TEXT NOT NULL, user_assign_status INTEGER NOT NULL, PRIMARY KEY (assign_id, assign_type, user_id));",
                        "CREATE TABLE my_status_assignment_test (assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, user_id INTEGER NOT NULL, test_id INTEGER NOT NULL, test_name TEXT NOT NULL, user_test_status INTEGER NOT NULL, user_test_attempt INTEGER NOT NULL, user_test_last_score REAL NOT NULL, user_test_review INTEGER NOT NULL, PRIMARY KEY (assign_id, assign_type, user_id, test_id));");
            }

            if (oldVersion < 35 && newVersion >= 35) {
                // Update the test schema
                database.execSQL("DROP TABLE IF EXISTS test;");

                // The new test table already has test_restarts and question_presentation, so steps
                // 56 and 77 skip their ALTERs after this rebuild.
                database.execSQL("CREATE TABLE test (test_id INTEGER PRIMARY KEY, test_name VARCHAR(100) NOT NULL, test_desc TEXT NOT NULL, test_retakes INTEGER NOT NULL,test_restarts INTEGER NOT NULL, require_answers INTEGER NOT NULL,test_results_display INTEGER NOT NULL,test_type TEXT NOT NULL,question_presentation TEXT NOT NULL);");

                forceFullSync(database);
            }

            if (oldVersion < 36 && newVersion >= 36) {
                SharedHelpers.execSQL(database,
                        // Delete the old tables
                        "DROP TABLE IF EXISTS user_playlist_assignment;",
                        // Create new tables
                        "CREATE TABLE user_playlist_assignment (user_id INTEGER NOT NULL, user_playlist_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, sequence_id INTEGER NOT NULL, PRIMARY KEY (user_id, user_playlist_id, assign_id, assign_type), FOREIGN KEY (user_playlist_id) REFERENCES user_playlist(user_playlist_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));",
                        // Delete the old tables
                        "DROP TABLE IF EXISTS user_group_playlist_assignment;",
                        // Create new tables
                        "CREATE TABLE user_group_playlist_assignment (user_group_playlist_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, sequence_id INTEGER NOT NULL, PRIMARY KEY (user_group_playlist_id, assign_id, assign_type), FOREIGN KEY (user_group_playlist_id) REFERENCES user_group_playlist(user_group_playlist_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));");

                forceFullSync(database);
            }

            if (oldVersion < 37 && newVersion >= 37) {
                database.execSQL("DROP TABLE IF EXISTS assignment_scorm_course;");

                database.execSQL("CREATE TABLE assignment_scorm_course (assign_id INTEGER PRIMARY KEY, assign_scorm_course_version VARCHAR(20) NOT NULL, assign_scorm_course_user_name VARCHAR(50) NOT NULL, assign_scorm_course_cust_id VARCHAR(10) NOT NULL, assign_scorm_course_user_id VARCHAR(10) NOT NULL, assign_scorm_course_scorm_id VARCHAR(10) NOT NULL, assign_scorm_finish_close INTEGER NOT NULL, FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));");

                forceFullSync(database);
            }

            if (oldVersion < 39 && newVersion >= 39) {
                SharedHelpers.execSQL(database,
                        "DROP TABLE IF EXISTS user_epub_bookmark;",
                        "DROP TABLE IF EXISTS user_epub_note;",
                        "DROP TABLE IF EXISTS user_epub_highlight;",

                        "CREATE TABLE user_epub_bookmark (user_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, user_epub_bookmark TEXT NOT NULL, PRIMARY KEY (assign_id, user_id, user_epub_bookmark), FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));");

                database.execSQL("CREATE TABLE user_epub_note (epub_note_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, epub_page_id INTEGER NOT NULL, note_title TEXT NOT NULL, note TEXT NOT NULL, FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));");

                database.execSQL("CREATE TABLE user_epub_highlight (epub_highlight_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, epub_page_id INTEGER NOT NULL, highlight_text TEXT NOT NULL, FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));");
            }

            if (oldVersion < 40 && newVersion >= 40) {
                // On upgrades from below 39, these two tables are dropped and created a second
                // time, with the same columns as in step 39. Any rows written in between are lost.
                SharedHelpers.execSQL(database,
                        "DROP TABLE IF EXISTS user_epub_highlight;",
                        "DROP TABLE IF EXISTS user_epub_note;",

                        "CREATE TABLE user_epub_highlight (epub_highlight_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, epub_page_id INTEGER NOT NULL, highlight_text TEXT NOT NULL, FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));",

                        "CREATE TABLE user_epub_note (epub_note_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, epub_page_id INTEGER NOT NULL, note_title TEXT NOT NULL, note TEXT NOT NULL, FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));");
            }

            if (oldVersion < 41 && newVersion >= 41) {
                database.execSQL("DROP TABLE IF EXISTS assignment_test;");

                // Create new tables
                database.execSQL("CREATE TABLE assignment_test (assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, test_id INTEGER NOT NULL, sequence_id INTEGER NOT NULL, PRIMARY KEY (assign_id, assign_type, test_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), FOREIGN KEY (assign_type) REFERENCES assignment(assign_type), FOREIGN KEY (test_id) REFERENCES test(test_id));");

                forceFullSync(database);
            }

            if (oldVersion < 42 && newVersion >= 42) {
                // The new user table is keyed on (user_id, cust_id), so one user id can appear
                // once per customer. It already holds the columns that steps 48, 69, 70, 89 and 98
                // check for, so those steps skip their ALTERs after this rebuild.
                SharedHelpers.execSQL(database,
                        // Delete the old tables
                        "DROP TABLE IF EXISTS user;",
                        "DROP TABLE IF EXISTS user_group;",
                        "DROP TABLE IF EXISTS groups;",
                        // Create new tables
                        "CREATE TABLE user (user_id INTEGER NOT NULL, opls_user_id INTEGER NOT NULL, user_avatar_size INTEGER, cust_id INTEGER NOT NULL, user_login TEXT, user_full_name TEXT, user_title TEXT, user_password TEXT, user_token TEXT, user_reg_token TEXT, user_avatar_hash TEXT NOT NULL, aggregate_points INTEGER NOT NULL, user_game_points INTEGER NOT NULL, total_game_points INTEGER NOT NULL, PRIMARY KEY (user_id, cust_id));");
                database.execSQL("CREATE TABLE user_group (user_id INTEGER NOT NULL, group_id INTEGER NOT NULL, PRIMARY KEY (user_id, group_id));");
                database.execSQL("CREATE TABLE groups (group_id INTEGER NOT NULL, group_name TEXT, group_timeout INTEGER NOT NULL, group_username TEXT, group_password TEXT, PRIMARY KEY (group_id));");
            }

            if (oldVersion < 43 && newVersion >= 43) {
                // user_assignment comes back empty with every column that steps 47, 54, 94, 95,
                // 101, 111, 113, 116 and 129 check for, so their ALTERs are skipped after this
                // rebuild.
                SharedHelpers.execSQL(database,
                        // Delete the old tables
                        "DROP TABLE IF EXISTS user_assignment;",
                        // Create new tables
                        "CREATE TABLE user_assignment (user_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, user_assign_status INTEGER NOT NULL, user_assign_approved INTEGER NOT NULL, user_assign_bookmark TEXT NOT NULL, user_assign_test_bookmark INTEGER NOT NULL, user_assign_optional INTEGER NOT NULL, user_assign_points INTEGER NOT NULL, user_rating REAL NOT NULL, user_favorite INTEGER NOT NULL, user_favorite_date VARCHAR(40) NOT NULL, user_notes TEXT NOT NULL, user_assigned_date VARCHAR(40) NOT NULL, user_completed_date VARCHAR(40) NOT NULL, user_avail_end VARCHAR(40) NOT NULL, user_access_ends VARCHAR(40) NOT NULL, user_recommended INTEGER NOT NULL, user_recommended_by_id INTEGER NOT NULL, user_recommended_by_name VARCHAR(255) NOT NULL, user_recommended_date VARCHAR(40) NOT NULL, user_like VARCHAR(40) NOT NULL, cmi5_json TEXT NOT NULL, cmi5_html TEXT NOT NULL, PRIMARY KEY (user_id, assign_id, assign_type), FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));",
                        // Delete the old tables
                        "DROP TABLE IF EXISTS user_epub_bookmark;",
                        // Create new tables
                        "CREATE TABLE user_epub_bookmark (user_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, user_epub_bookmark TEXT NOT NULL, PRIMARY KEY (assign_id, user_id, user_epub_bookmark), FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id));"
                        );

                forceFullSync(database);
            }

            if (oldVersion < 47 && newVersion >= 47) {
                // All four game tables are dropped before any is recreated. The new tables already
                // have the columns that steps 48, 49, 51, 52, 55, 72, 87, 111 and 120 check for.
                SharedHelpers.execSQL(database,
                        // Delete the old tables
                        "DROP TABLE IF EXISTS user_game;",
                        "DROP TABLE IF EXISTS game;",
                        "DROP TABLE IF EXISTS user_game_assignment;",
                        "DROP TABLE IF EXISTS game_assignment;"
                );

                SharedHelpers.execSQL(database,
                        // Create new tables
                        "CREATE TABLE game_assignment (game_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, assign_file_type VARCHAR(20) NOT NULL, assign_title TEXT NOT NULL, assign_description TEXT NOT NULL, assign_points INTEGER NOT NULL, assign_image TEXT, assign_image_size INTEGER NOT NULL, assign_metatags TEXT NOT NULL, sequence_id INTEGER NOT NULL, PRIMARY KEY (game_id, assign_id, assign_type), FOREIGN KEY (game_id) REFERENCES game(game_id));",
                        "CREATE TABLE user_game (user_id INTEGER NOT NULL, game_id INTEGER NOT NULL, user_game_status INTEGER NOT NULL, user_game_bookmark INTEGER NOT NULL, user_game_points INTEGER NOT NULL, PRIMARY KEY (user_id, game_id), FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (game_id) REFERENCES game(game_id));",
                        "CREATE TABLE game (game_id INTEGER PRIMARY KEY, game_name VARCHAR(100) NOT NULL, game_description TEXT NOT NULL, game_type TEXT NOT NULL, game_image_name VARCHAR(100) NOT NULL, game_image_size INTEGER NOT NULL, game_start TEXT NOT NULL, game_end TEXT NOT NULL, game_points INTEGER NOT NULL, game_pub_ver INTEGER NOT NULL, lb_show_master INTEGER NOT NULL, lb_show_group INTEGER NOT NULL, lb_show_challenge INTEGER NOT NULL, game_leaderboard_updated_time INTEGER, game_challenge_leaderboard_updated_time INTEGER, game_group_leaderboard_updated_time INTEGER );",
                        "CREATE TABLE user_game_assignment (game_id INTEGER NOT NULL, user_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, user_assign_status INTEGER NOT NULL, user_assign_points INTEGER NOT NULL, user_accel_points INTEGER NOT NULL, user_assign_catalog_status INTEGER NOT NULL, PRIMARY KEY (game_id, user_id, assign_id, assign_type), FOREIGN KEY (game_id) REFERENCES game(game_id), FOREIGN KEY (assign_id) REFERENCES game_assignment(assign_id), FOREIGN KEY (assign_type) REFERENCES game_assignment(assign_type));"
                );

                // Add user_assignment.user_assign_points column
                Cursor myCursor = database.rawQuery("SELECT * FROM user_assignment LIMIT 0,1", null);
                // SELECT * with LIMIT 0,1 (offset 0, at most one row) is run only to read the
                // column names; the cursor reports them even when the table is empty.
                // getColumnIndex returns -1 for a missing column, so the ALTER runs only when the
                // column is absent. The table itself must exist: rawQuery on an unknown table
                // throws, which aborts the upgrade before the transaction is marked successful.
                if (myCursor.getColumnIndex("user_assign_points") == -1) {
                    // SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is
                    // given. Existing rows take that default, here 0. The same rule is why every
                    // NOT NULL column added in this method carries a default.
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_assign_points INTEGER NOT NULL default 0");
                }
                myCursor.close();

                // Add assignment.assign_game_score_type, assignment.assign_game_score and assignment.assign_metatags columns
                Cursor assignmentCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (assignmentCursor.getColumnIndex("assign_game_score_type") == -1) {
                    // Existing assignments get 'POINTS' as their score type and a score of 0.
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_game_score_type TEXT NOT NULL default 'POINTS'");
                }
                if (assignmentCursor.getColumnIndex("assign_game_score") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_game_score INTEGER NOT NULL default 0");
                }
                if (assignmentCursor.getColumnIndex("assign_metatags") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_metatags TEXT NOT NULL default ''");
                }
                assignmentCursor.close();

                forceFullSync(database);
            }

            if (oldVersion < 48 && newVersion >= 48) {
                // Add game.game_leaderboard_updated_time column
                Cursor gameCursor = database.rawQuery("SELECT * FROM game LIMIT 0,1", null);
                // With oldVersion below 47, step 47 has just created game with this column, so the
                // check skips the ALTER. It fires only for an existing game table that was built
                // without the column.
                if (gameCursor.getColumnIndex("game_leaderboard_updated_time") == -1) {
                    database.execSQL("ALTER TABLE game ADD COLUMN game_leaderboard_updated_time INTEGER");
                }
                gameCursor.close();

                // Drop the game_badge table
                database.execSQL("DROP TABLE IF EXISTS game_badge;");

                // Create the new game_badge table
                database.execSQL("CREATE TABLE game_badge (badge_id INTEGER NOT NULL, user_id INTEGER NOT NULL, game_id INTEGER NOT NULL, badge_title TEXT NOT NULL, badge_description TEXT NOT NULL, badge_file TEXT NOT NULL, badge_image_size INTEGER NOT NULL, badge_type INTEGER NOT NULL, date TEXT NOT NULL, PRIMARY KEY (badge_id, user_id, game_id), FOREIGN KEY (game_id) REFERENCES game(game_id));");

                // Add user.user_title, user.opls_user_id and user.user_avatar_size columns
                Cursor userCursor = database.rawQuery("SELECT * FROM user LIMIT 0,1", null);
                if (userCursor.getColumnIndex("user_title") == -1) {
                    database.execSQL("ALTER TABLE user ADD COLUMN user_title TEXT");
                }
                if (userCursor.getColumnIndex("opls_user_id") == -1) {
                    database.execSQL("ALTER TABLE user ADD COLUMN opls_user_id INTEGER NOT NULL default 0");
                }
                if (userCursor.getColumnIndex("user_avatar_size") == -1) {
                    database.execSQL("ALTER TABLE user ADD COLUMN user_avatar_size INTEGER");
                }
                userCursor.close();

                // Fix all customer_preference tables
                ArrayList<CustomerPreference> customerPreferenceArrayList = new ArrayList<>();
                String query = "SELECT cust_id, cust_preference_key, cust_preference_value FROM customer_preference";
                // All rows are read into memory before the table is dropped, because the DROP
                // below deletes them. An empty table leaves the list empty and nothing is
                // restored. getString can return null here, while the new table declares both key
                // and value NOT NULL.
                Cursor customerPreferenceCursor = database.rawQuery(query, null);
                while (customerPreferenceCursor.moveToNext()) {
                    CustomerPreference customerPreference = new CustomerPreference(
                            customerPreferenceCursor.getInt(0),
                            customerPreferenceCursor.getString(1),
                            customerPreferenceCursor.getString(2)
                    );
                    customerPreferenceArrayList.add(customerPreference);
                }
                customerPreferenceCursor.close();

                // Now recreate the customer_preference table
                database.execSQL("DROP TABLE IF EXISTS customer_preference;");

                // The composite primary key allows one value per preference key for each customer
                // id.
                database.execSQL("CREATE TABLE customer_preference (cust_id INTEGER NOT NULL, cust_preference_key VARCHAR(50) NOT NULL, cust_preference_value TEXT NOT NULL, PRIMARY KEY (cust_id, cust_preference_key)); ");

                // Restore data
                ContentValues contentValues = new ContentValues();
                for (CustomerPreference customerPreference : customerPreferenceArrayList) {
                    contentValues = new ContentValues();
                    contentValues.put("cust_id", customerPreference.cust_id);
                    contentValues.put("cust_preference_key", customerPreference.cust_preference_key);
                    contentValues.put("cust_preference_value", customerPreference.cust_preference_value);
                    // replace is used instead of insert, so rows that share a (cust_id,
                    // cust_preference_key) pair under the new primary key collapse into one: the
                    // one read last. replace reports a failed row, such as one with a null key or
                    // value, by returning -1 rather than throwing. Such a row is left out without
                    // stopping the upgrade.
                    database.replace("customer_preference", null, contentValues);
                }
            }

            if (oldVersion < 49 && newVersion >= 49) {
                // Add game_assignment.assign_metatags
                Cursor gameCursor = database.rawQuery("SELECT * FROM game_assignment LIMIT 0,1", null);
                if (gameCursor.getColumnIndex("assign_metatags") == -1) {
                    database.execSQL("ALTER TABLE game_assignment ADD COLUMN assign_metatags TEXT NOT NULL default ''");
                }
                gameCursor.close();
            }

            // The new activity table already holds activity_language and equivalent_completion,
            // and user_activity already holds both upload columns. Steps 61, 62, 104 and 117 then
            // skip their ALTERs.
            if (oldVersion < 50 && newVersion >= 50) {
                SharedHelpers.execSQL(database,
                        "DROP TABLE IF EXISTS user_activity;",
                        "DROP TABLE IF EXISTS activity;",
                        // Create new tables
                        "CREATE TABLE user_activity (user_id INTEGER NOT NULL, activity_id INTEGER NOT NULL, user_activity_status TEXT NOT NULL, user_activity_comment TEXT NOT NULL, user_activity_update TEXT NOT NULL, user_activity_upload_status INTEGER NOT NULL, user_activity_upload TEXT NOT NULL, whiteboard_status TEXT NOT NULL, PRIMARY KEY (user_id, activity_id), FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (activity_id) REFERENCES activity(activity_id));",
                        "CREATE TABLE activity (activity_id INTEGER NOT NULL PRIMARY KEY, activity_name TEXT NOT NULL, activity_description TEXT NOT NULL, activity_closure TEXT NOT NULL, activity_date_due TEXT NOT NULL, activity_duration INTEGER NOT NULL, activity_type TEXT NOT NULL, activity_upload_file_requirement TEXT NOT NULL, activity_game_score INTEGER NOT NULL, activity_image_size INTEGER NOT NULL, activity_image TEXT NOT NULL, activity_metatags TEXT NOT NULL, activity_language TEXT NOT NULL, equivalent_completion INTEGER NOT NULL, whiteboard_id INTEGER NOT NULL, activity_action TEXT NOT NULL );"
                );
            }

            if (oldVersion < 51 && newVersion >= 51) {
                // Add game_assignment.assign_file_type
                Cursor myCursor = database.rawQuery("SELECT * FROM game_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("assign_file_type") == -1) {
                    database.execSQL("ALTER TABLE game_assignment ADD COLUMN assign_file_type VARCHAR(20) NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 52 && newVersion >= 52) {
                // Add game.game_challenge_leaderboard_updated_time and game.game_group_leaderboard_updated_time columns
                Cursor gameCursor = database.rawQuery("SELECT * FROM game LIMIT 0,1", null);
                if (gameCursor.getColumnIndex("game_challenge_leaderboard_updated_time") == -1) {
                    database.execSQL("ALTER TABLE game ADD COLUMN game_challenge_leaderboard_updated_time INTEGER");
                }
                if (gameCursor.getColumnIndex("game_group_leaderboard_updated_time") == -1) {
                    database.execSQL("ALTER TABLE game ADD COLUMN game_group_leaderboard_updated_time INTEGER");
                }
                gameCursor.close();
            }

            if (oldVersion < 53 && newVersion >= 53) {
                // Add assignment rating, linked forum and attestation columns
                Cursor assignmentCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (assignmentCursor.getColumnIndex("assign_allow_rating") == -1) {
                    // The default is written as the text '0'. The column's INTEGER affinity stores
                    // it as the number 0, and '0.0' below becomes the real 0.0.
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_allow_rating INTEGER NOT NULL default '0'");
                }
                if (assignmentCursor.getColumnIndex("assign_rating") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_rating REAL NOT NULL default '0.0'");
                }
                if (assignmentCursor.getColumnIndex("assign_linked_forum") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_linked_forum INTEGER NOT NULL default '0'");
                }
                if (assignmentCursor.getColumnIndex("assign_attest_id") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_attest_id INTEGER NOT NULL default '0'");
                }
                if (assignmentCursor.getColumnIndex("assign_attest_msg") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_attest_msg TEXT");
                }
                assignmentCursor.close();
            }

            if (oldVersion < 54 && newVersion >= 54) {
                // Add user_assignment.user_rating column
                Cursor myCursor = database.rawQuery("SELECT * FROM user_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_rating") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_rating REAL NOT NULL default '0.0'");
                }
                myCursor.close();
            }

            if (oldVersion < 55 && newVersion >= 55) {
                // Add user_game_assignment.user_accel_points column
                Cursor myCursor = database.rawQuery("SELECT * FROM user_game_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_accel_points") == -1) {
                    database.execSQL("ALTER TABLE user_game_assignment ADD COLUMN user_accel_points INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 56 && newVersion >= 56) {
                // add test.question_presentation column
                Cursor testCursor = database.rawQuery("SELECT * FROM test LIMIT 0,1", null);
                if (testCursor.getColumnIndex("question_presentation") == -1) {
                    database.execSQL("ALTER TABLE test ADD COLUMN question_presentation TEXT NOT NULL default ''");
                }
                testCursor.close();

                // add question.question_remediation_correct, question_remediation_wrong and question_asset_id columns
                Cursor questionCursor = database.rawQuery("SELECT * FROM question LIMIT 0,1", null);
                if (questionCursor.getColumnIndex("question_remediation_correct") == -1) {
                    database.execSQL("ALTER TABLE question ADD COLUMN question_remediation_correct TEXT NOT NULL default ''");
                }
                if (questionCursor.getColumnIndex("question_remediation_wrong") == -1) {
                    database.execSQL("ALTER TABLE question ADD COLUMN question_remediation_wrong TEXT NOT NULL default ''");
                }
                if (questionCursor.getColumnIndex("question_asset_id") == -1) {
                    database.execSQL("ALTER TABLE question ADD COLUMN question_asset_id INTEGER NOT NULL default 0");
                }
                questionCursor.close();
            }

            if (oldVersion < 57 && newVersion >= 57) {
                // add question_answer.question_answer_correct column
                Cursor questionAnswerCursor = database.rawQuery("SELECT * FROM question_answer LIMIT 0,1", null);
                if (questionAnswerCursor.getColumnIndex("question_answer_correct") == -1) {
                    database.execSQL("ALTER TABLE question_answer ADD COLUMN question_answer_correct INTEGER NOT NULL default 0");
                }
                questionAnswerCursor.close();
            }

            if (oldVersion < 58 && newVersion >= 58) {
                // add question_answer.question_answer_sequence column
                Cursor questionAnswerCursor = database.rawQuery("SELECT * FROM question_answer LIMIT 0,1", null);
                if (questionAnswerCursor.getColumnIndex("question_answer_sequence") == -1) {
                    database.execSQL("ALTER TABLE question_answer ADD COLUMN question_answer_sequence INTEGER NOT NULL default 0");
                }
                questionAnswerCursor.close();
            }

            if (oldVersion < 59 && newVersion >= 59) {
                // Delete the old table
                database.execSQL("DROP TABLE IF EXISTS registration_language;");

                // Create the new table
                database.execSQL("CREATE TABLE registration_language (language_id INTEGER PRIMARY KEY, language_code VARCHAR(5) NOT NULL, language_name VARCHAR(30) NOT NULL, language_version INTEGER NOT NULL, language_is_default INTEGER NOT NULL);");
            }

            if (oldVersion < 60 && newVersion >= 60) {
                // Delete the old table
                database.execSQL("DROP TABLE IF EXISTS activity_stream;");

                // Create the new table
                database.execSQL("CREATE TABLE activity_stream (stream_id INTEGER PRIMARY KEY AUTOINCREMENT, entry_id INTEGER NOT NULL, user_id INTEGER NOT NULL, entry_user_id INTEGER NOT NULL, entry_user_name TEXT NOT NULL, entry_timestamp INTEGER NOT NULL, entry_action TEXT NOT NULL, entry_event TEXT NOT NULL, entry_game TEXT NOT NULL, entry_gap INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(user_id));");
            }

            if (oldVersion < 61 && newVersion >= 61) {
                // Add user_activity.user_activity_upload_status column
                Cursor myCursor = database.rawQuery("SELECT * FROM user_activity LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_activity_upload_status") == -1) {
                    database.execSQL("ALTER TABLE user_activity ADD COLUMN user_activity_upload_status INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 62 && newVersion >= 62) {
                // Add user_activity.user_activity_upload column
                Cursor myCursor = database.rawQuery("SELECT * FROM user_activity LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_activity_upload") == -1) {
                    database.execSQL("ALTER TABLE user_activity ADD COLUMN user_activity_upload TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 63 && newVersion >= 63) {
                // Add game_badge.badge_type column
                Cursor myCursor = database.rawQuery("SELECT * FROM game_badge LIMIT 0,1", null);
                if (myCursor.getColumnIndex("badge_type") == -1) {
                    database.execSQL("ALTER TABLE game_badge ADD COLUMN badge_type INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 64 && newVersion >= 64) {
                // Delete the old table
                database.execSQL("DROP TABLE IF EXISTS media_category;");

                // Create the new table
                database.execSQL("CREATE TABLE media_category (media_category_id INTEGER PRIMARY KEY AUTOINCREMENT, media_category_name TEXT NOT NULL, media_category_tag TEXT NOT NULL, media_category_description TEXT NOT NULL);");
            }

            if (oldVersion < 65 && newVersion >= 65) {
                // Add user_media.user_media_category column
                Cursor myCursor = database.rawQuery("SELECT * FROM user_media LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_media_category") == -1) {
                    database.execSQL("ALTER TABLE user_media ADD COLUMN user_media_category TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            // The recreated opui table already has opui_shortcut_id, the two downloaded columns
            // and opui_test_player, so steps 67, 68 and 109 skip their ALTERs. Both tables come
            // back empty.
            if (oldVersion < 66 && newVersion >= 66) {
                // Delete and recreate the opui tables
                SharedHelpers.execSQL(database,
                        "DROP TABLE IF EXISTS opui;",
                        "DROP TABLE IF EXISTS user_opui;",

                        "CREATE TABLE opui (opui_id INTEGER PRIMARY KEY AUTOINCREMENT, opui_shortcut_id INTEGER NOT NULL, opui_name TEXT NOT NULL, opui_description TEXT NOT NULL,opui_filename TEXT NOT NULL, opui_filesize INTEGER NOT NULL, opui_downloaded_filesize INTEGER NOT NULL, opui_filehash TEXT NOT NULL, opui_downloaded_hash TEXT NOT NULL, opui_thumbnail TEXT NOT NULL, opui_test_player TEXT NOT NULL, opui_thumbnailsize INTEGER NOT NULL);",

                        "CREATE TABLE user_opui (user_id INTEGER NOT NULL, opui_id INTEGER NOT NULL, user_opui_is_selected INTEGER NOT NULL, user_opui_sequence INTEGER NOT NULL, PRIMARY KEY (user_id, opui_id), FOREIGN KEY (user_id) REFERENCES user(user_id));"
                        );
            }

            if (oldVersion < 67 && newVersion >= 67) {
                // Add opui.opui_shortcut_id column
                Cursor myCursor = database.rawQuery("SELECT * FROM opui LIMIT 0,1", null);
                if (myCursor.getColumnIndex("opui_shortcut_id") == -1) {
                    database.execSQL("ALTER TABLE opui ADD COLUMN opui_shortcut_id INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 68 && newVersion >= 68) {
                // Add opui.opui_downloaded_filesize and opui.opui_downloaded_hash columns
                Cursor myCursor = database.rawQuery("SELECT * FROM opui LIMIT 0,1", null);
                if (myCursor.getColumnIndex("opui_downloaded_filesize") == -1) {
                    database.execSQL("ALTER TABLE opui ADD COLUMN opui_downloaded_filesize INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("opui_downloaded_hash") == -1) {
                    database.execSQL("ALTER TABLE opui ADD COLUMN opui_downloaded_hash TEXT NOT NULL default ''");
                }

                myCursor.close();
            }

            if (oldVersion < 69 && newVersion >= 69) {
                // Add user.user_token column
                Cursor myCursor = database.rawQuery("SELECT * FROM user LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_token") == -1) {
                    database.execSQL("ALTER TABLE user ADD COLUMN user_token TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 70 && newVersion >= 70) {
                // Add user.user_reg_token column
                Cursor myCursor = database.rawQuery("SELECT * FROM user LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_reg_token") == -1) {
                    database.execSQL("ALTER TABLE user ADD COLUMN user_reg_token TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 71 && newVersion >= 71) {
                // Add sco.sco_success_status column
                Cursor myCursor = database.rawQuery("SELECT * FROM sco LIMIT 0,1", null);
                if (myCursor.getColumnIndex("sco_success_status") == -1) {
                    database.execSQL("ALTER TABLE sco ADD COLUMN sco_success_status TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 72 && newVersion >= 72) {
                // Add game.game_pub_ver and leaderboard visibility columns
                Cursor myCursor = database.rawQuery("SELECT * FROM game LIMIT 0,1", null);
                if (myCursor.getColumnIndex("game_pub_ver") == -1) {
                    database.execSQL("ALTER TABLE game ADD COLUMN game_pub_ver INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("lb_show_master") == -1) {
                    database.execSQL("ALTER TABLE game ADD COLUMN lb_show_master INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("lb_show_group") == -1) {
                    database.execSQL("ALTER TABLE game ADD COLUMN lb_show_group INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("lb_show_challenge") == -1) {
                    database.execSQL("ALTER TABLE game ADD COLUMN lb_show_challenge INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 73 && newVersion >= 73) {
                // The current customer_preference has to be renamed away before a table with the
                // same name can be created. The INSERT ... SELECT and DROP below then read from
                // the renamed copy and remove it. This copy uses plain INSERT, unlike step 48. Two
                // rows with the same (cust_id, cust_preference_key) would therefore fail the
                // primary key and abort the whole upgrade.
                SharedHelpers.execSQL(database,
                        "DROP TABLE IF EXISTS assignment_prerequisites;",
                        "CREATE TABLE assignment_prerequisites (assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, prereq_id INTEGER NOT NULL, prereq_type VARCHAR(20) NOT NULL, prereq_name VARCHAR(100) NOT NULL, prereq_approved INTEGER NOT NULL, PRIMARY KEY (assign_id, assign_type, prereq_id, prereq_type));",
                        "ALTER TABLE customer_preference RENAME TO customer_preference2;",
                        "CREATE TABLE customer_preference (cust_id INTEGER NOT NULL, cust_preference_key VARCHAR(50) NOT NULL, cust_preference_value TEXT NOT NULL, PRIMARY KEY (cust_id, cust_preference_key)); "
                        );

                // Copy record to the new customer_preference table
                database.execSQL("INSERT INTO customer_preference (cust_id, cust_preference_key, cust_preference_value) SELECT cust_id, cust_preference_key, cust_preference_value FROM customer_preference2");

                // Drop the old table
                database.execSQL("DROP TABLE customer_preference2;");
            }

            if (oldVersion < 74 && newVersion >= 74) {
                database.execSQL("DROP TABLE IF EXISTS user_question_answer;");
                database.execSQL("CREATE TABLE user_question_answer (user_id INTEGER NOT NULL, question_id INTEGER NOT NULL, content_type TEXT NOT NULL, content_id INTEGER NOT NULL, question_answer_id INTEGER NOT NULL, question_answer_text TEXT NOT NULL, question_answer_comment_text TEXT NOT NULL, PRIMARY KEY (user_id, question_id, question_answer_id, content_type, content_id), FOREIGN KEY (question_id) REFERENCES question(question_id));");
            }

            if (oldVersion < 75 && newVersion >= 75) {
                // Add user_test.user_test_restarts and user_test.user_test_restart_number columns
                Cursor myCursor = database.rawQuery("SELECT * FROM user_test LIMIT 0,1", null);
                // Only user_test_restart_number is checked, yet both columns are added together.
                // The step therefore assumes the two columns are either both present or both
                // absent.
                if (myCursor.getColumnIndex("user_test_restart_number") == -1) {
                    database.execSQL("ALTER TABLE user_test ADD COLUMN user_test_restarts INTEGER NOT NULL default 0");
                    database.execSQL("ALTER TABLE user_test ADD COLUMN user_test_restart_number INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 76 && newVersion >= 76) {
                // Add user_test.content_type and user_test.content_id columns
                Cursor myCursor = database.rawQuery("SELECT * FROM user_test LIMIT 0,1", null);
                // Only content_type is checked before adding both columns, so content_id is
                // assumed to be absent whenever content_type is.
                if (myCursor.getColumnIndex("content_type") == -1) {
                    database.execSQL("ALTER TABLE user_test ADD COLUMN content_type TEXT NOT NULL default ''");
                    database.execSQL("ALTER TABLE user_test ADD COLUMN content_id INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 77 && newVersion >= 77) {
                // Add test.test_restarts column
                Cursor myCursor = database.rawQuery("SELECT * FROM test LIMIT 0,1", null);
                if (myCursor.getColumnIndex("test_restarts") == -1) {
                    database.execSQL("ALTER TABLE test ADD COLUMN test_restarts INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 78 && newVersion >= 78) {
                // The rebuild gives user_test the primary key (user_id, test_id, content_type,
                // content_id). The renamed table must exist before the new one can take the old
                // name. Rows in user_test2 that share that key would fail the copy and abort the
                // upgrade. Copied rows get version number 1, the value step 107 gives existing rows.
                SharedHelpers.execSQL(database,
                        "ALTER TABLE user_test RENAME TO user_test2;",
                        "CREATE TABLE user_test (user_id INTEGER NOT NULL, test_id INTEGER NOT NULL, content_type TEXT NOT NULL, content_id INTEGER NOT NULL, user_test_status INTEGER NOT NULL, user_test_attempts INTEGER NOT NULL, user_test_restarts INTEGER NOT NULL, user_test_restart_number INTEGER NOT NULL, user_test_last_score REAL NOT NULL, user_test_version_number INTEGER NOT NULL, PRIMARY KEY (user_id, test_id, content_type, content_id), FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (test_id) REFERENCES test(test_id));",
                        "INSERT INTO user_test (user_id, test_id, content_type, content_id, user_test_status, user_test_attempts, user_test_restarts, user_test_restart_number, user_test_last_score, user_test_version_number) SELECT user_id, test_id, content_type, content_id, user_test_status, user_test_attempts, user_test_restarts, user_test_restart_number, user_test_last_score, 1 FROM user_test2",
                        "DROP TABLE user_test2;"
                );
            }

            if (oldVersion < 82 && newVersion >= 82) {
                // Delete the old table and create the new version
                database.execSQL("DROP TABLE IF EXISTS xapi;");

                // The xapi table comes back empty.
                database.execSQL("CREATE TABLE xapi (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER NOT NULL, timestamp TEXT NOT NULL, url TEXT NOT NULL, json TEXT NOT NULL, querystring TEXT NOT NULL, type TEXT NOT NULL, method TEXT NOT NULL, header TEXT NOT NULL, uuid TEXT NOT NULL );");
            }

            if (oldVersion < 83 && newVersion >= 83) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("wifi_only") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN wifi_only INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 84 && newVersion >= 84) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("assign_due_date") == -1) {
                    // Existing assignments get a fixed timestamp string as their due date rather
                    // than an empty string. Steps 111 and 113 use the same default for their date
                    // columns.
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_due_date TEXT NOT NULL default '1970-01-01 00:00:00'");
                }
                myCursor.close();
            }

            if (oldVersion < 85 && newVersion >= 85) {
                Cursor myCursor = database.rawQuery("SELECT * FROM question LIMIT 0,1", null);
                if (myCursor.getColumnIndex("question_sequence") == -1) {
                    database.execSQL("ALTER TABLE question ADD COLUMN question_sequence INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 86 && newVersion >= 86) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("course_type") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN course_type TEXT");
                }
                if (myCursor.getColumnIndex("xapi_launch_url") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN xapi_launch_url TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 87 && newVersion >= 87) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("assign_image") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_image TEXT");
                }
                myCursor.close();

                Cursor myCursor2 = database.rawQuery("SELECT * FROM skill_profile LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("skill_profile_image") == -1) {
                    database.execSQL("ALTER TABLE skill_profile ADD COLUMN skill_profile_image TEXT");
                }
                myCursor2.close();

                Cursor myCursor3 = database.rawQuery("SELECT * FROM game_assignment LIMIT 0,1", null);
                if (myCursor3.getColumnIndex("assign_image") == -1) {
                    database.execSQL("ALTER TABLE game_assignment ADD COLUMN assign_image TEXT");
                }
                myCursor3.close();

                forceFullSync(database);
            }

            if (oldVersion < 88 && newVersion >= 88) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment_scorm_course LIMIT 0,1", null);
                if (myCursor.getColumnIndex("assign_scorm_finish_close") == -1) {
                    database.execSQL("ALTER TABLE assignment_scorm_course ADD COLUMN assign_scorm_finish_close INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 89 && newVersion >= 89) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_avatar_hash") == -1) {
                    database.execSQL("ALTER TABLE user ADD COLUMN user_avatar_hash TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 90 && newVersion >= 90) {
                Cursor myCursor = database.rawQuery("SELECT * FROM skill_profile LIMIT 0,1", null);
                if (myCursor.getColumnIndex("skill_profile_game_score_type") == -1) {
                    database.execSQL("ALTER TABLE skill_profile ADD COLUMN skill_profile_game_score_type TEXT NOT NULL default ''");
                }
                if (myCursor.getColumnIndex("skill_profile_game_score") == -1) {
                    database.execSQL("ALTER TABLE skill_profile ADD COLUMN skill_profile_game_score INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("skill_profile_metatags") == -1) {
                    database.execSQL("ALTER TABLE skill_profile ADD COLUMN skill_profile_metatags TEXT");
                }
                myCursor.close();
            }

            if (oldVersion < 91 && newVersion >= 91) {
                Cursor myCursor = database.rawQuery("SELECT * FROM skill_profile_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("mobile") == -1) {
                    database.execSQL("ALTER TABLE skill_profile_assignment ADD COLUMN mobile INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("name") == -1) {
                    database.execSQL("ALTER TABLE skill_profile_assignment ADD COLUMN name TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 92 && newVersion >= 92) {
                // Delete the old table and create the new version
                database.execSQL("DROP TABLE IF EXISTS user_pending_upload;");

                // The table is recreated empty, so any uploads still listed in it are dropped with
                // it.
                database.execSQL("CREATE TABLE user_pending_upload (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, type TEXT NOT NULL, meta TEXT NOT NULL, name TEXT NOT NULL, title TEXT NOT NULL, description TEXT NOT NULL, contenttype VARCHAR(20) NOT NULL, contentid INTEGER NOT NULL, file_path TEXT NOT NULL, upload_time INTEGER NOT NULL, upload_failures INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(user_id));");
            }

            if (oldVersion < 93 && newVersion >= 93) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment_nugget LIMIT 0,1", null);
                if (myCursor.getColumnIndex("alt_filesize") == -1) {
                    database.execSQL("ALTER TABLE assignment_nugget ADD COLUMN alt_filesize INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("alt_locker_id") == -1) {
                    database.execSQL("ALTER TABLE assignment_nugget ADD COLUMN alt_locker_id INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("alt_hash") == -1) {
                    database.execSQL("ALTER TABLE assignment_nugget ADD COLUMN alt_hash TEXT NOT NULL default ''");
                }
                if (myCursor.getColumnIndex("alt_calculated_hash") == -1) {
                    // Unlike the other three columns, alt_calculated_hash is nullable. Existing
                    // rows start as '', but later rows may hold null.
                    database.execSQL("ALTER TABLE assignment_nugget ADD COLUMN alt_calculated_hash TEXT default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 94 && newVersion >= 94) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_favorite") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_favorite INTEGER NOT NULL default '0'");
                }
                if (myCursor.getColumnIndex("user_favorite_date") == -1) {
                    // Existing rows get '0' as their favorite date, while the other date columns
                    // in this method default to a timestamp string or ''.
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_favorite_date VARCHAR(40) NOT NULL default '0'");
                }
                myCursor.close();
            }

            if (oldVersion < 95 && newVersion >= 95) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_assign_approved") == -1) {
                    // Existing rows get 1 here, while most integer flags added in this method
                    // start at 0.
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_assign_approved INTEGER NOT NULL default 1");
                }
                myCursor.close();
            }

            if (oldVersion < 96 && newVersion >= 96) {
                Cursor myCursor = database.rawQuery("SELECT * FROM skill_profile LIMIT 0,1", null);
                if (myCursor.getColumnIndex("skill_profile_type") == -1) {
                    // Existing skill profiles get 'skillprofile' as their type.
                    database.execSQL("ALTER TABLE skill_profile ADD COLUMN skill_profile_type VARCHAR(100) NOT NULL default 'skillprofile'");
                }
                myCursor.close();
            }

            if (oldVersion < 97 && newVersion >= 97) {
                Cursor myCursor = database.rawQuery("SELECT * FROM skill_profile LIMIT 0,1", null);
                if (myCursor.getColumnIndex("skill_profile_skills_required") == -1) {
                    database.execSQL("ALTER TABLE skill_profile ADD COLUMN skill_profile_skills_required INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 98 && newVersion >= 98) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user LIMIT 0,1", null);
                if (myCursor.getColumnIndex("aggregate_points") == -1) {
                    database.execSQL("ALTER TABLE user ADD COLUMN aggregate_points INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("user_game_points") == -1) {
                    database.execSQL("ALTER TABLE user ADD COLUMN user_game_points INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("total_game_points") == -1) {
                    database.execSQL("ALTER TABLE user ADD COLUMN total_game_points INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 99 && newVersion >= 99) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user_skill_profile LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_skill_profile_favorite") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_favorite INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("user_skill_profile_favorite_date") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_favorite_date VARCHAR(40) NOT NULL default ''");
                }
                if (myCursor.getColumnIndex("user_skill_profile_recommended") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_recommended INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("user_skill_profile_recommended_by_id") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_recommended_by_id INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("user_skill_profile_recommended_by_name") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_recommended_by_name VARCHAR(40) NOT NULL default ''");
                }
                if (myCursor.getColumnIndex("user_skill_profile_recommended_date") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_recommended_date VARCHAR(40) NOT NULL default ''");
                }
                if (myCursor.getColumnIndex("user_skill_profile_reinforced_by_id") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_reinforced_by_id INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("user_skill_profile_reinforced_by") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_reinforced_by VARCHAR(40) NOT NULL default ''");
                }
                if (myCursor.getColumnIndex("user_skill_profile_reinforced_date") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_reinforced_date VARCHAR(40) NOT NULL default ''");
                }
                myCursor.close();

                Cursor myCursor2 = database.rawQuery("SELECT * FROM skill_profile LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("skill_profile_display_tags") == -1) {
                    database.execSQL("ALTER TABLE skill_profile ADD COLUMN skill_profile_display_tags TEXT");
                }
                myCursor2.close();
            }

            if (oldVersion < 100 && newVersion >= 100) {
                Cursor myCursor = database.rawQuery("SELECT * FROM skill_profile_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("description") == -1) {
                    database.execSQL("ALTER TABLE skill_profile_assignment ADD COLUMN description TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 101 && newVersion >= 101) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("assign_duration_secs") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_duration_secs INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("language") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN language TEXT NOT NULL default ''");
                }
                if (myCursor.getColumnIndex("required_time") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN required_time INTEGER NOT NULL default 0");
                }
                myCursor.close();

                Cursor myCursor2 = database.rawQuery("SELECT * FROM user_assignment LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("user_notes") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_notes TEXT NOT NULL default ''");
                }
                myCursor2.close();
            }

            if (oldVersion < 102 && newVersion >= 102) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("assign_display_tags") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN assign_display_tags TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 103 && newVersion >= 103) {
                // Create the new table
                database.execSQL("DROP TABLE IF EXISTS assignment_shared_catalog;");

                database.execSQL("CREATE TABLE assignment_shared_catalog (assign_id INTEGER NOT NULL, shared_catalog_id INTEGER NOT NULL, PRIMARY KEY (assign_id, shared_catalog_id));");
            }

            if (oldVersion < 104 && newVersion >= 104) {
                // Create the new table
                database.execSQL("DROP TABLE IF EXISTS ui_params;");

                // key is quoted with backticks because KEY is an SQLite keyword.
                database.execSQL("CREATE TABLE ui_params (id INTEGER PRIMARY KEY AUTOINCREMENT, assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, user_id INTEGER NOT NULL, `key` TEXT NOT NULL, value TEXT NOT NULL );");

                // skill_profile_language
                Cursor myCursor = database.rawQuery("SELECT * FROM skill_profile LIMIT 0,1", null);
                if (myCursor.getColumnIndex("skill_profile_language") == -1) {
                    // The column stays nullable, unlike most added text columns, though existing
                    // rows start as ''.
                    database.execSQL("ALTER TABLE skill_profile ADD COLUMN skill_profile_language TEXT default ''");
                }
                myCursor.close();

                // activity_language
                Cursor myCursor2 = database.rawQuery("SELECT * FROM activity LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("activity_language") == -1) {
                    database.execSQL("ALTER TABLE activity ADD COLUMN activity_language TEXT NOT NULL default ''");
                }
                myCursor2.close();
            }

            if (oldVersion < 105 && newVersion >= 105) {
                // The rebuild runs only when user_id is absent. A table created by the step 36
                // CREATE already has the column, so this whole block, including its forceFullSync
                // call, is skipped for it.
                Cursor myCursor = database.rawQuery("SELECT * FROM user_playlist_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_id") == -1) {
                    // The column is added before the rename so the INSERT ... SELECT can read
                    // user_id from the old table. Its NOT NULL needs the default 0, which every
                    // copied row carries until the UPDATE below. The table is then rebuilt with
                    // the primary key (user_id, user_playlist_id, assign_id, assign_type), because
                    // SQLite cannot change a primary key in place.
                    SharedHelpers.execSQL(database,
                            // Create user user_id column in user_playlist_assignment
                            "ALTER TABLE user_playlist_assignment ADD COLUMN user_id INTEGER NOT NULL default 0",

                            "ALTER TABLE user_playlist_assignment RENAME TO user_playlist_assignment2;",

                            "CREATE TABLE user_playlist_assignment (user_id INTEGER NOT NULL, user_playlist_id INTEGER NOT NULL, assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, sequence_id INTEGER NOT NULL, PRIMARY KEY (user_id, user_playlist_id, assign_id, assign_type), FOREIGN KEY (user_playlist_id) REFERENCES user_playlist(user_playlist_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), FOREIGN KEY (assign_type) REFERENCES assignment(assign_type));",

                            "INSERT INTO user_playlist_assignment (user_id ,user_playlist_id, assign_id, assign_type, sequence_id) SELECT user_id ,user_playlist_id, assign_id, assign_type, sequence_id FROM user_playlist_assignment2"
                    );

                    database.execSQL("DROP TABLE user_playlist_assignment2;");

                    // Fill in the user_id value
                    Cursor myUserCursor = database.rawQuery("SELECT user_id from user limit 1;", null);
                    // With no rows in user, every user_id stays 0. The query has no ORDER BY, so
                    // the id comes from whichever row SQLite returns first.
                    if (myUserCursor.moveToNext()) {
                        // The UPDATE has no WHERE, so every playlist row gets the one id. For
                        // example, a first user id of 42 sets user_id to 42 on all rows. The id is
                        // bound as text, and the INTEGER affinity of user_id stores "42" as the
                        // number 42.
                        database.execSQL("UPDATE user_playlist_assignment SET user_id = ?",
                                new String[]{"" + myUserCursor.getInt(0)});
                    }
                    myUserCursor.close();

                    forceFullSync(database);
                }
                myCursor.close();
            }

            if (oldVersion < 106 && newVersion >= 106) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user_skill_profile LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_skill_profile_percent_complete") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN user_skill_profile_percent_complete INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 107 && newVersion >= 107) {
                // Check for group
                int currentGroupId = 0;
                // The current group preference is looked up for the customer id from
                // PrefsUtils.getCustId(rec), bound as text. With no matching row, currentGroupId
                // stays 0. getInt also yields 0 for a stored value that is not numeric, which
                // selects the single-user branch below.
                Cursor groupCursor = database.rawQuery("SELECT cust_preference_value FROM customer_preference WHERE cust_id = ? AND cust_preference_key = ? LIMIT 1",
                        new String[]{"" + PrefsUtils.getCustId(rec), "cust_pref_current_group_id"});
                if (groupCursor.moveToNext()) {
                    currentGroupId = groupCursor.getInt(0);
                }
                groupCursor.close();

                Cursor myCursor = database.rawQuery("SELECT * FROM sco LIMIT 0,1", null);
                // A sco table created by the step 33 CREATE already has user_id, so this rebuild
                // only runs for a sco table that still lacks it. When a nonzero group id was
                // found, the rows are deleted and userId stays 0. Otherwise the existing rows are
                // all assigned to the first user found, or to 0 when user is empty.
                if (myCursor.getColumnIndex("user_id") == -1) {
                    int userId = 0;

                    // Clear scos for group
                    if (currentGroupId != 0) {
                        database.execSQL("DELETE FROM sco;");

                        // Trigger a refresh of SCO content
                        forceFullSync(database);
                    } else {
                        Cursor userCursor = database.rawQuery("SELECT user_id from user limit 1;", null);
                        if (userCursor.moveToNext()) {
                            userId = userCursor.getInt(0);
                        }
                        userCursor.close();
                    }

                    // userId is an int, so the concatenation always yields a numeric literal, for
                    // example "default 17". Every existing row takes this value, and the INSERT
                    // ... SELECT below carries it into the rebuilt table.
                    database.execSQL("ALTER TABLE sco ADD COLUMN user_id INTEGER NOT NULL default " + userId);

                    // The rename, CREATE, copy and DROP replace the table so its primary key
                    // becomes (user_id, sco_id), which SQLite cannot set on an existing table. The
                    // column must already be added before the rename so the copy can read it from
                    // sco2.
                    database.execSQL("ALTER TABLE sco RENAME TO sco2;");

                    database.execSQL("CREATE TABLE sco (user_id integer NOT NULL, sco_id VARCHAR(10) NOT NULL, sco_launch TEXT NOT NULL, sco_title TEXT NOT NULL, sco_lesson_location TEXT NOT NULL, sco_data_from_lms TEXT NOT NULL, sco_core_entry TEXT NOT NULL, sco_lesson_status TEXT NOT NULL, sco_suspend_data TEXT NOT NULL, sco_user_score TEXT NOT NULL, sco_time_spent TEXT NOT NULL, sco_max_score TEXT NOT NULL, sco_min_score TEXT NOT NULL, sco_exit_code TEXT NOT NULL, sco_first_access_date TEXT NOT NULL, sco_success_status TEXT NOT NULL, PRIMARY KEY (user_id, sco_id));");

                    database.execSQL("INSERT INTO sco (user_id, sco_id, sco_launch, sco_title, sco_lesson_location, sco_data_from_lms, sco_core_entry, sco_lesson_status, sco_suspend_data, sco_user_score, sco_time_spent, sco_max_score, sco_min_score, sco_exit_code, sco_first_access_date, sco_success_status) SELECT user_id, sco_id, sco_launch, sco_title, sco_lesson_location, sco_data_from_lms, sco_core_entry, sco_lesson_status, sco_suspend_data, sco_user_score, sco_time_spent, sco_max_score, sco_min_score, sco_exit_code, sco_first_access_date, sco_success_status FROM sco2");

                    database.execSQL("DROP TABLE sco2;");
                }
                myCursor.close();

                Cursor myCursor2 = database.rawQuery("SELECT * FROM assignment_scorm_course_sco LIMIT 0,1", null);
                // This follows the same pattern as sco, with the same group check. On a group
                // database both tables lose their rows, and forceFullSync can be called twice in
                // one upgrade.
                if (myCursor2.getColumnIndex("user_id") == -1) {
                    int userId = 0;

                    // Clear scos for group
                    if (currentGroupId != 0) {
                        database.execSQL("DELETE FROM assignment_scorm_course_sco;");

                        // Trigger a refresh of SCO content
                        forceFullSync(database);
                    } else {
                        Cursor userCursor = database.rawQuery("SELECT user_id from user limit 1;", null);
                        if (userCursor.moveToNext()) {
                            userId = userCursor.getInt(0);
                        }
                        userCursor.close();
                    }

                    // The default comes from the same userId lookup as for sco, so both tables
                    // attribute their existing rows to the same user.
                    database.execSQL("ALTER TABLE assignment_scorm_course_sco ADD COLUMN user_id INTEGER NOT NULL default " + userId);

                    database.execSQL("ALTER TABLE assignment_scorm_course_sco RENAME TO assignment_scorm_course_sco2;");

                    database.execSQL("CREATE TABLE assignment_scorm_course_sco (assign_id INTEGER NOT NULL, user_id INTEGER NOT NULL, sco_id VARCHAR(10) NOT NULL, PRIMARY KEY (assign_id, user_id, sco_id), FOREIGN KEY (assign_id) REFERENCES assignment(assign_id), FOREIGN KEY (sco_id) REFERENCES sco(sco_id));");

                    database.execSQL("INSERT INTO assignment_scorm_course_sco (assign_id, user_id, sco_id) SELECT assign_id, user_id, sco_id FROM assignment_scorm_course_sco2");

                    database.execSQL("DROP TABLE assignment_scorm_course_sco2;");
                }
                myCursor2.close();

                Cursor myCursor3 = database.rawQuery("SELECT * FROM user_test LIMIT 0,1", null);
                if (myCursor3.getColumnIndex("user_test_version_number") == -1) {
                    // Existing attempt rows get version number 1, while most integer columns added
                    // in this method start at 0.
                    database.execSQL("ALTER TABLE user_test ADD COLUMN user_test_version_number INTEGER NOT NULL default 1");
                }
                myCursor3.close();
            }

            if (oldVersion < 108 && newVersion >= 108) {
                Cursor myCursor = database.rawQuery("SELECT * FROM skill_profile_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("status") == -1) {
                    database.execSQL("ALTER TABLE skill_profile_assignment ADD COLUMN status INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 109 && newVersion >= 109) {
                // Add opui.opui_test_player column
                Cursor myCursor = database.rawQuery("SELECT * FROM opui LIMIT 0,1", null);
                if (myCursor.getColumnIndex("opui_test_player") == -1) {
                    // Existing opui rows get 'Native' as their test player.
                    database.execSQL("ALTER TABLE opui ADD COLUMN opui_test_player TEXT NOT NULL default 'Native'");
                }
                myCursor.close();
            }

            if (oldVersion < 110 && newVersion >= 110) {
                // Add game_badge.date column
                Cursor myCursor = database.rawQuery("SELECT * FROM game_badge LIMIT 0,1", null);
                if (myCursor.getColumnIndex("date") == -1) {
                    database.execSQL("ALTER TABLE game_badge ADD COLUMN date TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 111 && newVersion >= 111) {
                // Add game.game_start column
                Cursor myCursor = database.rawQuery("SELECT * FROM game LIMIT 0,1", null);
                if (myCursor.getColumnIndex("game_start") == -1) {
                    database.execSQL("ALTER TABLE game ADD COLUMN game_start TEXT NOT NULL default '1970-01-01 00:00:00'");
                }
                myCursor.close();

                Cursor myCursor2 = database.rawQuery("SELECT * FROM user_assignment LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("user_assigned_date") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_assigned_date VARCHAR(40) NOT NULL default '1970-01-01 00:00:00'");
                }
                if (myCursor2.getColumnIndex("user_completed_date") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_completed_date VARCHAR(40) NOT NULL default '1970-01-01 00:00:00'");
                }
                if (myCursor2.getColumnIndex("user_avail_end") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_avail_end VARCHAR(40) NOT NULL default '1970-01-01 00:00:00'");
                }
                if (myCursor2.getColumnIndex("user_access_ends") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_access_ends VARCHAR(40) NOT NULL default '1970-01-01 00:00:00'");
                }
                myCursor2.close();
            }

            if (oldVersion < 112 && newVersion >= 112) {
                // Delete game group table
                database.execSQL("DROP TABLE IF EXISTS user_game_group;");

                // Create game group table
                database.execSQL("CREATE TABLE user_game_group (user_id INTEGER NOT NULL, game_id INTEGER NOT NULL, group_id INTEGER NOT NULL, group_name TEXT, PRIMARY KEY (user_id, game_id, group_id));");
            }

            if (oldVersion < 113 && newVersion >= 113) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user_assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("user_recommended") == -1) {
                    // Only user_recommended is checked, and all four recommendation columns are
                    // added together, so they are assumed to be present or absent as a group. Each
                    // needs its default to satisfy NOT NULL on existing rows.
                    SharedHelpers.execSQL(database,
                            "ALTER TABLE user_assignment ADD COLUMN user_recommended INTEGER NOT NULL default 0",
                            "ALTER TABLE user_assignment ADD COLUMN user_recommended_by_id INTEGER NOT NULL default 0",
                            "ALTER TABLE user_assignment ADD COLUMN user_recommended_by_name VARCHAR(255) NOT NULL default ''",
                            "ALTER TABLE user_assignment ADD COLUMN user_recommended_date VARCHAR(40) NOT NULL default '1970-01-01 00:00:00'"
                    );
                }
                myCursor.close();
            }


            if (oldVersion < 114 && newVersion >= 114) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("foreign_source") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN foreign_source VARCHAR(255) NOT NULL default ''");
                }
                myCursor.close();
            }

            if (oldVersion < 115 && newVersion >= 115) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment_nugget LIMIT 0,1", null);
                if (myCursor.getColumnIndex("mime_type") == -1) {
                    database.execSQL("ALTER TABLE assignment_nugget ADD COLUMN mime_type VARCHAR(50) NOT NULL default ''");
                }
                myCursor.close();

                Cursor myCursor2 = database.rawQuery("SELECT * FROM user_skill_profile LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("optional") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN optional INTEGER NOT NULL default 0");
                }
                myCursor2.close();

                Cursor myCursor3 = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor3.getColumnIndex("equivalent_completion") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN equivalent_completion INTEGER NOT NULL default 0");
                }
                myCursor3.close();

                Cursor myCursor4 = database.rawQuery("SELECT * FROM skill_profile_assignment LIMIT 0,1", null);
                if (myCursor4.getColumnIndex("equivalent_completion") == -1) {
                    database.execSQL("ALTER TABLE skill_profile_assignment ADD COLUMN equivalent_completion INTEGER NOT NULL default 0");
                }
                myCursor4.close();

                // Create the assignment_equivalencies tables
                database.execSQL("DROP TABLE IF EXISTS assignment_equivalencies;");

                // user_id is part of the primary key, so the same equivalency is stored once per
                // user.
                database.execSQL("CREATE TABLE assignment_equivalencies (assign_id INTEGER NOT NULL, assign_type VARCHAR(20) NOT NULL, equivalent_id INTEGER NOT NULL, equivalent_type VARCHAR(20) NOT NULL, user_id INTEGER NOT NULL, name TEXT NOT NULL, completed_date VARCHAR(40) NOT NULL, status INTEGER NOT NULL, assigned INTEGER NOT NULL, PRIMARY KEY (assign_type, assign_id, equivalent_id, equivalent_type, user_id));");
            }

            if (oldVersion < 116 && newVersion >= 116) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("likes") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN likes INTEGER NOT NULL default 0");
                }
                myCursor.close();

                Cursor myCursor2 = database.rawQuery("SELECT * FROM user_assignment LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("user_like") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN user_like VARCHAR(40) NOT NULL default ''");
                }
                myCursor2.close();
            }

            if (oldVersion < 117 && newVersion >= 117) {
                Cursor myCursor = database.rawQuery("SELECT * FROM activity LIMIT 0,1", null);
                if (myCursor.getColumnIndex("equivalent_completion") == -1) {
                    database.execSQL("ALTER TABLE activity ADD COLUMN equivalent_completion INTEGER NOT NULL default 0");
                }
                myCursor.close();
            }

            if (oldVersion < 118 && newVersion >= 118) {
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("mobile_browser") == -1) {
                    // Existing assignments get 'na' as their mobile browser value.
                    database.execSQL("ALTER TABLE assignment ADD COLUMN mobile_browser VARCHAR(20) NOT NULL default 'na'");
                }
                myCursor.close();
            }

            if (oldVersion < 119 && newVersion >= 119) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user_skill_profile LIMIT 0,1", null);
                if (myCursor.getColumnIndex("equivalent_completion") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN equivalent_completion INTEGER NOT NULL default 0");
                }
                if (myCursor.getColumnIndex("due_date") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN due_date VARCHAR(20) NOT NULL default ''");
                }
                myCursor.close();
            }
            if (oldVersion < 120 && newVersion >= 120) {
                Cursor myCursor = database.rawQuery("SELECT * FROM game LIMIT 0,1", null);
                if (myCursor.getColumnIndex("game_image_name") == -1) {
                    database.execSQL("ALTER TABLE game ADD COLUMN game_image_name VARCHAR(100) NOT NULL default ''");
                }
                myCursor.close();

                Cursor myCursor2 = database.rawQuery("SELECT * FROM announcement LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("announce_urgent") == -1) {
                    database.execSQL("ALTER TABLE announcement ADD COLUMN announce_urgent INTEGER NOT NULL default 0");
                }
                myCursor2.close();
            }
            // Rename, CREATE, copy and DROP rebuild game_badge with the primary key (badge_id,
            // user_id, game_id) while keeping its rows. The rename comes first because the new
            // table takes the old name. Rows that would duplicate that key make the copy fail and
            // abort the upgrade.
            if (oldVersion < 121 && newVersion >= 121) {
                // Rebuild the game_badge table
                SharedHelpers.execSQL(database,
                        "ALTER TABLE game_badge RENAME TO game_badge2;",
                        "CREATE TABLE game_badge (badge_id INTEGER NOT NULL, user_id INTEGER NOT NULL, game_id INTEGER NOT NULL, badge_title TEXT NOT NULL, badge_description TEXT NOT NULL, badge_file TEXT NOT NULL, badge_image_size INTEGER NOT NULL, badge_type INTEGER NOT NULL, date TEXT NOT NULL, PRIMARY KEY (badge_id, user_id, game_id), FOREIGN KEY (game_id) REFERENCES game(game_id));",
                        "INSERT INTO game_badge (badge_id, user_id, game_id, badge_title, badge_description, badge_file, badge_image_size, badge_type, date) SELECT badge_id, user_id, game_id, badge_title, badge_description, badge_file, badge_image_size, badge_type, date FROM game_badge2",
                        "DROP TABLE game_badge2;"
                );
            }
            if (oldVersion < 122 && newVersion >= 122) {
                // An activity table created by step 50 already has whiteboard_id and
                // activity_action, and user_activity already has whiteboard_status, so these
                // checks skip after that rebuild.
                Cursor myCursor = database.rawQuery("SELECT * FROM activity LIMIT 0,1", null);
                // whiteboard_id
                if (myCursor.getColumnIndex("whiteboard_id") == -1) {
                    database.execSQL("ALTER TABLE activity ADD COLUMN whiteboard_id INTEGER NOT NULL default 0");
                }
                // activity_action
                if (myCursor.getColumnIndex("activity_action") == -1) {
                    database.execSQL("ALTER TABLE activity ADD COLUMN activity_action TEXT NOT NULL default ''");
                }
                myCursor.close();
                // whiteboard_status
                Cursor myCursor2 = database.rawQuery("SELECT * FROM user_activity LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("whiteboard_status") == -1) {
                    database.execSQL("ALTER TABLE user_activity ADD COLUMN whiteboard_status TEXT NOT NULL default ''");
                }
                myCursor2.close();
            }
            if (oldVersion < 123 && newVersion >= 123) {
                // location
                database.execSQL("DROP TABLE IF EXISTS location;");

                // One location row is kept per (ou_id, user_id) pair.
                database.execSQL("CREATE TABLE location(ou_id INTEGER NOT NULL, user_id INTEGER NOT NULL, name VARCHAR(255) NOT NULL, lat VARCHAR(20) NOT NULL, long VARCHAR(20) NOT NULL, radius INTEGER NOT NULL, PRIMARY KEY (ou_id, user_id));");
            }
            if (oldVersion < 124 && newVersion >= 124) {
                // assignment.template_id
                Cursor myCursor1 = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor1.getColumnIndex("template_id") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN template_id INTEGER NOT NULL default 0");
                }
                myCursor1.close();

                // skill_profile.skill_profile_has_progress_board
                Cursor myCursor2 = database.rawQuery("SELECT * FROM skill_profile LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("skill_profile_has_progress_board") == -1) {
                    database.execSQL("ALTER TABLE skill_profile ADD COLUMN skill_profile_has_progress_board INTEGER NOT NULL default 0");
                }
                myCursor2.close();
            }
            if (oldVersion < 125 && newVersion >= 125) {
                // question.question_comment_tag
                Cursor myCursor1 = database.rawQuery("SELECT * FROM question LIMIT 0,1", null);
                if (myCursor1.getColumnIndex("question_comment_tag") == -1) {
                    database.execSQL("ALTER TABLE question ADD COLUMN question_comment_tag TEXT NOT NULL default ''");
                }
                myCursor1.close();

                // user_question_answer.question_answer_comment_text
                Cursor myCursor2 = database.rawQuery("SELECT * FROM user_question_answer LIMIT 0,1", null);
                if (myCursor2.getColumnIndex("question_answer_comment_text") == -1) {
                    database.execSQL("ALTER TABLE user_question_answer ADD COLUMN question_answer_comment_text TEXT NOT NULL default ''");
                }
                myCursor2.close();
            }
            if (oldVersion < 126 && newVersion >= 126) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user_skill_profile LIMIT 0,1", null);
                // assigned_date
                if (myCursor.getColumnIndex("assigned_date") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN assigned_date VARCHAR(20) NOT NULL default ''");
                }
                // term_date
                if (myCursor.getColumnIndex("term_date") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN term_date VARCHAR(20) NOT NULL default ''");
                }
                // completed_date
                if (myCursor.getColumnIndex("completed_date") == -1) {
                    database.execSQL("ALTER TABLE user_skill_profile ADD COLUMN completed_date VARCHAR(20) NOT NULL default ''");
                }
                myCursor.close();
            }
            if (oldVersion < 128 && newVersion >= 128) {
                // Create the new table
                database.execSQL("DROP TABLE IF EXISTS object_badge;");

                // id alone is the primary key, so object_id and object_type may repeat across
                // rows.
                database.execSQL("CREATE TABLE object_badge(id INTEGER NOT NULL, object_id INTEGER NOT NULL, object_type VARCHAR(20) NOT NULL, title VARCHAR(255) NOT NULL, description TEXT NOT NULL, image VARCHAR(255) NOT NULL, status INTEGER NOT NULL, PRIMARY KEY (id));");
            }
            if (oldVersion < 129 && newVersion >= 129) {
                Cursor myCursor = database.rawQuery("SELECT * FROM user_assignment LIMIT 0,1", null);
                // cmi5_json
                if (myCursor.getColumnIndex("cmi5_json") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN cmi5_json TEXT NOT NULL default ''");
                }
                // cmi5_html
                if (myCursor.getColumnIndex("cmi5_html") == -1) {
                    database.execSQL("ALTER TABLE user_assignment ADD COLUMN cmi5_html TEXT NOT NULL default ''");
                }
                myCursor.close();
            }
            if (oldVersion < 130 && newVersion >= 130) {
                // ext_survey
                Cursor myCursor = database.rawQuery("SELECT * FROM assignment LIMIT 0,1", null);
                if (myCursor.getColumnIndex("ext_survey") == -1) {
                    database.execSQL("ALTER TABLE assignment ADD COLUMN ext_survey TEXT NOT NULL default ''");
                }
                myCursor.close();
            }

            // Set the transaction as successful and end the transaction
            database.setTransactionSuccessful();
            database.endTransaction();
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
            // As in updateUserPassword, an empty password stores no hash.
            String hashedPassword = (password == null || password.length() == 0) ? "" : Hash.getHash(password);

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

    /*
     * Holds the SQLite helper that defines every local table.
     */




    /**
     * Holds one customer_preference row. Step 48 uses it to keep the rows in memory while that
     * table is dropped and recreated. Key and value may be null when read from the old table.
     */
    public static class CustomerPreference {
        public int cust_id;
        public String cust_preference_key;
        public String cust_preference_value;

        public CustomerPreference(int cust_id, String cust_preference_key, String cust_preference_value) {
            this.cust_id = cust_id;
            this.cust_preference_key = cust_preference_key;
            this.cust_preference_value = cust_preference_value;
        }
    }
}
