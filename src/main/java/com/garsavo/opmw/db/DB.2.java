package com.garsavo.opmw.db;

/**
 * Table definitions and drop statements for the local SQLite schema, plus key names for stored
 * timestamps and markers. The AUTOINCREMENT keyword and the type names follow SQLite rules, so
 * column lengths and types behave as SQLite treats them, not as declared.
 */
public class DB {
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

}
