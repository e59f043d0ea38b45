package com.garsavo.opmw.util

import android.net.Uri

import androidx.fragment.app.FragmentActivity

import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.constants.AssignmentStatus
import com.garsavo.opmw.containers.OnPointParseException
import com.garsavo.opmw.json.Parser

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Class holds some methods that can be called during initial launch to determine whether certain requirements
 * have been satisfied yet (or not).
 */
class InitialChecks {
    /**
     * These fields belong to the companion, so every caller in the process shares one waiting flag
     * and timestamp.
     */
    companion object {

        /**
         * Determines whether the [ApplicationState] can proceed after the launch of the initial assignment. The
         * status of the assignment determines whether the user can proceed.
         *
         * @param rec The extended Application subclass.
         * @param activity The [FragmentActivity] used to launch the initial assignment, if necessary.
         * @return FALSE if the user should wait for an assignment to launch or, TRUE if the user can proceed.
         */
        @JvmStatic
        fun canProceedAfterInitialAssignmentLaunch(rec: ApplicationState, activity: FragmentActivity): Boolean {
            // Since this method can be called often, depending on the usage, we need to keep track of the status of a
            // request to launch an assignment.
            if (DBG) Logger.log(LOG_TAG, "canProceedAfterInitialAssignmentLaunch() called (WAITING_FOR_INITIAL_LAUNCH_SYNCITEM=${WAITING_FOR_INITIAL_LAUNCH_SYNCITEM})")
            // Bail if the session isn't active
            if (!SessionUtils.isSessionActive(rec)) {
                // With no active session the caller is told to wait.
                if (DBG) Logger.log(LOG_TAG, "Aborted canProceedAfterInitialAssignmentLaunch because the user's session wasn't active.")
                return false
            }
            // If the user doesn't actually have to wait for an initial assignment to be launched, they can proceed
            if (!rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_enabled", false)) return true
            // Otherwise, let's look into the status of the assignment
            else {
                //Run check to make sure that user access environment has remained up to date
                //If time since environment check is greater than 5 minutes then check is performed
                if ((System.currentTimeMillis() - WAITING_TIMESTAMP) > 300000) {
                    // The environment refresh runs only after more than 300000 ms (5 minutes)
                    // since WAITING_TIMESTAMP, and only while the launch status is not COMPLETED. While
                    // WAITING_TIMESTAMP is still 0, the first call always qualifies.
                    if (rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_status", AssignmentStatus.NOT_ATTEMPTED) != AssignmentStatus.COMPLETED) {
                        // This runs on the IO dispatcher and is not awaited, so its result only
                        // affects later calls.
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val server = PrefsUtils.getServer(rec)
                                //This feature requires valid system state
                                if (SessionUtils.isSessionActive(rec) && (server != "")) {
                                    // Server addresses that contain "register" are skipped.
                                    if (!server.contains("register")) {
                                        val jsonResponse = SessionUtils.registerGetEnvironment(rec, true, PrefsUtils.getToken(rec), "", PrefsUtils.getServer(rec))
                                        if (jsonResponse != null) {
                                            val statusCode = jsonResponse.getString("status")
                                            // Only a "200" status updates the environment; any
                                            // other status is ignored.
                                            when (statusCode) {
                                                "200" -> Parser.parseEnvironment(jsonResponse.getJSONObject("environment"), rec)
                                            }
                                        }
                                    }
                                }
                            } catch (ope: OnPointParseException) {
                                if (DBG) Logger.log(LOG_TAG, ope)
                                // A parse failure passes its status and vCode on to the token
                                // check.
                                SyncUtils.isTokenStillAuthorized(rec, ope.statusCode, ope.getvCode(), true)
                            } catch (e: Exception) {
                                // Any other error is dropped, and the check goes on with the
                                // current environment.
                                if (DBG) Logger.log(LOG_TAG, e)
                            }
                        }
                    }
                }
                // If we're already waiting for the initial launch sync item and less than a minute has passed, keep waiting.
                if (WAITING_FOR_INITIAL_LAUNCH_SYNCITEM && (System.currentTimeMillis() - WAITING_TIMESTAMP) < 60000) return false
                if (rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_enabled", false)) {
                    if (DBG) Logger.log(LOG_TAG, "Initial assignment launch enabled")
                    // Try to get the type and id of the item to launch
                    val type = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_object_type", "").lowercase(Locale.getDefault())
                    // The id defaults to 0, and a launch is tried only when id is above 0 and the
                    // type is not empty.
                    val id = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_object_id", 0)
                    // If we've already synced successfully, we're good to go
                    if (rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_login_launch_status", AssignmentStatus.NOT_ATTEMPTED) == AssignmentStatus.COMPLETED || rec.db.getUserAssignment(PrefsUtils.getUserId(rec), id, type).status == AssignmentStatus.COMPLETED) {
                        if (DBG) Logger.log(LOG_TAG, "The required initial launch assignment is already complete.")
                        return true
                    }
                    // Otherwise, we need to host the item in either AssignmentFragment or PlayXXXFragment
                    // If that fragment is visible, then we need to wait.
                    else if ((rec.activeFragment != null) && ((rec.activeFragment?.javaClass?.simpleName == "AssignmentFragment") || (rec.activeFragment?.javaClass?.simpleName == "PlayCourseFragment") || (rec.activeFragment?.javaClass?.simpleName == "PlayScormFragment") || (rec.activeFragment?.javaClass?.simpleName == "PlayEPubFragment"))) {
                        // Fragments are matched by simple class name, so renaming one of these
                        // classes changes this check.
                        if (DBG) Logger.log(LOG_TAG, "The required initial launch assignment is not yet complete, but we're viewing an assignment right now, so wait")
                        return false
                    }
                    // If that fragment isn't currently visible, then we'll need to sync and render just that item to move on once again
                    else if ((type != "") && (id > 0)) {
                        // The flag and timestamp are set before the launch. Calls within the next
                        // 60000 ms then return false without launching again, and after that a
                        // launch can be retried.
                        WAITING_FOR_INITIAL_LAUNCH_SYNCITEM = true
                        WAITING_TIMESTAMP = System.currentTimeMillis()
                        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/assign/$type/$id/true/false"), rec, activity)
                        return false
                    }
                    else {
                        // With no type or id, nothing is launched, and the user is still told to
                        // wait.
                        if (DBG) Logger.log(LOG_TAG, "Unable to launch initial assignment due to missing type ($type) and/or id ($id)")
                        return false
                    }
                }
                else {
                    if (DBG) Logger.log(LOG_TAG, "Initial assignment launch is disabled.")
                    return true
                }
            }
        }

        /** [String] indicating the log tag for this class. */
        val LOG_TAG = "InitialChecks"
        /** [Boolean] indicating whether debug mode is enabled for this class. */
        val DBG = false
        /** [Boolean] indicating whether or not the app is waiting for the initial assignment launch. */
        @JvmStatic
        var WAITING_FOR_INITIAL_LAUNCH_SYNCITEM = false
        /** [Long] value indicating the timestamp of when this class last checked for the waiting status. */
        var WAITING_TIMESTAMP: Long = 0
    }
}
