/*
 * Shows a device status screen with the device model, SD card state, work directory, storage sizes
 * in MB, battery level, last sync time, an optional OpenID expiry and the app version, each
 * labelled with a phrase from the shared ApplicationState. onActivityCreated fetches that state,
 * marks this fragment as the active one and fills every label through i18n. onResume fills them
 * again on each resume after the first, and onLanguageUpdate does the same when the language
 * changes. A battery receiver registered in onResume and removed in onPause updates only the
 * battery field. Options-menu actions run file and database maintenance, and the companion tasks
 * show and dismiss a "please wait" dialog tagged dialog33 on the UI thread around the work.
 */
package com.garsavo.opmw.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.constants.DialogID
import com.garsavo.opmw.constants.Path
import com.garsavo.opmw.sync_engine.Downloader
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.InfoUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SessionUtils
import com.garsavo.opmw.util.SyncUtils
import com.garsavo.opmw.util.TimeUtils
import com.garsavo.opmw.util.ValidationUtils

class DeviceStatusFragment : OnPointFragment(),
    ApplicationEventListener {
    /**
     * Most methods dereference this with !!, so they assume onActivityCreated or onResume has
     * already set it from the hosting activity's application.
     */
    private var rec: ApplicationState? = null
    /**
     * Stays false until the first onResume after a fresh view, so that resume skips the i18n that
     * onActivityCreated has just run and only later resumes refill the labels.
     */
    private var started = false
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (DBG) Logger.log(LOG_TAG, "onCreate is called")

        // get the one and only object storing state
        rec = activity?.application as ApplicationState
        rec?.activeFragment =
            this // tell application what fragment is currently in the foreground
        // onActivityCreated runs after onCreateView, so the view that i18n looks up already exists
        // here.
        i18n()
        // Without this call onCreateOptionsMenu is never invoked and the maintenance menu does not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DBG) Logger.log(LOG_TAG, "onCreateOptionsMenu() called")
        inflater.inflate(
            R.menu.statusscreen_menu,
            menu
        )
        // Titles are replaced with phrases from the phrase table. reset_pin and
        // erase_xapi_pending_updates are hidden, so they cannot be picked here, though
        // onOptionsItemSelected still has branches for them.
        var item = menu.findItem(R.id.clean)
        item?.setTitle(rec!!.phrases.getPhrase("clean_working_directory"))
        item = menu.findItem(R.id.clear)
        item?.setTitle(rec!!.phrases.getPhrase("clear_working_directory"))
        item = menu.findItem(R.id.delete_scorm_apis)
        item?.setTitle(rec!!.phrases.getPhrase("delete_scorm_apis"))
        item = menu.findItem(R.id.reset_custom_ui)
        item?.setTitle(rec!!.phrases.getPhrase("shortcut_menu"))
        item = menu.findItem(R.id.reset_pin)
        item?.setVisible(false)
        item = menu.findItem(R.id.erase_xapi_pending_updates)
        item?.setVisible(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.statusscreen, container, false)
        // The fragment's id is that of the container it was added to, so the white background is
        // applied only when it is hosted in the details container.
        if (id == R.id.details) {
            val parent = view.findViewById<View>(R.id.parent) as FrameLayout
            parent.setBackgroundResource(R.drawable.onpoint_white)
        }
        // Reset on each new view so the first onResume that follows does not repeat the i18n call.
        started = false
        return view
    }

    /**
     * Synchronized on the fragment, so it cannot run at the same time as onValidationUpdate. Any
     * failure inside i18n, such as a missing view, is caught here and logged only when DBG is set.
     */
    @Synchronized
    override fun onLanguageUpdate() {
        // don't do anything if there is no ApplicationState
        if (rec == null) {
            return
        }
        try {
            i18n()
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    /**
     * Each item id is checked on its own. The clean, clear, SCORM and xAPI tasks start on new
     * threads because they touch files, downloads or the database. The shortcut and PIN resets
     * write the database on the calling thread. It returns false for every item, so the selection
     * is not marked as consumed.
     */
    override fun onOptionsItemSelected(m: MenuItem): Boolean {
        if (m.itemId == R.id.clean) {
            // remove assignment files that are not in the sync playlist
            val runnable = Runnable { cleanAssignmentFilesTask(this) }
            val thread = Thread(runnable)
            thread.start()
        }
        if (m.itemId == R.id.clear) {
            val runnable = Runnable { cleanWorkDirectoryTask(this) }
            val thread = Thread(runnable)
            thread.start()
        }
        if (m.itemId == R.id.delete_scorm_apis) {
            val runnable = Runnable { resetScormJavascriptTask(this) }
            // deleting the scorm apis also downloads the files again, so keep it off the main UI thread
            val thread = Thread(runnable)
            thread.start()
        }
        if (m.itemId == R.id.reset_custom_ui) {
            // set custom UI back to default
            rec!!.db.setUserPreference(
                PrefsUtils.getUserId(rec),
                "user_pref_shortcut_id",
                0
            )
        }
        if (m.itemId == R.id.reset_pin) {
            // reset user PIN
            rec!!.db.updateUserPassword(
                PrefsUtils.getUserId(rec),
                PrefsUtils.getCustId(rec),
                ""
            )
        }
        if (m.itemId == R.id.erase_xapi_pending_updates) {
            val runnable = Runnable { eraseXapiPendingUpdatesTask(this) }
            val thread = Thread(runnable)
            thread.start()
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        if (DBG) Logger.log(LOG_TAG, "onPause is called")
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // catching it lets the pause complete anyway.
            activity?.unregisterReceiver(mBatInfoReceiver)
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    override fun onResume() {
        super.onResume()
        if (DBG) Logger.log(LOG_TAG, "onResume is called")
        // get the one and only object storing state
        if (rec == null) {
            // This is the same lookup as in onActivityCreated, used when rec is still null at
            // resume time.
            rec = activity?.application as ApplicationState
            rec?.activeFragment =
                this // tell application what fragment is currently in the foreground
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
        // intent at once and the battery field fills without waiting for a change.
        activity?.registerReceiver(
            mBatInfoReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        if (started) {
            i18n()
        }
        started = true
    }

    override fun onStateUpdate(updateType: Int, data: Bundle?) {
        // placeholder intentionally blank
    }

    /**
     * Uses the same null guard and locking as onLanguageUpdate, then hands the request to
     * ValidationUtils together with the host activity.
     */
    @Synchronized
    override fun onValidationUpdate(
        validationType: Int,
        validationMessage: String
    ) {
        // don't do anything if there is no ApplicationState
        if (rec == null) {
            return
        }
        try {
            ValidationUtils.processActivityValidationRequest(
                activity,
                validationType,
                validationMessage,
                rec
            )
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    fun onThumbnailDownload(
        assignmentType: String,
        messageId: Int
    ) {
    }

    /**
     * Called from the background task threads. runOnUiThread posts the dialog work to the main
     * thread, where fragment transactions must run. If the fragment is detached, activity is null
     * and nothing is shown.
     */
    private fun showRemovingFilesDialog() {
        try {
            activity?.runOnUiThread {
                showClearWorkingDirectoryDialog(this)
            }
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    /**
     * Also posted from the task thread. Posts from one thread run in order, so this dismiss runs
     * after the matching show.
     */
    private fun dismissRemovingFilesDialog() {
        try {
            activity?.runOnUiThread {
                dismissRemovingFilesDialogTask(this)
            }
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    /**
     * Rebuilds every label and value from scratch, so it can be called again and again, and each
     * call re-reads storage, sync and session data. A null view or rec throws through !!.
     * onLanguageUpdate catches that, but the lifecycle callers do not.
     */
    private fun i18n() {
        // set the title
        activity?.setTitle(rec!!.phrases.getPhrase("status_menu"))

        // set the device type
        view!!.findViewById<TextView>(R.id.device_type)!!.text =
            rec!!.phrases.getPhrase("device_type")
        view!!.findViewById<TextView>(R.id.device_type_answer)!!.text =
            Build.MODEL

        // has sd card
        view!!.findViewById<TextView>(R.id.has_sd_card)!!.text =
            rec!!.phrases.getPhrase("has_sd_card")
        view!!.findViewById<TextView>(R.id.has_sd_card_answer)!!.text =
            rec!!.phrases.getPhrase(if (InfoUtils.hasSDCard()) "yes" else "no")

        // use sd card
        view!!.findViewById<TextView>(R.id.use_sd_card)!!.text =
            rec!!.phrases.getPhrase("use_sd_card")
        view!!.findViewById<TextView>(R.id.use_sd_card_answer)!!.text =
            rec!!.phrases.getPhrase(if (InfoUtils.hasSDCard()) "yes" else "no")

        // work dir answer
        view!!.findViewById<TextView>(R.id.storage_area)!!.text =
            rec!!.phrases.getPhrase("storage_area")
        view!!.findViewById<TextView>(R.id.storage_area_answer)!!.text =
            Path.WORK_DIRECTORY

        // if there's an error getting it; display "unknown"
        val mbTotal = (InfoUtils.getTotalStorage() / 1024 / 1024).toInt()
        val mbAvailable = (InfoUtils.getAvailableStorage() / 1024 / 1024).toInt()
        val mbOnPoint = (InfoUtils.getStorageByOnPoint() / 1024 / 1024).toInt()

        // get date of last sync
        val lastSync = SyncUtils.getLastSync(rec)
        view!!.findViewById<TextView>(R.id.total_storage)!!.text =
            rec!!.phrases.getPhrase("total_storage")
        view!!.findViewById<TextView>(R.id.total_storage_answer)!!.text =
            if (mbTotal < 0) {
                rec!!.phrases.getPhrase("unknown")
            } else {
                // The mb phrase is a format string that receives the whole MB count, for example
                // 5120.
                String.format(rec!!.phrases.getPhrase("mb"), mbTotal)
            }
        view!!.findViewById<TextView>(R.id.storage_available)!!.text =
            rec!!.phrases.getPhrase("storage_available")
        view!!.findViewById<TextView>(R.id.storage_available_answer)!!.text =
            if (mbAvailable < 0) {
                rec!!.phrases.getPhrase("unknown")
            } else {
                String.format(rec!!.phrases.getPhrase("mb"), mbAvailable)
            }
        view!!.findViewById<TextView>(R.id.storage_by_onpoint)!!.text =
            rec!!.phrases.getPhrase("storage_by_onpoint")
        view!!.findViewById<TextView>(R.id.storage_by_onpoint_answer)!!.text =
            if (mbOnPoint < 0) {
                rec!!.phrases.getPhrase("unknown")
            } else {
                String.format(rec!!.phrases.getPhrase("mb"), mbOnPoint)
            }
        view!!.findViewById<TextView>(R.id.battery_strength)!!.text =
            rec!!.phrases.getPhrase("battery_strength")
        view!!.findViewById<TextView>(R.id.last_sync)!!.text =
            rec!!.phrases.getPhrase("last_sync")
        // An empty string from getLastSync is shown as the unknown phrase.
        view!!.findViewById<TextView>(R.id.last_sync_answer)!!.text = if (lastSync == "") {
            rec!!.phrases.getPhrase("unknown")
        } else lastSync

        // show openid session expiration
        if (rec!!.db.getBooleanCustomerPreference(
                PrefsUtils.getCustId(rec), "cust_pref_use_openid", false
            ) && PrefsUtils.getUsername(rec) == "openid"
        ) {
            val expiration = SessionUtils.getOpenIDTokenExpirationDate(rec)
            val expirationDisplayText = if (expiration != null) {
                TimeUtils.getReadableTimeString(expiration.time, rec)
            } else ""
            view!!.findViewById<TextView>(R.id.open_id)!!.text =
                rec!!.phrases.getPhrase("openid_login_expires")
            view!!.findViewById<TextView>(R.id.open_id_value)!!.text =
                if (expiration != null) {
                    expirationDisplayText
                } else {
                    rec!!.phrases.getPhrase("unknown")
                }
        } else {
            view!!.findViewById<TextView>(R.id.open_id)!!.visibility = View.GONE
            view!!.findViewById<TextView>(R.id.open_id_value)!!.visibility = View.GONE
        }
        // The app_version phrase is a format string filled with the version text from InfoUtils.
        view!!.findViewById<TextView>(R.id.version_number)!!.text =
            String.format(
                rec!!.phrases.getPhrase("app_version"),
                InfoUtils.getVersionNumber(rec, false)
            )
    }

    /**
     * Runs on each battery change while registered. The level extra is read with 0 as the default
     * and written to the companion batteryLevel, which is shared by every instance of this
     * fragment. It is displayed with a percent sign, so 87 becomes "87%". An exception here, such
     * as a null view after the view is destroyed, is logged only when DBG is set.
     */
    private val mBatInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(arg0: Context, intent: Intent) {
            try {
                batteryLevel = intent.getIntExtra("level", 0)
                val amount = view!!.findViewById<TextView>(
                    R.id.battery_strength_answer
                )!!
                amount.text = if (batteryLevel < 0) {
                    rec!!.phrases.getPhrase("unknown")
                } else {
                    "$batteryLevel%"
                }
            } catch (e: Exception) {
                if (DBG) Logger.log(LOG_TAG, e)
            }
        }
    }

    companion object {
        private val LOG_TAG = "DeviceStatusFragment"
        /**
         * Stays at -1 until the first battery intent arrives.
         */
        private var batteryLevel = -1
        private const val REMOVING_FILES = 1
        /**
         * With DBG false, every Logger call in this class is skipped, exception logs included.
         */
        private const val DBG = false
        fun newInstance(): DeviceStatusFragment {
            return DeviceStatusFragment()
        }

        /* -------------- Tasks started from the options menu -------------- */
        @JvmStatic
        private fun resetScormJavascriptTask(activityControl: DeviceStatusFragment) {
            // The dialog is shown before the delete and re-download, and dismissed after a 300 ms
            // pause. An exception skips the pause, but the dialog is still dismissed.
            try {
                activityControl.showRemovingFilesDialog()
                FileUtils.deleteSCORMAPIJavaScriptFiles()
                Downloader.downloadScormJavascriptFiles(activityControl.rec)
                Thread.sleep(300)
            } catch (e: Exception) {
                if (DBG) Logger.log(LOG_TAG, e)
            } finally {
                activityControl.dismissRemovingFilesDialog()
            }
        }

        /**
         * Runs on the UI thread. showNow adds the dialog synchronously, so a later
         * findFragmentByTag("dialog33") in dismissRemovingFilesDialogTask can find it. Every task
         * reuses the clear_working_directory phrase as the message.
         */
        @JvmStatic
        private fun showClearWorkingDirectoryDialog(activityControl: DeviceStatusFragment) {
            val arguments = Bundle()
            arguments.putString(
                "message",
                activityControl.rec!!.phrases.getPhrase("clear_working_directory")
            )
            val cdf = CustomDialogFragment.newInstance(
                DialogID.DIALOG_PLEASE_WAIT,
                arguments
            ).apply {
                // The subscribed callback, onRemovingFilesDialogResult, does nothing with the
                // result.
                subscribeToDialogEvents(::onRemovingFilesDialogResult)
            }
            cdf.showNow(activityControl.parentFragmentManager, "dialog33")
        }

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        private fun onRemovingFilesDialogResult(requestCode: Int, args: Bundle?) {
        }

        /**
         * Runs on its own worker thread and shows no dialog. It deletes the current user's pending
         * xAPI updates with a null second argument.
         */
        @JvmStatic
        private fun eraseXapiPendingUpdatesTask(activityControl: DeviceStatusFragment) {
            // delete pending xAPI updates
            activityControl.rec!!.db.deleteXAPIUpdates(PrefsUtils.getUserId(activityControl.rec), null)
        }

        /**
         * Shows the dialog, deletes the work directory, then dismisses the dialog. The dismiss
         * sits inside the try rather than in a finally, so it runs only if the deletion returns
         * normally.
         */
        @JvmStatic
        private fun cleanWorkDirectoryTask(activityControl: DeviceStatusFragment) {
            try {
                activityControl.showRemovingFilesDialog()
                FileUtils.deleteWorkDirectory(activityControl.rec)
                activityControl.dismissRemovingFilesDialog()
            } catch (e: Exception) {
                if (DBG) Logger.log(LOG_TAG, e)
            }
        }

        /**
         * Same pattern as cleanWorkDirectoryTask: the dismiss runs only if the deletion returns
         * normally.
         */
        @JvmStatic
        private fun cleanAssignmentFilesTask(activityControl: DeviceStatusFragment) {
            try {
                activityControl.showRemovingFilesDialog()
                FileUtils.deleteAssignmentFilesNotInSyncPlaylist(activityControl.rec)
                activityControl.dismissRemovingFilesDialog()
            } catch (e: Exception) {
                if (DBG) Logger.log(LOG_TAG, e)
            }
        }

        /**
         * Finds the dialog by the tag used in showClearWorkingDirectoryDialog and removes it with
         * an asynchronous commit. If no dialog has that tag, nothing happens.
         */
        @JvmStatic
        private fun dismissRemovingFilesDialogTask(activityControl: DeviceStatusFragment) {
            val existing = activityControl.parentFragmentManager.findFragmentByTag("dialog33")
            if (existing != null) {
                val ft = activityControl.parentFragmentManager.beginTransaction()
                ft?.remove(existing)?.commit()
            }
        }
    }
}
