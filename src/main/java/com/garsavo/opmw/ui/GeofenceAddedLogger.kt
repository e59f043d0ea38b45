package com.garsavo.opmw.ui

import com.garsavo.opmw.util.Logger

/**
 * Callback that logs when geofences were added.
 */
internal object GeofenceAddedLogger : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        // Logs only when OnPointFragmentActivity.DBG is true; the result itself is ignored.
        if (OnPointFragmentActivity.DBG) {
            Logger.log("OnPointFragmentActivity", "Geofence: geofences added successfully")
        }
    }
}
