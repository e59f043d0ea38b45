package app.migration

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Abstract and holding only a companion, so it is used through validateDatabase alone.
 */
abstract class AutoMigrationValidator {
    companion object {
        // Does nothing beyond requiring a non-null database
        @JvmStatic
        public fun validateDatabase(spec: AutoMigrationSpec?, db: SupportSQLiteDatabase) {
        }
    }
}
