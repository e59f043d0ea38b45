package com.garsavo.opmw.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.TextSwitcher
import androidx.core.content.ContextCompat
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.BuildConfig
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.AssignmentDownload
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener
import com.garsavo.opmw.connection.BinaryFileTransferCompleteEvent
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.connection.SyncCompleteEvent
import com.garsavo.opmw.connection.WebSocketEvent
import com.garsavo.opmw.connection.WebSocketLocalEvent
import com.garsavo.opmw.constants.Shortcut
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SessionUtils
import com.garsavo.opmw.util.ValidationUtils
import java.util.ArrayList
import java.util.HashMap
import opux.sockets.messages.SocketMessage
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.java_websocket.server.WebSocketServer

class ShortcutFragment : OnPointFragment(), ApplicationEventListener, AssignmentDownloadProgressListener, UserEventListener, FileTransferProgressListener, KeyDownListener
{
    lateinit var browser: WebView
    lateinit var rec: ApplicationState

    private var socketMessages: Int = 0
    var uiVersion = 1
    private lateinit var socketServer: WebSocketServer
    private lateinit var websocketStatus: TextSwitcher
    private var uiIsBehind = true
    private var uiLastUpdate = 0L

    internal lateinit var `in`: Animation
    internal lateinit var out: Animation

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncComplete(event: SyncCompleteEvent) {
        if(DBG) {
            Logger.log(LOG_TAG, "SyncCompleteEvent event received")
            for (key in event.bundle.keySet())
                Logger.log(LOG_TAG, "Flags from syncCompleteEvent: " + key + "=" + event.bundle.get(key))
        }
        try {
            enableDisableSyncButton()
            dismissSyncingDialog()
            try {
                val argBundle = arguments
                // With no arguments the id is -1, which the shortcut lookup below is not expected
                // to match, so the fallback branches run.
                shortcutId = if (argBundle != null) argBundle.getInt("com.garsavo.opmw.shortcutid", -1) else -1
                val customShortcutId = rec.db.getIntUserPreference(
                    PrefsUtils.getUserId(rec),
                    "user_pref_shortcut_id",
                    -1
                )
                val numShortcuts = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).numOfShortcuts
                if (DBG)
                    Logger.log(LOG_TAG, "Loading shortcut id = $shortcutId(templateid=$templateId)")
                shortcut = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getShortcutById(shortcutId)
                if (shortcut == null) {
                    // Shortcut no longer exists. If the user has multiple UIs, give them a list to choose from.
                    if (DBG) Logger.log(LOG_TAG, "Shortcut that we were using no longer exists.")

                    // With several shortcuts the choice goes back to the user; CLEAR_TASK with
                    // CLEAR_TOP starts StartActivity in a fresh task, and this activity is
                    // finished too.
                    if (numShortcuts > 1) {
                        if (DBG) Logger.log(LOG_TAG, "User has multiple UIs, sending to UI selection")
                        val i = Intent(activity, StartActivity::class.java)
                        i.putExtra("overrideAction", "multi_ui")
                        i.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        activity?.startActivity(i)
                        activity?.finish()
                    } else if (numShortcuts != 1 && (shortcutId == customShortcutId || shortcutId == 0)) {
                        if (DBG) Logger.log(LOG_TAG, "User has no custom UIs; loading native UI.")
                        argBundle?.putInt("com.garsavo.opmw.shortcutid", 0)
                        rec.db.setUserPreference(
                            PrefsUtils.getUserId(rec),
                            "user_pref_shortcut_id",
                            0
                        )
                        checkShortcutSettingAndActIfNeeded()
                    } else {
                        // Reached when exactly one shortcut exists, or when the missing id matches
                        // neither the preference nor 0; the first shortcut is loaded and saved as
                        // the preference.
                        shortcutId = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).shortcuts[0].shortcutId
                        if (DBG) Logger.log(LOG_TAG, "User has only one UI; loading it: $shortcutId")
                        argBundle?.putInt("com.garsavo.opmw.shortcutid", shortcutId)
                        rec.db.setUserPreference(
                            PrefsUtils.getUserId(rec),
                            "user_pref_shortcut_id",
                            shortcutId
                        )
                        // While a download is still in progress the load is skipped here.
                        if (!stillDownloading)
                            LoadShortcutTask().execute(shortcutId)
                    }
                }
            } catch (e: Exception) {
                if (DBG) Logger.log(LOG_TAG, e)
            }
            notifyPageOfLatestSync(event)
            sendToAll("sync_complete")
            checkShortcutSettingAndActIfNeeded()
            SessionUtils.handleNewAppVersionUpdates(activity, rec, this)
            try {
                i18n()
            } catch (e: Exception) {
                if (DBG) Logger.log(LOG_TAG, e)
            }

