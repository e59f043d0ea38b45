/*
 * Android ViewModel that builds one OPRepository from the application at construction and forwards
 * activity lookups to it, as LiveData that is re-enriched on each emission or as a direct
 * synchronous load.
 */
package com.garsavo.opmw.db

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.garsavo.opmw.containers.Activity

class OPViewModel : AndroidViewModel {

    private val opRepository: OPRepository

    fun getActivity(userId: Int, activityId: Int) : LiveData<Activity>? = opRepository.getActivityWithComments(userId, activityId)

    fun getActivitySynchronous(userId: Int, activityId: Int) : Activity? {
        return opRepository.getActivityWithCommentsSynchronous(userId, activityId)
    }

    constructor(application: Application) : super(application) {
        opRepository = OPRepository(application)
    }

}
