/*
 * Declares the Room operations on activities and their comments. Each @Query filters by user_id.
 * Reads come either as LiveData, which emits again after the table changes, or as a direct result
 * for callers off the main thread.
 */
package com.garsavo.opmw.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.garsavo.opmw.containers.Activity
import com.garsavo.opmw.containers.Comment

/**
 * Room DAO for the `activity` and `activity_comment` tables; ActivityDao_Impl implements it.
 */
@Dao
interface ActivityDao {
    /**
     * REPLACE keys on the id primary key alone, so an incoming activity overwrites any stored row
     * with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertActivity(activity: Activity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertComments(comments: List<Comment>)

    @Delete
    fun deleteActivity(activity: Activity)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateActivity(activity: Activity)

    @Query("DELETE FROM activity where user_id = :userId")
    fun deleteUserActivities(userId: Int)

    /**
     * With foreign keys on, removing an activity also removes its activity_comment rows through ON
     * DELETE CASCADE.
     */
    @Query("DELETE FROM activity where user_id = :userId and id = :activityId")
    fun deleteUserActivityById(userId: Int, activityId: Int)

    @Query("DELETE FROM activity_comment where user_id = :userId")
    fun deleteUserActivityComments(userId: Int)

    @Query("DELETE FROM activity_comment where user_id = :userId and activity_id = :activityId")
    fun deleteUserActivityComment(userId: Int, activityId: Int)

    @Query("select * from activity where user_id = :userId and id = :activityId")
    fun getActivity(userId: Int, activityId: Int): LiveData<Activity>

    /**
     * Returns null when no row matches; the LiveData form emits null in that case instead.
     */
    @Query("select * from activity where user_id = :userId and id = :activityId")
    fun getActivitySynchronous(userId: Int, activityId: Int): Activity?

    @Query("select * from activity where user_id = :userId")
    fun getAllActivities(userId: Int): LiveData<List<Activity>>

    @Query("select * from activity_comment where user_id = :userId and activity_id = :activityId")
    fun getComments(userId: Int, activityId: Int): LiveData<List<Comment>>

    /**
     * The comment queries match the columns of index_userId_activityId, so they can use that
     * index.
     */
    @Query("select * from activity_comment where user_id = :userId and activity_id = :activityId")
    fun getCommentsSynchronous(userId: Int, activityId: Int): MutableList<Comment>
}
