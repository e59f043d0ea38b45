/*
 * Receives geofence broadcasts that carry one specific action string and rebuilds the
 * GeofencingEvent from the intent. On an error it logs the status text and stops. Otherwise it
 * wraps the event in a GeoFenceEvent and posts it on the default EventBus for any subscribers. For
 * enter transitions it then checks whether a triggering geofence is present.
 */
package com.garsavo.opmw.sync_engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.garsavo.opmw.containers.GeoFenceEvent
import com.garsavo.opmw.util.Logger

import org.greenrobot.eventbus.EventBus

/*
Broadcast Receiver which listens for geofence broadcasts
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    private val LOG_TAG: String = "GeofenceBroadcastReceiver"
    private var DBG : Boolean

    init{
        DBG = false
    }
    override fun onReceive(context: Context, intent: Intent) {
        Logger.log(LOG_TAG, "Geofence:  GeofenceBroadcastReceiver onReceive")
        // Intents with any other action get only the entry log line above.
        if (intent.action == "OnPointFragmentActivity.geo.action.ACTION_GEOFENCE_EVENT") {
            val geofencingEvent = GeofencingEvent.fromIntent(intent)
            // A null event skips this error branch and reaches the posting code below.
            if (geofencingEvent != null && geofencingEvent.hasError()) {

                val errorMessage = GeofenceStatusCodes
                    .getStatusCodeString(geofencingEvent.errorCode)
                Log.e(
                    LOG_TAG,
                    "Geofence:  GeofenceBroadcastReceiver geofencingEvent.hasError: "
                            + errorMessage
                )
                if (DBG) Logger.log(LOG_TAG, errorMessage)
                return
            }
            // Post a GeoFenceEvent over the eventbus
            // send to any receivers
            val mEventbus = EventBus.getDefault()
            val gfe = GeoFenceEvent(geofencingEvent!!)
            // Posting happens before the transition type is checked, so exit and dwell events
            // reach subscribers too.
            mEventbus.post(gfe)

            val geofenceTransition = geofencingEvent.geofenceTransition
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                val geofence = geofencingEvent.triggeringGeofences
                // A null or empty list logs the abort message instead.
                if (geofence != null && !geofence.isEmpty()) {
                    val requestId =
                        geofencingEvent.triggeringGeofences?.get(0)?.requestId
                } else {
                    Logger.log(LOG_TAG, "No Geofence Trigger Found! Abort mission!")
                }
            }
        }
    }

}
