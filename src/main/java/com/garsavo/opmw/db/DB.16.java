package com.garsavo.opmw.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB {

    /**
     * Static nested class, so it can be built without an enclosing DB instance.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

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
    }
}
