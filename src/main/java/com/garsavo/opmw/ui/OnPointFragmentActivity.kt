/*
 * Base activity for the app's screens that ties each screen's lifecycle to application-wide state
 * and to a geofence restriction. onResume registers an EventBus subscriber and onPause unregisters
 * it. A locations update builds a geofencing request and starts a chain: requestLocation, then
 * onRequestPermissionsResult, then checkLocationSettings, then onLocationSettingsChecked, which
 * registers the geofences with a broadcast PendingIntent. Transition events then flip the
 * application's inside flag and show or remove a blocking dialog tagged dialog_geofence. Companion
 * functions hold the callbacks for dialogs and tasks, the GDPR check, and a one-second polling
 * loop that defers a fragment launch while a token renewal runs.
 */
package com.garsavo.opmw.ui

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.constants.DialogID
import com.garsavo.opmw.containers.GeoFenceEvent
import com.garsavo.opmw.containers.GeoFenceLocationsUpdatedEvent
import com.garsavo.opmw.sync_engine.GeofenceBroadcastReceiver
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.IntentUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SessionUtils
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the app's screens: keeps the application told whether the app is in the foreground,
 * checks GDPR acceptance on resume, restricts use to the allowed places (geofences) and offers
 * the custom back action and the branded action bar.
 */
open class OnPointFragmentActivity : AppCompatActivity() {
    /**
     * Only stored and read through customBackAction and getCustomBackAction. Nothing in this class
     * acts on it.
     */
    private var backAction = false
    /**
     * Built from the latest non-empty locations event and null until then.
     * onLocationSettingsChecked reads it and registers nothing while it is null.
     */
    private var geofencingRequest: GeofencingRequest? = null
    /**
     * Set once the permission is refused in this activity and never reset here. From then on,
     * every permission dialog is built with listener code 1.
     */
    private var locationPermissionDenied = false

