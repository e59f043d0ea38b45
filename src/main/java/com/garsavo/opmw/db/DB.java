package com.garsavo.opmw.db;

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
}
