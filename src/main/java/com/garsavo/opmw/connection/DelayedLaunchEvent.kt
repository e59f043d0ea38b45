/*
 * Immutable event bundling a Bundle, a FragmentActivity and an ApplicationState, all captured once
 * at construction.
 */
package com.garsavo.opmw.connection

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.garsavo.opmw.ApplicationState

class DelayedLaunchEvent constructor(bundle: Bundle, activity: FragmentActivity, rec: ApplicationState) {
    val bundle: Bundle
    /**
     * Holds a strong reference to the activity, so anything keeping this event alive also keeps
     * that activity reachable.
     */
    val activity: FragmentActivity
    val rec: ApplicationState
    init {
        this.bundle = bundle
        this.activity = activity
        this.rec = rec
    }
}