            // Prompt the user unless the downloads were started in the background
            if (event.bundle.getBoolean(
                    "background_assignment_download",
                    false
                )
            ) {
                if (DBG) Logger.log(
                    LOG_TAG,
                    "Downloads were started in the background, so we don't need to prompt"
                )
            } else showDialogSyncPrompt()
        } catch (t: Throwable) {
            if (DBG) Logger.log(LOG_TAG, t)
        }
    }

    override fun onUserEvent(action: String) {
        if (DBG)
            Logger.log(LOG_TAG, "Received callback; forwarding to the page: $action")
        // Posted to the UI thread for the WebView call; if the fragment is detached the action is
        // dropped.
        activity?.runOnUiThread { sendToAll(action) }
    }

    // Serialises validation requests handled by this fragment.
    @Synchronized
    override fun onValidationUpdate(validationType: Int, validationMessage: String) {
        val state = rec
        try {
            ValidationUtils.processActivityValidationRequest(activity, validationType, validationMessage, state)
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    internal val lastReqeustData = HashMap<String, String>()

    override fun onAssignmentFileDownloadPrioritized(assignmentDownload: AssignmentDownload) {
    }

    override fun onAssignmentFileDownloadRemoved(assignmentDownload: AssignmentDownload) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWebSocketMessage(event: WebSocketEvent) {
        // A null sync engine makes poll() yield null, so the drain loop below exits at once.
        val socketBuffer = rec.syncEngine?.socketBuffer
        if (DBG) {
            // The frame count is refreshed only in debug builds; onPong shows the last value
            // stored here.
            socketMessages = event.bundle.getInt("frames")
            val connections = socketServer.connections()
            val bufferSize = socketBuffer?.size
            websocketStatus.setText("Local WebSocket server " + (uiVersion) + " (" + connections.size + " connected; buffer=" + bufferSize + ")\nRemote Socket (" + event.status + " " + event.pong + " pong frames): " + socketMessages + " frames")
        }
        // Messages are left in the buffer rather than polled, so they can still be delivered once
        // the UI catches up.
        if (uiIsBehind) {
            if (DBG)
                Logger.log(LOG_TAG, "Not acting on new socket message yet since the UI is behind and hasn't caught up to the local DB's state.")
            return
        }
        if (event.bundle.containsKey("socket_message")) {
            var nextMessage: SocketMessage?
            do {
                nextMessage = socketBuffer?.poll()
                if (nextMessage == null) break
                if (nextMessage.lastUpdate > uiLastUpdate) {
                    sendToAll(nextMessage.toString())
                }
            } while (true)
        }
    }

    // No threadMode is given, so EventBus calls this on the posting thread.
    @Subscribe
    fun promptUserToUpdateShortcut(binaryFileTransferCompleteEvent: BinaryFileTransferCompleteEvent) {
        val smallSwitchBtn = (view as View).findViewById<View>(R.id.reload_shortcut_btn) as Button
        smallSwitchBtn.visibility = View.VISIBLE
        smallSwitchBtn.text = "UI Update Available (v. ${binaryFileTransferCompleteEvent.objectId})"
        // Reloads whichever shortcut id is current when the button is tapped, not one fixed at
        // this point.
        smallSwitchBtn.setOnClickListener { LoadShortcutTask().execute(shortcutId) }
    }

    fun showSyncingDialog() {
        try {
            if (DBG)
                Logger.log(LOG_TAG, "showSyncingDialog() method called at ${System.currentTimeMillis()}")
            val ft = parentFragmentManager
            // The tag check keeps repeated calls from stacking a second syncing dialog.
            if (ft.findFragmentByTag("dialog43") == null)
            {
                val dialog = CustomDialogFragment.newInstance(43, null)
                // Nothing to act on when the syncing dialog reports results
                dialog.subscribeToDialogEvents { _, _ -> }
                dialog.show(ft, "dialog43")
            }
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    override fun onDataReady(data: String) {

    }


    // Methods marked @JavascriptInterface are callable from page script in the WebView.
    inner class JavaScriptInterface(private var mContext: Context) {
        @JavascriptInterface
        fun checkPermissions(): String {
            var numGranted = 0
            val grantedList = ArrayList<String>()
            // 0 is PERMISSION_GRANTED. activity!! throws if the fragment is detached when the page
            // calls this.
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.MODIFY_AUDIO_SETTINGS"
                ) == 0
            ) {
                grantedList.add("modify audio granted")
                numGranted++
            }
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.RECORD_AUDIO"
                ) == 0
            ) {
                grantedList.add("record audio granted")
                numGranted++
            }
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.CAMERA"
                ) == 0
            ) {
                grantedList.add("camera granted")
                numGranted++
            }
            // With only audio recording and camera allowed: "2 of 3 permissions granted (record
            // audio granted, camera granted)".
            return "$numGranted of 3 permissions granted (" + grantedList.joinToString(
                ", "
            ) + ")"
        }

        @JavascriptInterface
        fun exit() {
            if (DBG)
                Logger.log(LOG_TAG, "Finishing the activity")
            activity?.finish()
        }
    }

    private fun loadUrlInBrowser(fragment: ShortcutFragment, url: String) {
        fragment.browser.loadUrl(url)
    }

    private fun logCallbackValue(value: String?) {
        if (DBG) {
            Logger.log(LOG_TAG, "Value callback $value")
        }
    }

    private fun returnDataToPage(
        fragment: ShortcutFragment,
        callbackJSFun: String,
        scurl: String
    ) {
        // Builds "callback(data);", e.g. "onData" with stored "{a:1}" gives "onData({a:1});". Data
        // is inserted as-is, so it must be a valid JS expression; with none stored for scurl the
        // callback gets no arguments.
        fragment.let { fragment ->
            fragment.browser.evaluateJavascript(
                callbackJSFun
                        + "(" +
                        (fragment.lastReqeustData.get(scurl) ?: "")
                        + ");",
                ValueCallback<String> { value -> logCallbackValue(value) }
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPong(event: WebSocketLocalEvent) {
        if (DBG) {
            val connections = socketServer.connections()
            websocketStatus.setText("Local WebSocket server " + (uiVersion) + " (" + connections.size + " connected)\nRemote: " + socketMessages + " frames")
        }
    }

    companion object {
        internal val DBG = false || BuildConfig.DBG
        internal val LOG_TAG: String = "ShortcutFragment:" + ShortcutFragment::class.java.simpleName
        /**
         * Companion state is shared by every instance and outlives a recreated fragment.
         */
        private var shortcutId = 0
        private var templateId = 0
        private var stillDownloading = false
        private var shortcut: Shortcut? = null

        fun newInstance(args: Bundle?): ShortcutFragment {
            val f = ShortcutFragment()
            // Arguments are never left null, so later putInt calls on the arguments bundle take
            // effect.
            if (args != null) {
                f.arguments = args
            } else {
                val a = Bundle()
                f.arguments = a
            }
            return f
        }
    }

}
