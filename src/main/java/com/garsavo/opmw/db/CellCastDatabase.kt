/*
 * Provides one shared Room database, stored in the file "room.db", with four entity tables and
 * ActivityDao, and upgrades older on-disk schemas to version 6. getInstance builds the database
 * lazily under double-checked locking on the @Volatile instance field, and it registers every
 * migration so that Room can chain them. For example, a version-3 file runs 3→4, then 4→5, then
 * 5→6, in that order. The migrations change only the schema and never edit existing values.
 * destroyInstance clears the cached reference, so the next getInstance call builds a new object.
 */
package com.garsavo.opmw.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the end of the last registered migration. Without
 * fallbackToDestructiveMigration, Room fails to open the database when it finds no migration path
 * from the file's version.
 */
@Database(entities = [ActivityEntity::class, AttributesEntity::class,
    NotificationEntity::class, ActivityCommentEntity::class],
    version = 6,
    exportSchema = false)
abstract class CellCastDatabase : RoomDatabase() {
    abstract fun activityDao(): ActivityDao

    companion object {
        @Volatile
        private var instance: CellCastDatabase? = null

        /**
         * SQLite only adds a NOT NULL column when it has a non-null DEFAULT, and existing rows
         * receive that default. The added columns must match ActivityEntity's column definitions,
         * or Room's schema check fails when the database opens.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE activity " +
                            "ADD COLUMN equivalent_completion INTEGER NOT NULL DEFAULT 0"
                )
                database.execSQL("ALTER TABLE activity ADD COLUMN custom1 TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE activity ADD COLUMN custom2 TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE activity ADD COLUMN custom3 TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE activity ADD COLUMN custom4 TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE activity ADD COLUMN custom5 TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE activity ADD COLUMN custom6 TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE activity ADD COLUMN custom7 TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE activity ADD COLUMN custom8 TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE activity ADD COLUMN custom9 TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE activity ADD COLUMN custom10 TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Existing activities get whiteboard_id 0 and an empty whiteboard_status.
         */
        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN whiteboard_id INTEGER NOT NULL DEFAULT 0"
                )
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN whiteboard_status TEXT NOT NULL DEFAULT ''"
                )
            }
        }

        /**
         * Every rating, like and recommendation column starts at 0 or at an empty string for rows
         * that already exist.
         */
        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN recommended INTEGER NOT NULL DEFAULT 0"
                )
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN recommended_by_id INTEGER NOT NULL DEFAULT 0"
                )
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN recommended_by_name TEXT NOT NULL DEFAULT ''"
                )
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN recommended_date TEXT NOT NULL DEFAULT ''"
                )
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN assigned_by TEXT NOT NULL DEFAULT ''"
                )
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN user_rating INTEGER NOT NULL DEFAULT 0"
                )
                database.execSQL("ALTER TABLE activity ADD COLUMN rating INTEGER NOT NULL DEFAULT 0")
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN rating_user INTEGER NOT NULL DEFAULT 0"
                )
                database.execSQL("ALTER TABLE activity ADD COLUMN likes INTEGER NOT NULL DEFAULT 0")
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN user_like TEXT NOT NULL DEFAULT ''"
                )
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN linked_forum INTEGER NOT NULL DEFAULT 0"
                )
                database.execSQL(
                    "ALTER TABLE activity ADD COLUMN category_code INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /**
         * SQLite's ALTER TABLE cannot add a foreign key, so the table is rebuilt instead. The new
         * table is created, the rows are copied, the old table is dropped, and the new one is
         * renamed. The drop must come before the rename so that the name is free. With ON DELETE
         * CASCADE, deleting an activity removes its comments whenever foreign keys are enforced.
         */
        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `activity_comment_new` \n" +
                            "(`user_id` INTEGER NOT NULL, \n" +
                            "`activity_id` INTEGER NOT NULL, \n" +
                            "`comment_user_id` INTEGER NOT NULL, \n" +
                            "`comment_user_name` TEXT NOT NULL, \n" +
                            "`comment_date` TEXT NOT NULL, \n" +
                            "`comment_text` TEXT NOT NULL, \n" +
                            "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \n" +
                            "FOREIGN KEY(`activity_id`) REFERENCES `activity`(`id`) \n" +
                            "ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                // Copying the id column keeps the existing primary keys the same in the rebuilt
                // table.
                database.execSQL(
                    "INSERT INTO activity_comment_new " +
                            "(user_id, activity_id, comment_user_id, comment_user_name, " +
                            "comment_date, comment_text, id)" +
                            "\nSELECT user_id, activity_id, comment_user_id, comment_user_name, " +
                            "comment_date, comment_text, id FROM activity_comment"
                )
                database.execSQL("DROP TABLE activity_comment")
                database.execSQL("ALTER TABLE activity_comment_new RENAME TO activity_comment")
            }
        }

        /**
         * The index name and columns must match the index that the comment entity declares, or
         * Room's schema check rejects the table.
         */
        private val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_userId_activityId " +
                            "ON activity_comment(user_id, activity_id)"
                )
            }
        }

        /**
         * Only the reference is cleared. close is not called on the old instance here.
         */
        fun destroyInstance() {
            this.instance = null
        }

        /**
         * The first read happens without the lock as a fast path. The second read inside the lock
         * means two threads that race past the first check still build only one database.
         * applicationContext keeps the database from holding an Activity.
         */
        fun getInstance(context: Context): CellCastDatabase {
            return this.instance ?: synchronized(CellCastDatabase::class) {
                this.instance ?: Room.databaseBuilder(
                    context.applicationContext, CellCastDatabase::class.java, "room.db")
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_5_6)
                    .allowMainThreadQueries()
                    .build().also { this.instance = it }
            }
        }
    }
}
