/*
 * Reads and writes a user's activities and their comments through ActivityDao. Each loaded
 * activity is filled with its comments and, when the application is an ApplicationState, with user
 * assign equivalencies and custom fields. Reads return either LiveData that is mapped on each
 * emission or a direct synchronous result. Inserts go through insertActivityTask, so
 * insertActivityWithComments runs in doInBackground.
 */
package com.garsavo.opmw.db

import android.app.Application
import android.os.AsyncTask

import androidx.lifecycle.LiveData
import androidx.lifecycle.map

import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.containers.Activity
import com.garsavo.opmw.containers.Comment

class OPRepository(app: Application) {

    val app: Application
    val db: CellCastDatabase?
    val activityDao: ActivityDao?

    init {
        this.app = app
        // getInstance may yield null; every DAO call below uses safe calls, so with no database
        // each operation does nothing and the getters return null.
        db = CellCastDatabase.getInstance(app)
        activityDao = db?.activityDao()
    }

    fun deleteUserActivitiesAndComments(userId: Int) {
        activityDao?.deleteUserActivities(userId)
        activityDao?.deleteUserActivityComments(userId)
    }

    fun deleteUserActivityById(userId: Int, activityId: Int) {
        activityDao?.deleteUserActivityById(userId, activityId)
        activityDao?.deleteUserActivityComment(userId, activityId)
    }

    /**
     * Each time the activity LiveData emits, the map lambda reloads the comments synchronously and
     * re-applies the ApplicationState extras, so the emitted Activity is enriched the same way as
     * in the synchronous getter.
     */
    fun getActivityWithComments(userId: Int, activityId: Int): LiveData<Activity>? {
        return activityDao?.getActivity(userId, activityId)?.let{ activityLiveData ->
            activityLiveData.map { activity ->
                activity.comments =
                    activityDao?.getCommentsSynchronous(userId, activityId)

                if (app is ApplicationState) {
                    app.db.loadUserAssignEquivalencies(activity, userId)
                    app.db.loadUserCustomFields(activity, userId)
                }

                return@map activity
            }
        }
    }

    fun getActivityWithCommentsSynchronous(userId: Int, activityId: Int) : Activity? {
        return activityDao?.getActivitySynchronous(userId, activityId)?.also { a ->
            a.comments =
                activityDao?.getCommentsSynchronous(userId, activityId)

            if (app is ApplicationState) {
                app.db.loadUserAssignEquivalencies(a, userId)
                app.db.loadUserCustomFields(a, userId)
            }
        }
    }

    fun insert(activity: Activity, comments: List<Comment>) {
        val insertActivityTask =
            insertActivityTask(this, activityDao)

        insertActivityTask.execute(Pair(activity,comments) )
    }

    fun insertActivityWithComments(activity: Activity, comments: List<Comment>) {
        for (comment in comments) {
            // Each comment is stamped with the activity's id and userId before insertion, so
            // activity.id must already be set; no id is read back from insertActivity.
            comment.activityId = activity.id
            comment.userId = activity.userId
        }
        activityDao?.insertActivity(activity)
        activityDao?.insertComments(comments)
    }


    class insertActivityTask(opr: OPRepository, dao: ActivityDao?) : AsyncTask<Pair<Activity, List<Comment>>, Void?, Void>() {
        val opr: OPRepository
        val dao: ActivityDao?
        public override fun doInBackground(vararg params: Pair<Activity, List<Comment>>): Void? {
            for (p in params) {
                opr.insertActivityWithComments(p.first, p.second )
            }
            return null
        }

        init {
            this.opr = opr
            this.dao = dao
        }
    }


}
