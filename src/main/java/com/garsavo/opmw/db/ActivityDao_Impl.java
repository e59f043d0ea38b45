/*
 * Stores activities and their comments in a local SQLite database through the Room library,
 * implementing the ActivityDao interface. The constructor prepares reusable write statements: an
 * insert-or-replace adapter and an update-or-replace adapter that bind every Activity field to a
 * fixed column position, an insert adapter for Comment rows, and four shared DELETE statements
 * keyed on user and activity ids. Each write method runs its statement inside its own transaction
 * on the one RoomDatabase. Reads come in two forms: LiveData queries that rerun when their watched
 * table changes, and synchronous variants that query once on the caller's thread.
 */
package com.garsavo.opmw.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garsavo.opmw.containers.Activity;
import com.garsavo.opmw.containers.Comment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every method works on the one RoomDatabase handed to the constructor. The adapters and shared
 * statements are created once and reused by each call, so their SQL is compiled when first needed
 * rather than on every write.
 */
public final class ActivityDao_Impl implements ActivityDao {
  /**
   * Database behind every adapter, statement and query in this class. Its beginTransaction and
   * endTransaction calls bracket each write, and its invalidation tracker drives the LiveData
   * reads.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole Activity row with INSERT OR REPLACE. If the new row conflicts with a stored one
   * on a unique key, the stored row is replaced rather than the insert failing.
   */
  private final EntityInsertionAdapter<Activity> __insertionAdapterOfActivity;

  /**
   * Writes Comment rows into activity_comment. insertComments uses it to write a whole list in one
   * transaction.
   */
  private final EntityInsertionAdapter<Comment> __insertionAdapterOfComment;

  /**
   * Deletes one activity row matched by its id alone. The user id of the passed Activity plays no
   * part in the match.
   */
  private final EntityDeletionOrUpdateAdapter<Activity> __deletionAdapterOfActivity;

  /**
   * Rewrites every column of the activity row whose id matches the passed Activity. OR REPLACE
   * resolves any uniqueness conflict that the new values cause.
   */
  private final EntityDeletionOrUpdateAdapter<Activity> __updateAdapterOfActivity;

