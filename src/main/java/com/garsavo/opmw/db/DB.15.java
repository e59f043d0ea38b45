package com.garsavo.opmw.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.android.datatransport.runtime.a_2;

/**
 * Holds the SQLite helper that defines every local table.
 */
public class DB {

    /**
     * SQLiteOpenHelper subclass holding the local schema. createAllTables works on the database
     * handle it is given and neither opens nor closes it.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        // Creates every table of the local schema, four statements per batch.
        public void createAllTables(SQLiteDatabase db) {
            // Every statement in this method is a plain CREATE TABLE without IF NOT EXISTS, so
            // SQLite rejects any one whose table already exists; the method expects a database
            // holding none of these tables. user is keyed by (user_id, cust_id), so one user_id
            // may appear once per customer; rows (7, 1) and (7, 2) both fit. A table called group
            // would need quoting in every query, since GROUP is a reserved word; keep the name
            // groups. VARCHAR(50) on the preference key only gives TEXT affinity, so SQLite stores
            // a 60-character key whole, with no truncation or error.
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
            a_2.y(db,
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
    }
}