    /**
     * Registered in onResume and unregistered in onPause, so only a resumed screen receives these
     * events. ThreadMode.MAIN delivers them on the main thread, where the fragment transactions
     * below are allowed.
     */
    private val geofenceSubscriber = object {
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onGeoFenceLocationsUpdated(event: GeoFenceLocationsUpdatedEvent) {
            val rec = application as ApplicationState
            // An empty list lifts the restriction and returns early. It does not touch geofences
            // that were registered earlier.
            rec.geofenceRestricted = event.locations.isNotEmpty()
            if (!rec.geofenceRestricted) return
            geofencingRequest = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(event.locations.map {
                    // The request id is the ouId as text, and one geofence is built per location.
                    // The fences never expire and report both enter and exit transitions.
                    Geofence.Builder().setRequestId(it.ouId.toString())
                        .setCircularRegion(it.lat.toDouble(), it.longitude.toDouble(), it.radius.toFloat())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build()
                }).build()
            // Starts the permission, then settings, then registration chain, which ends in
            // onLocationSettingsChecked.
            requestLocation()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onGeoFenceEvent(event: GeoFenceEvent) {
            val rec = application as ApplicationState
            // Any transition other than exit, such as enter, counts as inside.
            val inside = event.event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT
            // Read before the flag is overwritten, so the dialog text below can tell a departure
            // from an exit while not recorded inside.
            val wasInside = rec.geofence_inside_fence
            rec.geofence_inside_fence = inside
            val prev = supportFragmentManager.findFragmentByTag("dialog_geofence")
            if (inside) {
                // The tag is shared with the permission dialog, so entering the area removes
                // whichever dialog currently holds it.
                if (prev != null) supportFragmentManager.beginTransaction().remove(prev).commit()
            } else if (rec.geofenceRestricted && prev == null) {
                // Previously inside means the geofence1_label and geofence1_description phrases
                // are used. Otherwise the geofence2 pair is used.
                val label = if (wasInside) "geofence1" else "geofence2"
                showGeofenceDialog(rec.phrases.getPhrase(label + "_label"), rec.phrases.getPhrase(label + "_description"))
            }
        }
    }

    fun handleActionBar() {
        val rec = application as ApplicationState
        val actionBar = supportActionBar ?: return
        // Without a database, the logo is not loaded and the action bar is left unchanged.
        if (rec.db == null) return
        // The customer's branding image, when downloaded, stands as the action bar logo.
        val logo = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec)) ?: return
        actionBar.setLogo(BitmapDrawable(resources, logo))
        actionBar.setDisplayUseLogoEnabled(true)
    }

    fun customBackAction(enabled: Boolean) {
        backAction = enabled
    }

    fun getCustomBackAction(): Boolean = backAction

    override fun onResume() {
        super.onResume()
        val rec = application as ApplicationState
        // Pairs with startActivityTransitionTimer in onPause, so a resume cancels the timer that
        // the last pause started.
        rec.stopActivityTransitionTimer()
        // EventBus rejects a second registration of the same subscriber, so the call is guarded.
        if (!EventBus.getDefault().isRegistered(geofenceSubscriber)) EventBus.getDefault().register(geofenceSubscriber)
        // One check per four seconds, however many screens resume in between.
        if (semaphore.tryAcquire()) {
            // Posts an ActivityRunnable with code 0 to the main looper, after this resume
            // finishes, and only when the permit was free.
            Handler(Looper.getMainLooper()).post(ActivityRunnable(this, 0))
            // The permit is given back from a coroutine, not held by this activity, so another
            // screen may take it later.
            GlobalScope.launch { releaseSemaphoreAfterDelay() }
        }
    }

    override fun onPause() {
        super.onPause()
        (application as ApplicationState).startActivityTransitionTimer()
        // Unguarded, because onResume always registers the subscriber before any onPause can run.
        EventBus.getDefault().unregister(geofenceSubscriber)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != LOCATION_PERMISSION_REQUEST) return
        // An empty result array, from an interrupted request, counts as a refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationSettings()
        } else {
            // The refusal is recorded and the dialog is asked for again, now with listener code 1.
            locationPermissionDenied = true
            requestLocation()
        }
    }

    /** Asks for the location permission (with a rationale once refused), then checks the settings. */
    private fun requestLocation() {
        val rec = application as ApplicationState
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocationSettings()
            return
        }
        val args = Bundle()
        args.putString("title", rec.phrases.getPhrase("geofence3_label"))
        args.putString("message", rec.phrases.getPhrase("geofence3_description"))
        args.putString("yes", rec.phrases.getPhrase("ok"))
        args.putBoolean("cancelable", false)
        val rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
        // The listener gets 1 when the system wants a rationale or the permission was already
        // refused here, and 0 on a first request.
        val dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, args, ActivityDialogListener(this, if (rationale || locationPermissionDenied) 1 else 0))
        // Shares the dialog_geofence tag with the blocking dialog, so at most one of the two is
        // shown at a time.
        if (supportFragmentManager.findFragmentByTag("dialog_geofence") == null) dialog.show(supportFragmentManager, "dialog_geofence")
    }

    private fun checkLocationSettings() {
        // A high-accuracy request with a 60000 ms (one minute) interval. It is used only to check
        // the device settings, and no location updates are started here.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 60000L).build()
        LocationServices.getSettingsClient(this)
            .checkLocationSettings(LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build())
            .addOnCompleteListener { onLocationSettingsChecked(this, it) }
    }

    private fun showGeofenceDialog(title: String, message: String) {
        val args = Bundle()
        args.putString("title", title)
        args.putString("message", message)
        args.putString("ok", (application as ApplicationState).phrases.getPhrase("ok"))
        args.putBoolean("setCancelable", false)
        // Out of the allowed places the screen stays blocked until an enter event removes it.
        CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args) { _, _ ->
            if (!(application as ApplicationState).geofence_inside_fence) showGeofenceDialog(title, message)
        }.show(supportFragmentManager, "dialog_geofence")
    }

    private fun geofencePendingIntent(): PendingIntent {
        val intent = Intent(this, GeofenceBroadcastReceiver::class.java)
        intent.action = "OnPointFragmentActivity.geo.action.ACTION_GEOFENCE_EVENT"
        // Request code 0 with the same action always gives the same PendingIntent, which is
        // updated in place. FLAG_MUTABLE lets the location service add the transition data to the
        // intent it delivers.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    companion object {
        /**
         * While false, the debug log in onLocationSettingsChecked stays off.
         */
        const val DBG = false
        private const val LOG_TAG = "OnPointFragmentActivity"
        private const val LOCATION_PERMISSION_REQUEST = 7201
        /**
         * Both the first deferral and each later recheck wait this one second.
         */
        private const val TOKEN_CHECK_DELAY_MS = 1000L

        /**
         * Holds one permit shared by every instance of this class and its subclasses, so
         * overlapping resumes take it only once.
         */
        @JvmField
        val semaphore = Semaphore(1)

        @JvmStatic
        fun invokeCallback(callback: Function1<Any?, Any?>, result: Any?) {
            callback.invoke(result)
        }

        /** Button 0 of the location dialog asks for the permission. */
        @JvmStatic
        fun onPermissionDialogResult(activity: OnPointFragmentActivity, button: Int, extras: Bundle?) {
            if (button == 0) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
            }
        }

        /** Once the permission was refused, button 0 opens the app's settings to grant it there. */
        @JvmStatic
        fun onPermissionRationaleResult(activity: OnPointFragmentActivity, button: Int, extras: Bundle?) {
            if (button == 0) {
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
            }
        }

        /** With location available, the allowed places are registered as geofences. */
        @JvmStatic
        fun onLocationSettingsChecked(activity: OnPointFragmentActivity, task: Task<*>) {
            val request = activity.geofencingRequest
            // Unsatisfied settings, such as location being turned off, or no request built yet,
            // leave the geofences unregistered.
            if (!task.isSuccessful || request == null) {
                if (DBG) Logger.log(LOG_TAG, "Geofence: location settings not satisfied")
                return
            }
            try {
                // addGeofences throws SecurityException when the location permission is missing.
                // That exception is caught and logged instead of crashing the screen.
                LocationServices.getGeofencingClient(activity).addGeofences(request, activity.geofencePendingIntent())
                    .addOnCompleteListener { addGeofencesOnComplete(request, activity, it) }
            } catch (e: SecurityException) {
                Logger.log(LOG_TAG, e)
            }
        }

        @JvmStatic
        fun addGeofencesOnComplete(request: GeofencingRequest, activity: OnPointFragmentActivity, task: Task<*>) {
            if (task.isSuccessful) {
                // Invoked with null on success. Only a failure is logged here, with the fence
                // count and the task's exception.
                GeofenceAddedLogger.invoke(null)
            } else {
                Logger.log(LOG_TAG, "Geofence: adding " + request.geofences.size + " geofences failed: " + task.exception)
            }
        }

        /** Offers the GDPR acceptance when the customer requires it and it is not accepted yet. */
        @JvmStatic
        fun checkContentFragment(activity: OnPointFragmentActivity) {
            val rec = activity.application as ApplicationState
            val db = rec.db ?: return
            // The preference defaults to "Off", and only the exact value "On" continues the check.
            if (db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_enabled", "Off") != "On") return
            val state = db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_accepted", "Pending")
            // An empty value, "Pending" or "Decline" shows the dialog through ActivityRunnable
            // code 1 on the UI thread. Any other value skips it.
            if (state == "" || state == "Pending" || state == "Decline") {
                activity.runOnUiThread(ActivityRunnable(activity, 1))
            }
        }

        @JvmStatic
        fun showGdprDialog(activity: OnPointFragmentActivity) {
            // Showing a dialog after the state is saved would fail, so a finishing or saved
            // activity is skipped. The dialog50 tag prevents a duplicate.
            if (activity.isFinishing || activity.supportFragmentManager.isStateSaved) return
            if (activity.supportFragmentManager.findFragmentByTag("dialog50") == null) {
                GDPRAcceptanceCheckDialog.newInstance(null).show(activity.supportFragmentManager, "dialog50")
            }
        }

        /**
         * While a token renewal runs, the launch described by args waits for it and then resumes;
         * returns true when the launch was deferred.
         */
        @JvmStatic
        fun checkWhetherSessionTokenHasExpired(activity: FragmentActivity, state: ApplicationState, args: Bundle): Boolean {
            // Returns false, letting the caller launch at once, unless tokens are in use and a
            // re-authentication is in progress.
            if (!SessionUtils.isAuthUsingTokens(state) || !SessionUtils.isTokenReauthInitiated()) return false
            Handler(Looper.getMainLooper()).postDelayed(
                DeferredFragmentActionRunnable(state, PrefsUtils.getTokenTimestamp(state), activity, 0, args), TOKEN_CHECK_DELAY_MS)
            return true
        }

        @JvmStatic
        fun checkTokenAfterDelay(state: ApplicationState, timestamp: Long, args: Bundle, activity: FragmentActivity) {
            // Suppose the captured timestamp is 100. After a second, if re-authentication has
            // ended or the stored timestamp is now 200, code 1 is chosen. If it is still running
            // and the value is still 100, code 0 is chosen again, the same as the first deferral.
            val runnable = if (!SessionUtils.isTokenReauthInitiated() || PrefsUtils.getTokenTimestamp(state) != timestamp) {
                DeferredFragmentActionRunnable(state, timestamp, activity, 1, args)
            } else {
                DeferredFragmentActionRunnable(state, timestamp, activity, 0, args)
            }
            Handler(Looper.getMainLooper()).postDelayed(runnable, TOKEN_CHECK_DELAY_MS)
        }

        @JvmStatic
        fun resumeAfterTokenRenewal(state: ApplicationState, timestamp: Long, args: Bundle, activity: FragmentActivity) {
            // A finishing activity gets no launch. Otherwise the saved arguments are replayed into
            // IntentUtils.launchFragment.
            if (activity.isFinishing) return
            IntentUtils.launchFragment(activity, args.getInt("id"), args.getString("assignmentType"), args.getBoolean("skillProfileMode"),
                args.getBoolean("launchContentImmediately"), args.getBoolean("rateImmediately"), state, true, false)
        }
    }
}
