package com.garsavo.opmw.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.android.datatransport.runtime.a_2;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.util.PrefsUtils;
import java.util.ArrayList;

public class DB {
    private ApplicationState rec;

    /**
     * Runs the schema upgrade from any older version to newVersion in one transaction, step by
     * step. Its rec is passed to PrefsUtils.getCustId in step 107.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        ApplicationState rec;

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
                a_2.y(database,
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

                // This CREATE already has the columns that steps 87, 90, 96, 99, 104 and 124 check
                // for. An upgrade that rebuilds the table here skips those ALTERs.
                database.execSQL("CREATE TABLE skill_profile (skill_profile_id INTEGER PRIMARY KEY, skill_profile_name VARCHAR(100) NOT NULL, skill_profile_type VARCHAR(100) NOT NULL, skill_profile_description TEXT NOT NULL, skill_profile_in_order INTEGER NOT NULL, skill_profile_show_prompts INTEGER NOT NULL, skill_profile_skills_required INTEGER NOT NULL, skill_profile_image TEXT, skill_profile_image_size INTEGER NOT NULL, skill_profile_game_score_type TEXT NOT NULL, skill_profile_game_score INTEGER NOT NULL, skill_profile_metatags TEXT, skill_profile_display_tags TEXT, skill_profile_language TEXT, skill_profile_has_progress_board INTEGER NOT NULL);");
            }

            if (oldVersion < 33 && newVersion >= 33) {
                // All three tables come back empty. sco is created here with user_id in its
                // primary key, so step 107 skips its sco rebuild on upgrades from below 33, and
                // the same holds for assignment_scorm_course_sco.
                a_2.y(database,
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
                a_2.y(database,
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
                a_2.y(database,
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
                a_2.y(database,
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
                a_2.y(database,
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
                a_2.y(database,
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
                a_2.y(database,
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
                a_2.y(database,
                        // Delete the old tables
                        "DROP TABLE IF EXISTS user_game;",
                        "DROP TABLE IF EXISTS game;",
                        "DROP TABLE IF EXISTS user_game_assignment;",
                        "DROP TABLE IF EXISTS game_assignment;"
                );

                a_2.y(database,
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
                a_2.y(database,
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
                a_2.y(database,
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
                a_2.y(database,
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
                // upgrade.
                a_2.y(database,
                        "ALTER TABLE user_test RENAME TO user_test2;",
                        "CREATE TABLE user_test (user_id INTEGER NOT NULL, test_id INTEGER NOT NULL, content_type TEXT NOT NULL, content_id INTEGER NOT NULL, user_test_status INTEGER NOT NULL, user_test_attempts INTEGER NOT NULL, user_test_restarts INTEGER NOT NULL, user_test_restart_number INTEGER NOT NULL, user_test_last_score REAL NOT NULL, user_test_version_number INTEGER NOT NULL, PRIMARY KEY (user_id, test_id, content_type, content_id), FOREIGN KEY (user_id) REFERENCES user(user_id), FOREIGN KEY (test_id) REFERENCES test(test_id));",
                        "INSERT INTO user_test (user_id, test_id, content_type, content_id, user_test_status, user_test_attempts, user_test_restarts, user_test_restart_number, user_test_last_score) SELECT user_id, test_id, content_type, content_id, user_test_status, user_test_attempts, user_test_restarts, user_test_restart_number, user_test_last_score FROM user_test2",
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
                if (myCursor.getColumnIndex("skill_profile_type") == -1) {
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
                    a_2.y(database,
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
                    a_2.y(database,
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
                a_2.y(database,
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