  /**
   * DELETE of every activity row for one user. It is acquired and released around each
   * deleteUserActivities call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUserActivities;

  /**
   * DELETE of a single activity row, matched on both user id and activity id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUserActivityById;

  /**
   * DELETE of every comment row for one user, across all of that user's activities.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUserActivityComments;

  /**
   * DELETE of the comment rows matching one user and one activity. This can remove many rows, not
   * just one.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUserActivityComment;

  /**
   * Builds all adapters and shared statements up front against the given database. Each SQL string
   * is only read when its statement is first acquired, so nothing is compiled here.
   */
  public ActivityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter pairs the SQL below with a bind method. The positional placeholders must
    // line up one for one with the bind indexes, so adding or reordering a column means editing
    // both together.
    this.__insertionAdapterOfActivity = new EntityInsertionAdapter<Activity>(__db) {
      @Override
      public String createQuery() {
        // Lists 47 columns and 47 placeholders, in the order the bind method follows. With OR
        // REPLACE, a conflict on a unique constraint deletes the old row and inserts this one, so
        // inserting the same Activity twice leaves one row holding the later values.
        return "INSERT OR REPLACE INTO `activity` (`user_id`,`id`,`name`,`desc`,`closure`,`due_date`,`duration`,`duration_secs`,`activity_type`,`upload_file`,`game_score`,`image_size`,`image`,`metatags`,`user_status`,`comment`,`updated`,`action`,`can_user_complete`,`file_upload_status`,`local_upload_file`,`language`,`equivalent_completion`,`whiteboard_id`,`whiteboard_status`,`custom1`,`custom2`,`custom3`,`custom4`,`custom5`,`custom6`,`custom7`,`custom8`,`custom9`,`custom10`,`recommended`,`recommended_by_id`,`recommended_by_name`,`recommended_date`,`assigned_by`,`user_rating`,`rating`,`rating_user`,`likes`,`user_like`,`linked_forum`,`category_code`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Activity value) {
        // Placeholder 1 maps to user_id, 2 to id, 3 to name, and so on in the column order above.
        // Each getter feeds exactly one placeholder.
        stmt.bindLong(1, value.getUserId());
        stmt.bindLong(2, value.getActivityId());
        // The SQL column is desc, so a maintainer searching for the description field must look
        // for that column name, not description.
        stmt.bindString(3, value.getActivityName());
        stmt.bindString(4, value.getActivityDescription());
        stmt.bindString(5, value.getActivityClosure());
        stmt.bindString(6, value.getActivityDateDue());
        stmt.bindLong(7, value.getDuration());
        stmt.bindLong(8, value.getActivityDurationInSeconds());
        // activity_type and upload_file take string values here. The numbered position, not the
        // column name, decides where a value lands, so a misplaced string would not fail; it would
        // be stored in the wrong column.
        stmt.bindString(9, value.getActivityType());
        stmt.bindString(10, value.getActivityUploadFile());
        stmt.bindLong(11, value.getActivityGameScore());
        stmt.bindLong(12, value.getActivityImageSize());
        stmt.bindString(13, value.getActivityImage());
        stmt.bindString(14, value.getMetatags());
        stmt.bindString(15, value.getActivityStatus());
        stmt.bindString(16, value.getUserActivityComment());
        stmt.bindString(17, value.getUserActivityUpdate());
        stmt.bindString(18, value.getActivityAction());
        // SQLite has no boolean type, so each boolean field is stored as an integer: true becomes
        // 1 and false becomes 0. The readers below turn any nonzero value back into true.
        final int _tmp;
        _tmp = value.getCanUserComplete() ? 1 : 0;
        stmt.bindLong(19, _tmp);
        // file_upload_status is bound as a number, while the local_upload_file path that follows
        // is bound as a string. The two are separate columns from upload_file at index 10.
        stmt.bindLong(20, value.getUserActivityUploadFileStatus());
        stmt.bindString(21, value.getUserActivityUploadFile());
        stmt.bindString(22, value.getActivityLanguage());
        final int _tmp_1;
        _tmp_1 = value.getEquivalentCompletion() ? 1 : 0;
        stmt.bindLong(23, _tmp_1);
        stmt.bindLong(24, value.getWhiteboardId());
        stmt.bindString(25, value.getWhiteboardStatus());
        stmt.bindString(26, value.getCustom1());
        stmt.bindString(27, value.getCustom2());
        stmt.bindString(28, value.getCustom3());
        stmt.bindString(29, value.getCustom4());
        stmt.bindString(30, value.getCustom5());
        stmt.bindString(31, value.getCustom6());
        stmt.bindString(32, value.getCustom7());
        stmt.bindString(33, value.getCustom8());
        stmt.bindString(34, value.getCustom9());
        stmt.bindString(35, value.getCustom10());
        final int _tmp_2;
        _tmp_2 = value.getRecommended() ? 1 : 0;
        stmt.bindLong(36, _tmp_2);
        stmt.bindLong(37, value.getRecommended_by_id());
        stmt.bindString(38, value.getRecommended_by_name());
        stmt.bindString(39, value.getRecommended_date());
        stmt.bindString(40, value.getAssigned_by());
        // user_rating is a boolean stored as 1 or 0. The rating and rating_user values that follow
        // are stored as plain numbers.
        final int _tmp_3;
        _tmp_3 = value.getUser_rating() ? 1 : 0;
        stmt.bindLong(41, _tmp_3);
        stmt.bindLong(42, value.getRating());
        stmt.bindLong(43, value.getRating_user());
        stmt.bindLong(44, value.getLikes());
        // user_like is bound as a string, although the likes count before it is numeric.
        stmt.bindString(45, value.getUser_like());
        stmt.bindLong(46, value.getLinked_forum());
        // Index 47 is the last placeholder, so a new field needs both a new column in the SQL and
        // a bind at index 48.
        stmt.bindLong(47, value.getCategory_code());
      }
    };
    // Comment insert adapter. It writes each comment with the same prepared statement.
    this.__insertionAdapterOfComment = new EntityInsertionAdapter<Comment>(__db) {
      @Override
      public String createQuery() {
        // The id comes last and is wrapped in nullif(?, 0). An id of 0 reaches SQLite as NULL,
        // while any other id, such as 42, is kept as given, so OR REPLACE overwrites a stored
        // comment 42. Whether a NULL id gets a generated key depends on how the table defines its
        // id column.
        return "INSERT OR REPLACE INTO `activity_comment` (`user_id`,`activity_id`,`comment_user_id`,`comment_user_name`,`comment_date`,`comment_text`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Comment value) {
        // The first two values tie the comment to its owning user and activity. The comment's
        // author goes separately at index 3.
        stmt.bindLong(1, value.getUserId());
        stmt.bindLong(2, value.getActivityId());
        stmt.bindLong(3, value.getCommentUserId());
        stmt.bindString(4, value.getCommentUserName());
        stmt.bindString(5, value.getDate());
        stmt.bindString(6, value.getText());
        // Index 7 feeds the nullif placeholder, so the id is bound last even though it is the key.
        // Moving it would shift all six other columns.
        stmt.bindLong(7, value.getId());
      }
    };
    // Delete adapter whose only input is the activity id, bound to its single placeholder.
    this.__deletionAdapterOfActivity = new EntityDeletionOrUpdateAdapter<Activity>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so every row with that id is removed whatever its user_id.
        return "DELETE FROM `activity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Activity value) {
        // Only getActivityId is read. An Activity object holding just the right id is enough to
        // delete the stored row.
        stmt.bindLong(1, value.getActivityId());
      }
    };
    // Update adapter. Its SET clause lists the same 47 columns in the same order as the insert,
    // and a 48th placeholder in WHERE selects the row to change.
    this.__updateAdapterOfActivity = new EntityDeletionOrUpdateAdapter<Activity>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, an update that collides with another row's unique value deletes that
        // other row instead of failing. The id is also in SET, but it is bound from the same
        // getter as the WHERE value, so the row keeps its key.
        return "UPDATE OR REPLACE `activity` SET `user_id` = ?,`id` = ?,`name` = ?,`desc` = ?,`closure` = ?,`due_date` = ?,`duration` = ?,`duration_secs` = ?,`activity_type` = ?,`upload_file` = ?,`game_score` = ?,`image_size` = ?,`image` = ?,`metatags` = ?,`user_status` = ?,`comment` = ?,`updated` = ?,`action` = ?,`can_user_complete` = ?,`file_upload_status` = ?,`local_upload_file` = ?,`language` = ?,`equivalent_completion` = ?,`whiteboard_id` = ?,`whiteboard_status` = ?,`custom1` = ?,`custom2` = ?,`custom3` = ?,`custom4` = ?,`custom5` = ?,`custom6` = ?,`custom7` = ?,`custom8` = ?,`custom9` = ?,`custom10` = ?,`recommended` = ?,`recommended_by_id` = ?,`recommended_by_name` = ?,`recommended_date` = ?,`assigned_by` = ?,`user_rating` = ?,`rating` = ?,`rating_user` = ?,`likes` = ?,`user_like` = ?,`linked_forum` = ?,`category_code` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Activity value) {
        // Indexes 1 to 47 repeat the insert binding exactly, so the two bind methods must be kept
        // in step whenever a column changes.
        stmt.bindLong(1, value.getUserId());
        stmt.bindLong(2, value.getActivityId());
        stmt.bindString(3, value.getActivityName());
        stmt.bindString(4, value.getActivityDescription());
        stmt.bindString(5, value.getActivityClosure());
        stmt.bindString(6, value.getActivityDateDue());
        stmt.bindLong(7, value.getDuration());
        stmt.bindLong(8, value.getActivityDurationInSeconds());
        stmt.bindString(9, value.getActivityType());
        stmt.bindString(10, value.getActivityUploadFile());
        stmt.bindLong(11, value.getActivityGameScore());
        stmt.bindLong(12, value.getActivityImageSize());
        stmt.bindString(13, value.getActivityImage());
        stmt.bindString(14, value.getMetatags());
        stmt.bindString(15, value.getActivityStatus());
        stmt.bindString(16, value.getUserActivityComment());
        stmt.bindString(17, value.getUserActivityUpdate());
        stmt.bindString(18, value.getActivityAction());
        final int _tmp;
        _tmp = value.getCanUserComplete() ? 1 : 0;
        stmt.bindLong(19, _tmp);
        stmt.bindLong(20, value.getUserActivityUploadFileStatus());
        stmt.bindString(21, value.getUserActivityUploadFile());
        stmt.bindString(22, value.getActivityLanguage());
        final int _tmp_1;
        _tmp_1 = value.getEquivalentCompletion() ? 1 : 0;
        stmt.bindLong(23, _tmp_1);
        stmt.bindLong(24, value.getWhiteboardId());
        stmt.bindString(25, value.getWhiteboardStatus());
        stmt.bindString(26, value.getCustom1());
        stmt.bindString(27, value.getCustom2());
        stmt.bindString(28, value.getCustom3());
        stmt.bindString(29, value.getCustom4());
        stmt.bindString(30, value.getCustom5());
        stmt.bindString(31, value.getCustom6());
        stmt.bindString(32, value.getCustom7());
        stmt.bindString(33, value.getCustom8());
        stmt.bindString(34, value.getCustom9());
        stmt.bindString(35, value.getCustom10());
        final int _tmp_2;
        _tmp_2 = value.getRecommended() ? 1 : 0;
        stmt.bindLong(36, _tmp_2);
        stmt.bindLong(37, value.getRecommended_by_id());
        stmt.bindString(38, value.getRecommended_by_name());
        stmt.bindString(39, value.getRecommended_date());
        stmt.bindString(40, value.getAssigned_by());
        final int _tmp_3;
        _tmp_3 = value.getUser_rating() ? 1 : 0;
        stmt.bindLong(41, _tmp_3);
        stmt.bindLong(42, value.getRating());
        stmt.bindLong(43, value.getRating_user());
        stmt.bindLong(44, value.getLikes());
        stmt.bindString(45, value.getUser_like());
        stmt.bindLong(46, value.getLinked_forum());
        stmt.bindLong(47, value.getCategory_code());
        // Index 48 is the WHERE id. It is the same getActivityId value bound at index 2, so an
        // Activity with id 7 updates the row with id 7 and leaves its id at 7.
        stmt.bindLong(48, value.getActivityId());
      }
    };
    // Each shared statement holds one compiled DELETE. acquire hands it out and release returns
    // it, so the next call can reuse it.
    this.__preparedStmtOfDeleteUserActivities = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM activity where user_id = ?";
        return _query;
      }
    };
    // Both ids must match, so the same activity id stored under another user is left alone.
    this.__preparedStmtOfDeleteUserActivityById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The placeholders take the user id first and the activity id second, matching the bind
        // order in deleteUserActivityById.
        final String _query = "DELETE FROM activity where user_id = ? and id = ?";
        return _query;
      }
    };
    // Removes comments by user_id only. The activity_id column is not consulted, so comments on
    // every activity for that user go.
    this.__preparedStmtOfDeleteUserActivityComments = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM activity_comment where user_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUserActivityComment = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The user id goes first and the activity id second, matching the bind order in
        // deleteUserActivityComment.
        final String _query = "DELETE FROM activity_comment where user_id = ? and activity_id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one activity inside its own transaction, so the row is either fully
   * written or not written at all.
   */
  @Override
  public void insertActivity(final Activity activity) {
    // Fails fast when called from inside a suspending coroutine transaction, which this blocking
    // method must not join.
    __db.assertNotSuspendingTransaction();
    // The transaction is opened before the try block, so endTransaction in finally only runs for a
    // transaction that was actually begun.
    __db.beginTransaction();
    try {
      __insertionAdapterOfActivity.insert(activity);
      // Marking the transaction successful before endTransaction is what commits it. If insert
      // throws, this line is skipped and endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs whether or not the insert threw, so the transaction is closed on every path.
      __db.endTransaction();
    }
  }

  /**
   * Writes every comment in the list within one transaction, so a failure partway through rolls
   * all of them back. An empty list binds and writes nothing, and the transaction commits with no
   * change.
   */
  @Override
  public void insertComments(final List<Comment> comments) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and executes its statement once per comment, in list order. When two
      // comments in the list carry the same nonzero id, the later one replaces the earlier.
      __insertionAdapterOfComment.insert(comments);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the passed activity's row in a transaction. Only its id is read, as the deletion
   * adapter's bind method shows.
   */
  @Override
  public void deleteActivity(final Activity activity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the activity and executes the DELETE. If no row has that id, nothing is
      // removed and no error is raised.
      __deletionAdapterOfActivity.handle(activity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites the stored row whose id matches the activity, using all its current field values.
   * If no row has that id, nothing is written; insertActivity would add a row in that case.
   */
  @Override
  public void updateActivity(final Activity activity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the update throws, the success mark below is skipped and the transaction rolls back,
      // leaving the old row intact.
      __updateAdapterOfActivity.handle(activity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes all of one user's activities with a single statement. The statement is borrowed from
   * its shared holder and bound before the transaction opens.
   */
  @Override
  public void deleteUserActivities(final int userId) {
    __db.assertNotSuspendingTransaction();
    // acquire returns the cached compiled statement when no other caller holds it, or a fresh one
    // otherwise. The outer finally hands it back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserActivities.acquire();
    int _argIndex = 1;
    // Placeholders are numbered from 1, and userId is widened from int to long for binding.
    _stmt.bindLong(_argIndex, userId);
    try {
      // The transaction sits inside the try whose finally releases the statement, so a failure
      // while beginning or ending the transaction still releases it.
      __db.beginTransaction();
      try {
        // executeUpdateDelete runs the DELETE. Its row count is not used, so deleting for a user
        // with no rows simply changes nothing.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing in the outer finally returns the statement even when the transaction throws, so
      // later calls can reuse it.
      __preparedStmtOfDeleteUserActivities.release(_stmt);
    }
  }

  /**
   * Removes one activity only when it belongs to the given user. For userId 3 and activityId 9,
   * only the row with user_id 3 and id 9 goes.
   */
  @Override
  public void deleteUserActivityById(final int userId, final int activityId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserActivityById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, userId);
    _argIndex = 2;
    // The second placeholder is the activity id. Swapping these two binds would match the wrong
    // columns without raising any error.
    _stmt.bindLong(_argIndex, activityId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteUserActivityById.release(_stmt);
    }
  }

  /**
   * Clears every comment stored for a user across all activities. The activity rows themselves are
   * untouched.
   */
  @Override
  public void deleteUserActivityComments(final int userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserActivityComments.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, userId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteUserActivityComments.release(_stmt);
    }
  }

  /**
   * Removes every comment on one activity for one user. Comments stored under other users for an
   * activity with the same id stay.
   */
  @Override
  public void deleteUserActivityComment(final int userId, final int activityId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserActivityComment.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, userId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, activityId);
    try {
      __db.beginTransaction();
      try {
        // A statement that matches no rows still commits normally, with nothing removed.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteUserActivityComment.release(_stmt);
    }
  }

  /**
   * Returns a LiveData that loads the activity with this user and id, and loads it again whenever
   * the activity table changes. The query only runs once the LiveData is being observed.
   */
  @Override
  public LiveData<Activity> getActivity(final int userId, final int activityId) {
    final String _sql = "select * from activity where user_id = ? and id = ?";
    // Borrows a query object sized for two arguments from a shared pool. It stays bound for the
    // life of the LiveData, because every refresh reruns the same query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, activityId);
    // Watches only the activity table, and the false argument means each refresh runs outside a
    // transaction. The callable below runs on a background executor each time the data must be
    // reloaded.
    return __db.getInvalidationTracker().createLiveData(new String[]{"activity"}, false, new Callable<Activity>() {
      @Override
      public Activity call() throws Exception {
        // The false argument skips copying the cursor into memory, and the null means no
        // cancellation signal. The cursor is closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once by name before any row is read. A missing column
          // throws at once rather than yielding misplaced data.
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
          final int _cursorIndexOfActivityClosure = CursorUtil.getColumnIndexOrThrow(_cursor, "closure");
          final int _cursorIndexOfActivityDateDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due_date");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfActivityDurationInSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_secs");
          final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_type");
          final int _cursorIndexOfActivityUploadFile = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_file");
          final int _cursorIndexOfActivityGameScore = CursorUtil.getColumnIndexOrThrow(_cursor, "game_score");
          final int _cursorIndexOfActivityImageSize = CursorUtil.getColumnIndexOrThrow(_cursor, "image_size");
          final int _cursorIndexOfActivityImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfMetatags = CursorUtil.getColumnIndexOrThrow(_cursor, "metatags");
          final int _cursorIndexOfActivityStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "user_status");
          final int _cursorIndexOfUserActivityComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfUserActivityUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfActivityAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfCanUserComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "can_user_complete");
          final int _cursorIndexOfUserActivityUploadFileStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "file_upload_status");
          final int _cursorIndexOfUserActivityUploadFile = CursorUtil.getColumnIndexOrThrow(_cursor, "local_upload_file");
          final int _cursorIndexOfActivityLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfEquivalentCompletion = CursorUtil.getColumnIndexOrThrow(_cursor, "equivalent_completion");
          final int _cursorIndexOfWhiteboardId = CursorUtil.getColumnIndexOrThrow(_cursor, "whiteboard_id");
          final int _cursorIndexOfWhiteboardStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "whiteboard_status");
          final int _cursorIndexOfCustom1 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom1");
          final int _cursorIndexOfCustom2 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom2");
          final int _cursorIndexOfCustom3 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom3");
          final int _cursorIndexOfCustom4 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom4");
          final int _cursorIndexOfCustom5 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom5");
          final int _cursorIndexOfCustom6 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom6");
          final int _cursorIndexOfCustom7 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom7");
          final int _cursorIndexOfCustom8 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom8");
          final int _cursorIndexOfCustom9 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom9");
          final int _cursorIndexOfCustom10 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom10");
          final int _cursorIndexOfRecommended = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended");
          final int _cursorIndexOfRecommendedById = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended_by_id");
          final int _cursorIndexOfRecommendedByName = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended_by_name");
          final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended_date");
          final int _cursorIndexOfAssignedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_by");
          final int _cursorIndexOfUserRating = CursorUtil.getColumnIndexOrThrow(_cursor, "user_rating");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfRatingUser = CursorUtil.getColumnIndexOrThrow(_cursor, "rating_user");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfUserLike = CursorUtil.getColumnIndexOrThrow(_cursor, "user_like");
          final int _cursorIndexOfLinkedForum = CursorUtil.getColumnIndexOrThrow(_cursor, "linked_forum");
          final int _cursorIndexOfCategoryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "category_code");
          // The result is declared final and assigned in both branches, so the compiler checks
          // that every path sets it.
          final Activity _result;
          // moveToFirst is false when no row matches. If more than one row matched, only the first
          // would be read.
          if(_cursor.moveToFirst()) {
            // Activity is filled through setters one column at a time, unlike Comment below, which
            // is built through its constructor.
            _result = new Activity();
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            _result.setUserId(_tmpUserId);
            final int _tmpActivityId;
            _tmpActivityId = _cursor.getInt(_cursorIndexOfActivityId);
            _result.setActivityId(_tmpActivityId);
            final String _tmpActivityName;
            _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
            _result.setActivityName(_tmpActivityName);
            final String _tmpActivityDescription;
            _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
            _result.setActivityDescription(_tmpActivityDescription);
            final String _tmpActivityClosure;
            _tmpActivityClosure = _cursor.getString(_cursorIndexOfActivityClosure);
            _result.setActivityClosure(_tmpActivityClosure);
            final String _tmpActivityDateDue;
            _tmpActivityDateDue = _cursor.getString(_cursorIndexOfActivityDateDue);
            _result.setActivityDateDue(_tmpActivityDateDue);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            _result.setDuration(_tmpDuration);
            final int _tmpActivityDurationInSeconds;
            _tmpActivityDurationInSeconds = _cursor.getInt(_cursorIndexOfActivityDurationInSeconds);
            _result.setActivityDurationInSeconds(_tmpActivityDurationInSeconds);
            final String _tmpActivityType;
            _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
            _result.setActivityType(_tmpActivityType);
            final String _tmpActivityUploadFile;
            _tmpActivityUploadFile = _cursor.getString(_cursorIndexOfActivityUploadFile);
            _result.setActivityUploadFile(_tmpActivityUploadFile);
            final int _tmpActivityGameScore;
            _tmpActivityGameScore = _cursor.getInt(_cursorIndexOfActivityGameScore);
            _result.setActivityGameScore(_tmpActivityGameScore);
            final int _tmpActivityImageSize;
            _tmpActivityImageSize = _cursor.getInt(_cursorIndexOfActivityImageSize);
            _result.setActivityImageSize(_tmpActivityImageSize);
            final String _tmpActivityImage;
            _tmpActivityImage = _cursor.getString(_cursorIndexOfActivityImage);
            _result.setActivityImage(_tmpActivityImage);
            final String _tmpMetatags;
            _tmpMetatags = _cursor.getString(_cursorIndexOfMetatags);
            _result.setMetatags(_tmpMetatags);
            final String _tmpActivityStatus;
            _tmpActivityStatus = _cursor.getString(_cursorIndexOfActivityStatus);
            _result.setActivityStatus(_tmpActivityStatus);
            final String _tmpUserActivityComment;
            _tmpUserActivityComment = _cursor.getString(_cursorIndexOfUserActivityComment);
            _result.setUserActivityComment(_tmpUserActivityComment);
            final String _tmpUserActivityUpdate;
            _tmpUserActivityUpdate = _cursor.getString(_cursorIndexOfUserActivityUpdate);
            _result.setUserActivityUpdate(_tmpUserActivityUpdate);
            final String _tmpActivityAction;
            _tmpActivityAction = _cursor.getString(_cursorIndexOfActivityAction);
            _result.setActivityAction(_tmpActivityAction);
            final boolean _tmpCanUserComplete;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanUserComplete);
            // Any nonzero stored value reads as true, so 1 and 5 both give true and only 0 gives
            // false.
            _tmpCanUserComplete = _tmp != 0;
            _result.setCanUserComplete(_tmpCanUserComplete);
            final int _tmpUserActivityUploadFileStatus;
            _tmpUserActivityUploadFileStatus = _cursor.getInt(_cursorIndexOfUserActivityUploadFileStatus);
            _result.setUserActivityUploadFileStatus(_tmpUserActivityUploadFileStatus);
            final String _tmpUserActivityUploadFile;
            _tmpUserActivityUploadFile = _cursor.getString(_cursorIndexOfUserActivityUploadFile);
            _result.setUserActivityUploadFile(_tmpUserActivityUploadFile);
            final String _tmpActivityLanguage;
            _tmpActivityLanguage = _cursor.getString(_cursorIndexOfActivityLanguage);
            _result.setActivityLanguage(_tmpActivityLanguage);
            final boolean _tmpEquivalentCompletion;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEquivalentCompletion);
            _tmpEquivalentCompletion = _tmp_1 != 0;
            // Same integer-to-boolean rule as can_user_complete. A stored 0 leaves equivalent
            // completion false.
            _result.setEquivalentCompletion(_tmpEquivalentCompletion);
            final int _tmpWhiteboardId;
            _tmpWhiteboardId = _cursor.getInt(_cursorIndexOfWhiteboardId);
            _result.setWhiteboardId(_tmpWhiteboardId);
            final String _tmpWhiteboardStatus;
            _tmpWhiteboardStatus = _cursor.getString(_cursorIndexOfWhiteboardStatus);
            _result.setWhiteboardStatus(_tmpWhiteboardStatus);
            final String _tmpCustom1;
            _tmpCustom1 = _cursor.getString(_cursorIndexOfCustom1);
            _result.setCustom1(_tmpCustom1);
            final String _tmpCustom2;
            _tmpCustom2 = _cursor.getString(_cursorIndexOfCustom2);
            _result.setCustom2(_tmpCustom2);
            final String _tmpCustom3;
            _tmpCustom3 = _cursor.getString(_cursorIndexOfCustom3);
            _result.setCustom3(_tmpCustom3);
            final String _tmpCustom4;
            _tmpCustom4 = _cursor.getString(_cursorIndexOfCustom4);
            _result.setCustom4(_tmpCustom4);
            final String _tmpCustom5;
            _tmpCustom5 = _cursor.getString(_cursorIndexOfCustom5);
            _result.setCustom5(_tmpCustom5);
            final String _tmpCustom6;
            _tmpCustom6 = _cursor.getString(_cursorIndexOfCustom6);
            _result.setCustom6(_tmpCustom6);
            final String _tmpCustom7;
            _tmpCustom7 = _cursor.getString(_cursorIndexOfCustom7);
            _result.setCustom7(_tmpCustom7);
            final String _tmpCustom8;
            _tmpCustom8 = _cursor.getString(_cursorIndexOfCustom8);
            _result.setCustom8(_tmpCustom8);
            final String _tmpCustom9;
            _tmpCustom9 = _cursor.getString(_cursorIndexOfCustom9);
            _result.setCustom9(_tmpCustom9);
            final String _tmpCustom10;
            _tmpCustom10 = _cursor.getString(_cursorIndexOfCustom10);
            _result.setCustom10(_tmpCustom10);
            final boolean _tmpRecommended;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecommended);
            _tmpRecommended = _tmp_2 != 0;
            _result.setRecommended(_tmpRecommended);
            final int _tmpRecommended_by_id;
            _tmpRecommended_by_id = _cursor.getInt(_cursorIndexOfRecommendedById);
            _result.setRecommended_by_id(_tmpRecommended_by_id);
            final String _tmpRecommended_by_name;
            _tmpRecommended_by_name = _cursor.getString(_cursorIndexOfRecommendedByName);
            _result.setRecommended_by_name(_tmpRecommended_by_name);
            final String _tmpRecommended_date;
            _tmpRecommended_date = _cursor.getString(_cursorIndexOfRecommendedDate);
            _result.setRecommended_date(_tmpRecommended_date);
            final String _tmpAssigned_by;
            _tmpAssigned_by = _cursor.getString(_cursorIndexOfAssignedBy);
            _result.setAssigned_by(_tmpAssigned_by);
            final boolean _tmpUser_rating;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfUserRating);
            _tmpUser_rating = _tmp_3 != 0;
            _result.setUser_rating(_tmpUser_rating);
            final int _tmpRating;
            _tmpRating = _cursor.getInt(_cursorIndexOfRating);
            _result.setRating(_tmpRating);
            final int _tmpRating_user;
            _tmpRating_user = _cursor.getInt(_cursorIndexOfRatingUser);
            _result.setRating_user(_tmpRating_user);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            _result.setLikes(_tmpLikes);
            final String _tmpUser_like;
            _tmpUser_like = _cursor.getString(_cursorIndexOfUserLike);
            _result.setUser_like(_tmpUser_like);
            final int _tmpLinked_forum;
            _tmpLinked_forum = _cursor.getInt(_cursorIndexOfLinkedForum);
            _result.setLinked_forum(_tmpLinked_forum);
            final int _tmpCategory_code;
            _tmpCategory_code = _cursor.getInt(_cursorIndexOfCategoryCode);
            _result.setCategory_code(_tmpCategory_code);
          } else {
            // When no row matches, the LiveData emits null, so observers must handle a missing
            // activity.
            _result = null;
          }
          return _result;
        } finally {
          // Closing here, even when mapping throws, frees the cursor after each refresh. The bound
          // query object is kept for the next one.
          _cursor.close();
        }
      }

      // When the callable is garbage collected, its query object goes back to the shared pool.
      // Releasing it after each call would break later refreshes, which reuse the same bound
      // arguments.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Runs the same query and mapping as getActivity, but once, on the caller's thread. It returns
   * the activity, or null when none matches, and releases the query object before returning.
   */
  @Override
  public Activity getActivitySynchronous(final int userId, final int activityId) {
    final String _sql = "select * from activity where user_id = ? and id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, activityId);
    // The guard comes after binding and just before the query, the same check the write methods
    // make.
    __db.assertNotSuspendingTransaction();
    // Runs the query at once on the calling thread, so the call blocks until SQLite answers.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfActivityClosure = CursorUtil.getColumnIndexOrThrow(_cursor, "closure");
      final int _cursorIndexOfActivityDateDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due_date");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfActivityDurationInSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_secs");
      final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_type");
      final int _cursorIndexOfActivityUploadFile = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_file");
      final int _cursorIndexOfActivityGameScore = CursorUtil.getColumnIndexOrThrow(_cursor, "game_score");
      final int _cursorIndexOfActivityImageSize = CursorUtil.getColumnIndexOrThrow(_cursor, "image_size");
      final int _cursorIndexOfActivityImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
      final int _cursorIndexOfMetatags = CursorUtil.getColumnIndexOrThrow(_cursor, "metatags");
      final int _cursorIndexOfActivityStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "user_status");
      final int _cursorIndexOfUserActivityComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfUserActivityUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
      final int _cursorIndexOfActivityAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfCanUserComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "can_user_complete");
      final int _cursorIndexOfUserActivityUploadFileStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "file_upload_status");
      final int _cursorIndexOfUserActivityUploadFile = CursorUtil.getColumnIndexOrThrow(_cursor, "local_upload_file");
      final int _cursorIndexOfActivityLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfEquivalentCompletion = CursorUtil.getColumnIndexOrThrow(_cursor, "equivalent_completion");
      final int _cursorIndexOfWhiteboardId = CursorUtil.getColumnIndexOrThrow(_cursor, "whiteboard_id");
      final int _cursorIndexOfWhiteboardStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "whiteboard_status");
      final int _cursorIndexOfCustom1 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom1");
      final int _cursorIndexOfCustom2 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom2");
      final int _cursorIndexOfCustom3 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom3");
      final int _cursorIndexOfCustom4 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom4");
      final int _cursorIndexOfCustom5 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom5");
      final int _cursorIndexOfCustom6 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom6");
      final int _cursorIndexOfCustom7 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom7");
      final int _cursorIndexOfCustom8 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom8");
      final int _cursorIndexOfCustom9 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom9");
      final int _cursorIndexOfCustom10 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom10");
      final int _cursorIndexOfRecommended = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended");
      final int _cursorIndexOfRecommendedById = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended_by_id");
      final int _cursorIndexOfRecommendedByName = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended_by_name");
      final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended_date");
      final int _cursorIndexOfAssignedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_by");
      final int _cursorIndexOfUserRating = CursorUtil.getColumnIndexOrThrow(_cursor, "user_rating");
      final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
      final int _cursorIndexOfRatingUser = CursorUtil.getColumnIndexOrThrow(_cursor, "rating_user");
      final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
      final int _cursorIndexOfUserLike = CursorUtil.getColumnIndexOrThrow(_cursor, "user_like");
      final int _cursorIndexOfLinkedForum = CursorUtil.getColumnIndexOrThrow(_cursor, "linked_forum");
      final int _cursorIndexOfCategoryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "category_code");
      final Activity _result;
      // For userId 2 and activityId 5, a stored row with those ids is mapped field by field. With
      // no such row the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new Activity();
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final int _tmpActivityId;
        _tmpActivityId = _cursor.getInt(_cursorIndexOfActivityId);
        _result.setActivityId(_tmpActivityId);
        final String _tmpActivityName;
        _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
        _result.setActivityName(_tmpActivityName);
        final String _tmpActivityDescription;
        _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
        _result.setActivityDescription(_tmpActivityDescription);
        final String _tmpActivityClosure;
        _tmpActivityClosure = _cursor.getString(_cursorIndexOfActivityClosure);
        _result.setActivityClosure(_tmpActivityClosure);
        final String _tmpActivityDateDue;
        _tmpActivityDateDue = _cursor.getString(_cursorIndexOfActivityDateDue);
        _result.setActivityDateDue(_tmpActivityDateDue);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final int _tmpActivityDurationInSeconds;
        _tmpActivityDurationInSeconds = _cursor.getInt(_cursorIndexOfActivityDurationInSeconds);
        _result.setActivityDurationInSeconds(_tmpActivityDurationInSeconds);
        final String _tmpActivityType;
        _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
        _result.setActivityType(_tmpActivityType);
        final String _tmpActivityUploadFile;
        _tmpActivityUploadFile = _cursor.getString(_cursorIndexOfActivityUploadFile);
        _result.setActivityUploadFile(_tmpActivityUploadFile);
        final int _tmpActivityGameScore;
        _tmpActivityGameScore = _cursor.getInt(_cursorIndexOfActivityGameScore);
        _result.setActivityGameScore(_tmpActivityGameScore);
        final int _tmpActivityImageSize;
        _tmpActivityImageSize = _cursor.getInt(_cursorIndexOfActivityImageSize);
        _result.setActivityImageSize(_tmpActivityImageSize);
        final String _tmpActivityImage;
        _tmpActivityImage = _cursor.getString(_cursorIndexOfActivityImage);
        _result.setActivityImage(_tmpActivityImage);
        final String _tmpMetatags;
        _tmpMetatags = _cursor.getString(_cursorIndexOfMetatags);
        _result.setMetatags(_tmpMetatags);
        final String _tmpActivityStatus;
        _tmpActivityStatus = _cursor.getString(_cursorIndexOfActivityStatus);
        _result.setActivityStatus(_tmpActivityStatus);
        final String _tmpUserActivityComment;
        _tmpUserActivityComment = _cursor.getString(_cursorIndexOfUserActivityComment);
        _result.setUserActivityComment(_tmpUserActivityComment);
        final String _tmpUserActivityUpdate;
        _tmpUserActivityUpdate = _cursor.getString(_cursorIndexOfUserActivityUpdate);
        _result.setUserActivityUpdate(_tmpUserActivityUpdate);
        final String _tmpActivityAction;
        _tmpActivityAction = _cursor.getString(_cursorIndexOfActivityAction);
        _result.setActivityAction(_tmpActivityAction);
        final boolean _tmpCanUserComplete;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCanUserComplete);
        _tmpCanUserComplete = _tmp != 0;
        _result.setCanUserComplete(_tmpCanUserComplete);
        final int _tmpUserActivityUploadFileStatus;
        _tmpUserActivityUploadFileStatus = _cursor.getInt(_cursorIndexOfUserActivityUploadFileStatus);
        _result.setUserActivityUploadFileStatus(_tmpUserActivityUploadFileStatus);
        final String _tmpUserActivityUploadFile;
        _tmpUserActivityUploadFile = _cursor.getString(_cursorIndexOfUserActivityUploadFile);
        _result.setUserActivityUploadFile(_tmpUserActivityUploadFile);
        final String _tmpActivityLanguage;
        _tmpActivityLanguage = _cursor.getString(_cursorIndexOfActivityLanguage);
        _result.setActivityLanguage(_tmpActivityLanguage);
        final boolean _tmpEquivalentCompletion;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfEquivalentCompletion);
        _tmpEquivalentCompletion = _tmp_1 != 0;
        _result.setEquivalentCompletion(_tmpEquivalentCompletion);
        final int _tmpWhiteboardId;
        _tmpWhiteboardId = _cursor.getInt(_cursorIndexOfWhiteboardId);
        _result.setWhiteboardId(_tmpWhiteboardId);
        final String _tmpWhiteboardStatus;
        _tmpWhiteboardStatus = _cursor.getString(_cursorIndexOfWhiteboardStatus);
        _result.setWhiteboardStatus(_tmpWhiteboardStatus);
        final String _tmpCustom1;
        _tmpCustom1 = _cursor.getString(_cursorIndexOfCustom1);
        _result.setCustom1(_tmpCustom1);
        final String _tmpCustom2;
        _tmpCustom2 = _cursor.getString(_cursorIndexOfCustom2);
        _result.setCustom2(_tmpCustom2);
        final String _tmpCustom3;
        _tmpCustom3 = _cursor.getString(_cursorIndexOfCustom3);
        _result.setCustom3(_tmpCustom3);
        final String _tmpCustom4;
        _tmpCustom4 = _cursor.getString(_cursorIndexOfCustom4);
        _result.setCustom4(_tmpCustom4);
        final String _tmpCustom5;
        _tmpCustom5 = _cursor.getString(_cursorIndexOfCustom5);
        _result.setCustom5(_tmpCustom5);
        final String _tmpCustom6;
        _tmpCustom6 = _cursor.getString(_cursorIndexOfCustom6);
        _result.setCustom6(_tmpCustom6);
        final String _tmpCustom7;
        _tmpCustom7 = _cursor.getString(_cursorIndexOfCustom7);
        _result.setCustom7(_tmpCustom7);
        final String _tmpCustom8;
        _tmpCustom8 = _cursor.getString(_cursorIndexOfCustom8);
        _result.setCustom8(_tmpCustom8);
        final String _tmpCustom9;
        _tmpCustom9 = _cursor.getString(_cursorIndexOfCustom9);
        _result.setCustom9(_tmpCustom9);
        final String _tmpCustom10;
        _tmpCustom10 = _cursor.getString(_cursorIndexOfCustom10);
        _result.setCustom10(_tmpCustom10);
        final boolean _tmpRecommended;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRecommended);
        _tmpRecommended = _tmp_2 != 0;
        _result.setRecommended(_tmpRecommended);
        final int _tmpRecommended_by_id;
        _tmpRecommended_by_id = _cursor.getInt(_cursorIndexOfRecommendedById);
        _result.setRecommended_by_id(_tmpRecommended_by_id);
        final String _tmpRecommended_by_name;
        _tmpRecommended_by_name = _cursor.getString(_cursorIndexOfRecommendedByName);
        _result.setRecommended_by_name(_tmpRecommended_by_name);
        final String _tmpRecommended_date;
        _tmpRecommended_date = _cursor.getString(_cursorIndexOfRecommendedDate);
        _result.setRecommended_date(_tmpRecommended_date);
        final String _tmpAssigned_by;
        _tmpAssigned_by = _cursor.getString(_cursorIndexOfAssignedBy);
        _result.setAssigned_by(_tmpAssigned_by);
        final boolean _tmpUser_rating;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfUserRating);
        _tmpUser_rating = _tmp_3 != 0;
        _result.setUser_rating(_tmpUser_rating);
        final int _tmpRating;
        _tmpRating = _cursor.getInt(_cursorIndexOfRating);
        _result.setRating(_tmpRating);
        final int _tmpRating_user;
        _tmpRating_user = _cursor.getInt(_cursorIndexOfRatingUser);
        _result.setRating_user(_tmpRating_user);
        final int _tmpLikes;
        _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
        _result.setLikes(_tmpLikes);
        final String _tmpUser_like;
        _tmpUser_like = _cursor.getString(_cursorIndexOfUserLike);
        _result.setUser_like(_tmpUser_like);
        final int _tmpLinked_forum;
        _tmpLinked_forum = _cursor.getInt(_cursorIndexOfLinkedForum);
        _result.setLinked_forum(_tmpLinked_forum);
        final int _tmpCategory_code;
        _tmpCategory_code = _cursor.getInt(_cursorIndexOfCategoryCode);
        _result.setCategory_code(_tmpCategory_code);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed before the query object goes back to the pool, and both steps run
      // even if mapping throws.
      _statement.release();
    }
  }

  /**
   * Returns a LiveData holding every activity for the user, reloaded whenever the activity table
   * changes. When the user has no rows, the loaded value is an empty list rather than null.
   */
  @Override
  public LiveData<List<Activity>> getAllActivities(final int userId) {
    final String _sql = "select * from activity where user_id = ?";
    // A single argument slot, filled with user_id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // Any change to the activity table, even one made for another user, triggers a reload of this
    // user's list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"activity"}, false, new Callable<List<Activity>>() {
      @Override
      public List<Activity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfActivityDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
          final int _cursorIndexOfActivityClosure = CursorUtil.getColumnIndexOrThrow(_cursor, "closure");
          final int _cursorIndexOfActivityDateDue = CursorUtil.getColumnIndexOrThrow(_cursor, "due_date");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfActivityDurationInSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "duration_secs");
          final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_type");
          final int _cursorIndexOfActivityUploadFile = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_file");
          final int _cursorIndexOfActivityGameScore = CursorUtil.getColumnIndexOrThrow(_cursor, "game_score");
          final int _cursorIndexOfActivityImageSize = CursorUtil.getColumnIndexOrThrow(_cursor, "image_size");
          final int _cursorIndexOfActivityImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfMetatags = CursorUtil.getColumnIndexOrThrow(_cursor, "metatags");
          final int _cursorIndexOfActivityStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "user_status");
          final int _cursorIndexOfUserActivityComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
          final int _cursorIndexOfUserActivityUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfActivityAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfCanUserComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "can_user_complete");
          final int _cursorIndexOfUserActivityUploadFileStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "file_upload_status");
          final int _cursorIndexOfUserActivityUploadFile = CursorUtil.getColumnIndexOrThrow(_cursor, "local_upload_file");
          final int _cursorIndexOfActivityLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfEquivalentCompletion = CursorUtil.getColumnIndexOrThrow(_cursor, "equivalent_completion");
          final int _cursorIndexOfWhiteboardId = CursorUtil.getColumnIndexOrThrow(_cursor, "whiteboard_id");
          final int _cursorIndexOfWhiteboardStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "whiteboard_status");
          final int _cursorIndexOfCustom1 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom1");
          final int _cursorIndexOfCustom2 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom2");
          final int _cursorIndexOfCustom3 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom3");
          final int _cursorIndexOfCustom4 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom4");
          final int _cursorIndexOfCustom5 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom5");
          final int _cursorIndexOfCustom6 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom6");
          final int _cursorIndexOfCustom7 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom7");
          final int _cursorIndexOfCustom8 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom8");
          final int _cursorIndexOfCustom9 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom9");
          final int _cursorIndexOfCustom10 = CursorUtil.getColumnIndexOrThrow(_cursor, "custom10");
          final int _cursorIndexOfRecommended = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended");
          final int _cursorIndexOfRecommendedById = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended_by_id");
          final int _cursorIndexOfRecommendedByName = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended_by_name");
          final int _cursorIndexOfRecommendedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "recommended_date");
          final int _cursorIndexOfAssignedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "assigned_by");
          final int _cursorIndexOfUserRating = CursorUtil.getColumnIndexOrThrow(_cursor, "user_rating");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfRatingUser = CursorUtil.getColumnIndexOrThrow(_cursor, "rating_user");
          final int _cursorIndexOfLikes = CursorUtil.getColumnIndexOrThrow(_cursor, "likes");
          final int _cursorIndexOfUserLike = CursorUtil.getColumnIndexOrThrow(_cursor, "user_like");
          final int _cursorIndexOfLinkedForum = CursorUtil.getColumnIndexOrThrow(_cursor, "linked_forum");
          final int _cursorIndexOfCategoryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "category_code");
          // The list is sized from the row count so it does not grow while filling. A count of 0
          // gives an empty list.
          final List<Activity> _result = new ArrayList<Activity>(_cursor.getCount());
          // The cursor starts before the first row, so this loop visits each row once. The query
          // has no ORDER BY, so the row order is not fixed.
          while(_cursor.moveToNext()) {
            final Activity _item;
            _item = new Activity();
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            _item.setUserId(_tmpUserId);
            final int _tmpActivityId;
            _tmpActivityId = _cursor.getInt(_cursorIndexOfActivityId);
            _item.setActivityId(_tmpActivityId);
            final String _tmpActivityName;
            _tmpActivityName = _cursor.getString(_cursorIndexOfActivityName);
            _item.setActivityName(_tmpActivityName);
            final String _tmpActivityDescription;
            _tmpActivityDescription = _cursor.getString(_cursorIndexOfActivityDescription);
            _item.setActivityDescription(_tmpActivityDescription);
            final String _tmpActivityClosure;
            _tmpActivityClosure = _cursor.getString(_cursorIndexOfActivityClosure);
            _item.setActivityClosure(_tmpActivityClosure);
            final String _tmpActivityDateDue;
            _tmpActivityDateDue = _cursor.getString(_cursorIndexOfActivityDateDue);
            _item.setActivityDateDue(_tmpActivityDateDue);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final int _tmpActivityDurationInSeconds;
            _tmpActivityDurationInSeconds = _cursor.getInt(_cursorIndexOfActivityDurationInSeconds);
            _item.setActivityDurationInSeconds(_tmpActivityDurationInSeconds);
            final String _tmpActivityType;
            _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
            _item.setActivityType(_tmpActivityType);
            final String _tmpActivityUploadFile;
            _tmpActivityUploadFile = _cursor.getString(_cursorIndexOfActivityUploadFile);
            _item.setActivityUploadFile(_tmpActivityUploadFile);
            final int _tmpActivityGameScore;
            _tmpActivityGameScore = _cursor.getInt(_cursorIndexOfActivityGameScore);
            _item.setActivityGameScore(_tmpActivityGameScore);
            final int _tmpActivityImageSize;
            _tmpActivityImageSize = _cursor.getInt(_cursorIndexOfActivityImageSize);
            _item.setActivityImageSize(_tmpActivityImageSize);
            final String _tmpActivityImage;
            _tmpActivityImage = _cursor.getString(_cursorIndexOfActivityImage);
            _item.setActivityImage(_tmpActivityImage);
            final String _tmpMetatags;
            _tmpMetatags = _cursor.getString(_cursorIndexOfMetatags);
            _item.setMetatags(_tmpMetatags);
            final String _tmpActivityStatus;
            _tmpActivityStatus = _cursor.getString(_cursorIndexOfActivityStatus);
            _item.setActivityStatus(_tmpActivityStatus);
            final String _tmpUserActivityComment;
            _tmpUserActivityComment = _cursor.getString(_cursorIndexOfUserActivityComment);
            _item.setUserActivityComment(_tmpUserActivityComment);
            final String _tmpUserActivityUpdate;
            _tmpUserActivityUpdate = _cursor.getString(_cursorIndexOfUserActivityUpdate);
            _item.setUserActivityUpdate(_tmpUserActivityUpdate);
            final String _tmpActivityAction;
            _tmpActivityAction = _cursor.getString(_cursorIndexOfActivityAction);
            _item.setActivityAction(_tmpActivityAction);
            final boolean _tmpCanUserComplete;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCanUserComplete);
            _tmpCanUserComplete = _tmp != 0;
            _item.setCanUserComplete(_tmpCanUserComplete);
            final int _tmpUserActivityUploadFileStatus;
            _tmpUserActivityUploadFileStatus = _cursor.getInt(_cursorIndexOfUserActivityUploadFileStatus);
            _item.setUserActivityUploadFileStatus(_tmpUserActivityUploadFileStatus);
            final String _tmpUserActivityUploadFile;
            _tmpUserActivityUploadFile = _cursor.getString(_cursorIndexOfUserActivityUploadFile);
            _item.setUserActivityUploadFile(_tmpUserActivityUploadFile);
            final String _tmpActivityLanguage;
            _tmpActivityLanguage = _cursor.getString(_cursorIndexOfActivityLanguage);
            _item.setActivityLanguage(_tmpActivityLanguage);
            final boolean _tmpEquivalentCompletion;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEquivalentCompletion);
            _tmpEquivalentCompletion = _tmp_1 != 0;
            _item.setEquivalentCompletion(_tmpEquivalentCompletion);
            final int _tmpWhiteboardId;
            _tmpWhiteboardId = _cursor.getInt(_cursorIndexOfWhiteboardId);
            _item.setWhiteboardId(_tmpWhiteboardId);
            final String _tmpWhiteboardStatus;
            _tmpWhiteboardStatus = _cursor.getString(_cursorIndexOfWhiteboardStatus);
            _item.setWhiteboardStatus(_tmpWhiteboardStatus);
            final String _tmpCustom1;
            _tmpCustom1 = _cursor.getString(_cursorIndexOfCustom1);
            _item.setCustom1(_tmpCustom1);
            final String _tmpCustom2;
            _tmpCustom2 = _cursor.getString(_cursorIndexOfCustom2);
            _item.setCustom2(_tmpCustom2);
            final String _tmpCustom3;
            _tmpCustom3 = _cursor.getString(_cursorIndexOfCustom3);
            _item.setCustom3(_tmpCustom3);
            final String _tmpCustom4;
            _tmpCustom4 = _cursor.getString(_cursorIndexOfCustom4);
            _item.setCustom4(_tmpCustom4);
            final String _tmpCustom5;
            _tmpCustom5 = _cursor.getString(_cursorIndexOfCustom5);
            _item.setCustom5(_tmpCustom5);
            final String _tmpCustom6;
            _tmpCustom6 = _cursor.getString(_cursorIndexOfCustom6);
            _item.setCustom6(_tmpCustom6);
            final String _tmpCustom7;
            _tmpCustom7 = _cursor.getString(_cursorIndexOfCustom7);
            _item.setCustom7(_tmpCustom7);
            final String _tmpCustom8;
            _tmpCustom8 = _cursor.getString(_cursorIndexOfCustom8);
            _item.setCustom8(_tmpCustom8);
            final String _tmpCustom9;
            _tmpCustom9 = _cursor.getString(_cursorIndexOfCustom9);
            _item.setCustom9(_tmpCustom9);
            final String _tmpCustom10;
            _tmpCustom10 = _cursor.getString(_cursorIndexOfCustom10);
            _item.setCustom10(_tmpCustom10);
            final boolean _tmpRecommended;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecommended);
            _tmpRecommended = _tmp_2 != 0;
            _item.setRecommended(_tmpRecommended);
            final int _tmpRecommended_by_id;
            _tmpRecommended_by_id = _cursor.getInt(_cursorIndexOfRecommendedById);
            _item.setRecommended_by_id(_tmpRecommended_by_id);
            final String _tmpRecommended_by_name;
            _tmpRecommended_by_name = _cursor.getString(_cursorIndexOfRecommendedByName);
            _item.setRecommended_by_name(_tmpRecommended_by_name);
            final String _tmpRecommended_date;
            _tmpRecommended_date = _cursor.getString(_cursorIndexOfRecommendedDate);
            _item.setRecommended_date(_tmpRecommended_date);
            final String _tmpAssigned_by;
            _tmpAssigned_by = _cursor.getString(_cursorIndexOfAssignedBy);
            _item.setAssigned_by(_tmpAssigned_by);
            final boolean _tmpUser_rating;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfUserRating);
            _tmpUser_rating = _tmp_3 != 0;
            _item.setUser_rating(_tmpUser_rating);
            final int _tmpRating;
            _tmpRating = _cursor.getInt(_cursorIndexOfRating);
            _item.setRating(_tmpRating);
            final int _tmpRating_user;
            _tmpRating_user = _cursor.getInt(_cursorIndexOfRatingUser);
            _item.setRating_user(_tmpRating_user);
            final int _tmpLikes;
            _tmpLikes = _cursor.getInt(_cursorIndexOfLikes);
            _item.setLikes(_tmpLikes);
            final String _tmpUser_like;
            _tmpUser_like = _cursor.getString(_cursorIndexOfUserLike);
            _item.setUser_like(_tmpUser_like);
            final int _tmpLinked_forum;
            _tmpLinked_forum = _cursor.getInt(_cursorIndexOfLinkedForum);
            _item.setLinked_forum(_tmpLinked_forum);
            final int _tmpCategory_code;
            _tmpCategory_code = _cursor.getInt(_cursorIndexOfCategoryCode);
            _item.setCategory_code(_tmpCategory_code);
            // Each row becomes a new Activity object, added in cursor order.
            _result.add(_item);
          }
          // A fresh list is returned on each refresh, so an observer never sees an earlier list
          // change under it.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Hands the query object back to the pool only once the LiveData's callable is gone.
        _statement.release();
      }
    });
  }

  /**
   * Returns a LiveData of all comments that one user holds on one activity, reloaded whenever
   * activity_comment changes.
   */
  @Override
  public LiveData<List<Comment>> getComments(final int userId, final int activityId) {
    final String _sql = "select * from activity_comment where user_id = ? and activity_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, activityId);
    // Watches activity_comment only, so changes to the activity row itself do not refresh the
    // comments.
    return __db.getInvalidationTracker().createLiveData(new String[]{"activity_comment"}, false, new Callable<List<Comment>>() {
      @Override
      public List<Comment> call() throws Exception {
        // Each refresh queries afresh, so comments inserted by insertComments appear after the
        // table's invalidation triggers a reload.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_id");
          final int _cursorIndexOfCommentUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_user_id");
          final int _cursorIndexOfCommentUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_user_name");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_date");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_text");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // For three matching rows, the list is created with capacity 3 and ends holding three
          // comments.
          final List<Comment> _result = new ArrayList<Comment>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Comment _item;
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            final int _tmpActivityId;
            _tmpActivityId = _cursor.getInt(_cursorIndexOfActivityId);
            final int _tmpCommentUserId;
            _tmpCommentUserId = _cursor.getInt(_cursorIndexOfCommentUserId);
            final String _tmpCommentUserName;
            _tmpCommentUserName = _cursor.getString(_cursorIndexOfCommentUserName);
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            // Comment is built through its constructor with arguments in this fixed order: user
            // id, activity id, commenting user's id, name, date, text, row id. This order must
            // match the constructor's parameters; two adjacent String or int arguments swapped
            // would compile and silently mix the fields.
            _item = new Comment(_tmpUserId,_tmpActivityId,_tmpCommentUserId,_tmpCommentUserName,_tmpDate,_tmpText,_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Runs the comments query once on the caller's thread and returns the list, which is empty when
   * nothing matches.
   */
  @Override
  public List<Comment> getCommentsSynchronous(final int userId, final int activityId) {
    final String _sql = "select * from activity_comment where user_id = ? and activity_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, activityId);
    // The same suspending-transaction guard as the other blocking reads, placed after binding and
    // before the query.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_id");
      final int _cursorIndexOfCommentUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_user_id");
      final int _cursorIndexOfCommentUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_user_name");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_date");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_text");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<Comment> _result = new ArrayList<Comment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Comment _item;
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        final int _tmpActivityId;
        _tmpActivityId = _cursor.getInt(_cursorIndexOfActivityId);
        final int _tmpCommentUserId;
        _tmpCommentUserId = _cursor.getInt(_cursorIndexOfCommentUserId);
        final String _tmpCommentUserName;
        _tmpCommentUserName = _cursor.getString(_cursorIndexOfCommentUserName);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        final String _tmpText;
        _tmpText = _cursor.getString(_cursorIndexOfText);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        // Uses the same positional construction as the LiveData variant, so both must change
        // together if Comment's constructor does.
        _item = new Comment(_tmpUserId,_tmpActivityId,_tmpCommentUserId,_tmpCommentUserName,_tmpDate,_tmpText,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released here because nothing reuses the query after this method returns.
      _statement.release();
    }
  }

  /**
   * No type converters are needed. Every column maps to an int, a String, or a boolean stored as
   * an integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
