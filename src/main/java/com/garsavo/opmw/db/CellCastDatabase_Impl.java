/*
 * Builds Room's open helper for the app database and holds its schema. createAllTables makes the
 * four entity tables plus room_master_table. onValidateSchema compares each of those tables in the
 * file with the expected TableInfo. onOpen turns on foreign keys before it starts invalidation
 * tracking. The InvalidationTracker watches the same four table names, so Room's LiveData queries
 * from ActivityDao run again after writes to them. activityDao hands out one ActivityDao_Impl per
 * database, made on its first call. clearAllTables empties every table in one transaction and then
 * checkpoints and compacts the file.
 */
package com.garsavo.opmw.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The implementation Room.databaseBuilder looks up for CellCastDatabase (its name plus "_Impl"),
 * written in the form Room 2.6.1 generates, for the checked-in ActivityDao_Impl. The schema
 * (version 6) is the one the migrations in CellCastDatabase end in.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CellCastDatabase_Impl extends CellCastDatabase {
  // Read without a lock on the fast path of activityDao; volatile makes a DAO built under the lock
  // visible, fully constructed, to other threads.
  private volatile ActivityDao _activityDao;

  // The helper's callback is a RoomOpenHelper that drives create, migrate, validate and open
  // through the delegate below, for schema version 6.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The two hash strings passed after the delegate are what RoomOpenHelper checks against the
    // identity hash stored in room_master_table when the file is opened. The first equals the one
    // createAllTables writes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only id is the primary key. user_id is a plain column, so two users cannot each hold a
        // row with the same activity id. All 47 columns are NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `activity` (`user_id` INTEGER NOT NULL, `id` INTEGER NOT NULL, `name` TEXT NOT NULL, `desc` TEXT NOT NULL, `closure` TEXT NOT NULL, `due_date` TEXT NOT NULL, `duration` INTEGER NOT NULL, `duration_secs` INTEGER NOT NULL, `activity_type` TEXT NOT NULL, `upload_file` TEXT NOT NULL, `game_score` INTEGER NOT NULL, `image_size` INTEGER NOT NULL, `image` TEXT NOT NULL, `metatags` TEXT NOT NULL, `user_status` TEXT NOT NULL, `comment` TEXT NOT NULL, `updated` TEXT NOT NULL, `action` TEXT NOT NULL, `can_user_complete` INTEGER NOT NULL, `file_upload_status` INTEGER NOT NULL, `local_upload_file` TEXT NOT NULL, `language` TEXT NOT NULL, `equivalent_completion` INTEGER NOT NULL, `whiteboard_id` INTEGER NOT NULL, `whiteboard_status` TEXT NOT NULL, `custom1` TEXT NOT NULL, `custom2` TEXT NOT NULL, `custom3` TEXT NOT NULL, `custom4` TEXT NOT NULL, `custom5` TEXT NOT NULL, `custom6` TEXT NOT NULL, `custom7` TEXT NOT NULL, `custom8` TEXT NOT NULL, `custom9` TEXT NOT NULL, `custom10` TEXT NOT NULL, `recommended` INTEGER NOT NULL, `recommended_by_id` INTEGER NOT NULL, `recommended_by_name` TEXT NOT NULL, `recommended_date` TEXT NOT NULL, `assigned_by` TEXT NOT NULL, `user_rating` INTEGER NOT NULL, `rating` INTEGER NOT NULL, `rating_user` INTEGER NOT NULL, `likes` INTEGER NOT NULL, `user_like` TEXT NOT NULL, `linked_forum` INTEGER NOT NULL, `category_code` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Holds only an integer id key; AttributesEntity maps to it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `attributes` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `notification` (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The comment id is AUTOINCREMENT, so SQLite never reuses an id, even after rows are
        // deleted. The foreign key deletes a comment together with its activity, but only while
        // foreign_keys is on, as onOpen sets it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `activity_comment` (`user_id` INTEGER NOT NULL, `activity_id` INTEGER NOT NULL, `comment_user_id` INTEGER NOT NULL, `comment_user_name` TEXT NOT NULL, `comment_date` TEXT NOT NULL, `comment_text` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`activity_id`) REFERENCES `activity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Non-unique index on the two columns that every comment query and comment delete in
        // ActivityDao filters on.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_userId_activityId` ON `activity_comment` (`user_id`, `activity_id`)");
        // Room's bookkeeping table. The single row with id 42 stores the schema's identity hash,
        // replaced on each create.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '360fdbad82bd8a0ce0c12ce187c148d5')");
      }

      // RoomOpenHelper runs this when the file must be rebuilt instead of migrated, then recreates
      // the tables with createAllTables. All stored rows are lost.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `activity`");
        db.execSQL("DROP TABLE IF EXISTS `attributes`");
        db.execSQL("DROP TABLE IF EXISTS `notification`");
        db.execSQL("DROP TABLE IF EXISTS `activity_comment`");
        // The list is copied to a local before the null check and the loop.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file, so builder callbacks see the tables
      // already made.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, before any DAO query.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // SQLite starts each connection with foreign keys off. Without this line, deleting an
        // activity would leave its comments behind, and the cascade would not fire.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracking that marks the watched tables as changed, so it must follow
        // mDatabase being set.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before migrations; it removes any FTS content-sync triggers. None of the tables here
      // is an FTS table.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Room calls this after migrations, and when it sees a file with tables but no stored
      // identity. An invalid result makes Room throw IllegalStateException with the Expected/Found
      // message, which names the first table that differs.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Capacity 47 matches the 47 columns the create statement declares. Each Column gives
        // name, type affinity, not-null flag, primary-key position (0 means not in the key) and
        // default value.
        final HashMap<String, TableInfo.Column> _columnsActivity = new HashMap<String, TableInfo.Column>(47);
        _columnsActivity.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 1 makes id the whole primary key; user_id above has position 0.
        _columnsActivity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("desc", new TableInfo.Column("desc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("closure", new TableInfo.Column("closure", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("due_date", new TableInfo.Column("due_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("duration_secs", new TableInfo.Column("duration_secs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("activity_type", new TableInfo.Column("activity_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("upload_file", new TableInfo.Column("upload_file", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("game_score", new TableInfo.Column("game_score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("image_size", new TableInfo.Column("image_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("image", new TableInfo.Column("image", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("metatags", new TableInfo.Column("metatags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("user_status", new TableInfo.Column("user_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("comment", new TableInfo.Column("comment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("updated", new TableInfo.Column("updated", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("can_user_complete", new TableInfo.Column("can_user_complete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("file_upload_status", new TableInfo.Column("file_upload_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("local_upload_file", new TableInfo.Column("local_upload_file", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("equivalent_completion", new TableInfo.Column("equivalent_completion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("whiteboard_id", new TableInfo.Column("whiteboard_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("whiteboard_status", new TableInfo.Column("whiteboard_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom1", new TableInfo.Column("custom1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom2", new TableInfo.Column("custom2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom3", new TableInfo.Column("custom3", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom4", new TableInfo.Column("custom4", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom5", new TableInfo.Column("custom5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom6", new TableInfo.Column("custom6", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom7", new TableInfo.Column("custom7", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom8", new TableInfo.Column("custom8", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom9", new TableInfo.Column("custom9", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("custom10", new TableInfo.Column("custom10", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("recommended", new TableInfo.Column("recommended", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("recommended_by_id", new TableInfo.Column("recommended_by_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("recommended_by_name", new TableInfo.Column("recommended_by_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("recommended_date", new TableInfo.Column("recommended_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("assigned_by", new TableInfo.Column("assigned_by", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("user_rating", new TableInfo.Column("user_rating", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("rating", new TableInfo.Column("rating", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("rating_user", new TableInfo.Column("rating_user", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("likes", new TableInfo.Column("likes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("user_like", new TableInfo.Column("user_like", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("linked_forum", new TableInfo.Column("linked_forum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivity.put("category_code", new TableInfo.Column("category_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysActivity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesActivity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoActivity = new TableInfo("activity", _columnsActivity, _foreignKeysActivity, _indicesActivity);
        // Reads the table as it stands in the file (columns, foreign keys, indices). A missing
        // table reads as empty and so fails the comparison.
        final TableInfo _existingActivity = TableInfo.read(db, "activity");
        // The checks run in a fixed order: activity, attributes, notification, activity_comment. A
        // later table is only checked when the earlier ones match.
        if (!_infoActivity.equals(_existingActivity)) {
          return new RoomOpenHelper.ValidationResult(false, "activity(com.garsavo.opmw.containers.Activity).\n"
                  + " Expected:\n" + _infoActivity + "\n"
                  + " Found:\n" + _existingActivity);
        }
        // attributes and notification each expect a single integer id primary key, with no foreign
        // keys or indices.
        final HashMap<String, TableInfo.Column> _columnsAttributes = new HashMap<String, TableInfo.Column>(1);
        _columnsAttributes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttributes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttributes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttributes = new TableInfo("attributes", _columnsAttributes, _foreignKeysAttributes, _indicesAttributes);
        final TableInfo _existingAttributes = TableInfo.read(db, "attributes");
        if (!_infoAttributes.equals(_existingAttributes)) {
          return new RoomOpenHelper.ValidationResult(false, "attributes(com.garsavo.opmw.db.AttributesEntity).\n"
                  + " Expected:\n" + _infoAttributes + "\n"
                  + " Found:\n" + _existingAttributes);
        }
        final HashMap<String, TableInfo.Column> _columnsNotification = new HashMap<String, TableInfo.Column>(1);
        _columnsNotification.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotification = new TableInfo("notification", _columnsNotification, _foreignKeysNotification, _indicesNotification);
        final TableInfo _existingNotification = TableInfo.read(db, "notification");
        if (!_infoNotification.equals(_existingNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "notification(com.garsavo.opmw.db.NotificationEntity).\n"
                  + " Expected:\n" + _infoNotification + "\n"
                  + " Found:\n" + _existingNotification);
        }
        // Capacity 7 for the seven comment columns. Here too, only id is the primary key.
        final HashMap<String, TableInfo.Column> _columnsActivityComment = new HashMap<String, TableInfo.Column>(7);
        _columnsActivityComment.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityComment.put("activity_id", new TableInfo.Column("activity_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityComment.put("comment_user_id", new TableInfo.Column("comment_user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityComment.put("comment_user_name", new TableInfo.Column("comment_user_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityComment.put("comment_date", new TableInfo.Column("comment_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityComment.put("comment_text", new TableInfo.Column("comment_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityComment.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysActivityComment = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local column and the referenced column. These match the FOREIGN KEY clause in
        // createAllTables.
        _foreignKeysActivityComment.add(new TableInfo.ForeignKey("activity", "CASCADE", "NO ACTION", Arrays.asList("activity_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesActivityComment = new HashSet<TableInfo.Index>(1);
        // false marks the index non-unique; both columns are in ascending order, as SQLite builds
        // them by default.
        _indicesActivityComment.add(new TableInfo.Index("index_userId_activityId", false, Arrays.asList("user_id", "activity_id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoActivityComment = new TableInfo("activity_comment", _columnsActivityComment, _foreignKeysActivityComment, _indicesActivityComment);
        final TableInfo _existingActivityComment = TableInfo.read(db, "activity_comment");
        if (!_infoActivityComment.equals(_existingActivityComment)) {
          return new RoomOpenHelper.ValidationResult(false, "activity_comment(com.garsavo.opmw.containers.Comment).\n"
                  + " Expected:\n" + _infoActivityComment + "\n"
                  + " Found:\n" + _existingActivityComment);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "360fdbad82bd8a0ce0c12ce187c148d5", "bdd842f3f232cc2b421df96e42bc2cc0");
    // The database name comes from the builder's configuration. A null name, as Room's in-memory
    // builder passes, opens an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory is the one set on the builder, and it wraps the callback above.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // No FTS shadow tables or views exist, so both maps are empty. The varargs list the four tables
  // whose changes Room observes.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "activity","attributes","notification","activity_comment");
  }

  // Empties the tables but keeps the schema and the room_master_table row.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes and VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // LOLLIPOP is API 21. Newer SQLite builds honour defer_foreign_keys; older ones get foreign
    // keys switched off instead.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      // SQLite ignores a change to foreign_keys inside a transaction, so this must come before
      // beginTransaction.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Defers constraint checks to commit, and it resets itself when the transaction ends.
        // Cascades still fire, so deleting activity already removes comment rows before the
        // explicit delete below.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deletes run in schema order. The activity_comment delete also clears any comment whose
      // activity row was missing.
      _db.execSQL("DELETE FROM `activity`");
      _db.execSQL("DELETE FROM `attributes`");
      _db.execSQL("DELETE FROM `notification`");
      _db.execSQL("DELETE FROM `activity_comment`");
      // If any DELETE throws, this is skipped and endTransaction rolls all four back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Restores the state onOpen set, on the pre-21 path only.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies the write-ahead log into the main file. The cursor is closed at
      // once since no rows are read.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // one. It rebuilds the file to give freed pages back.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO to the converter classes it needs, as ActivityDao_Impl reports them; Room checks
  // that the builder supplies them.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ActivityDao.class, ActivityDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so every version step relies on migrations added on the builder.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the second null check under the lock stops two threads that both saw
  // null from each building an ActivityDao_Impl.
  @Override
  public ActivityDao activityDao() {
    if (_activityDao != null) {
      return _activityDao;
    } else {
      synchronized(this) {
        if(_activityDao == null) {
          _activityDao = new ActivityDao_Impl(this);
        }
        return _activityDao;
      }
    }
  }
}
