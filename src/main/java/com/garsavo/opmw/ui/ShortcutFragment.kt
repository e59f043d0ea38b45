/*
 * Hosts a downloaded shortcut UI (an HTML page set) in a WebView and links it to the app through
 * three channels: a loopback http4k server that relays storage, xAPI and server-proxy requests; a
 * loopback WebSocket server that pushes course, test and sync data to the page; and a JavaScript
 * interface for link-style commands. Lifecycle callbacks drive the flow. onCreateView fixes
 * filePathPrefix. onActivityCreated configures the WebView, starts both servers and runs
 * LoadShortcutTask, which prepares the shortcut files off the UI thread and loads the index page.
 * EventBus handlers, registered in onResume and dropped in onPause, react to downloads, syncs and
 * socket traffic. Shortcut identity and the download and preparation flags live in the companion
 * object, so every instance shares them, and they hold back new loads while a download or
 * preparation runs.
 */
package com.garsavo.opmw.ui

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.BuildConfig
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.ApplicationDownloadEvent
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.AssignmentDownload
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener
import com.garsavo.opmw.connection.BinaryFileTransferCompleteEvent
import com.garsavo.opmw.connection.Connector
import com.garsavo.opmw.connection.DownloadFileProgressEvent
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.connection.SyncCompleteEvent
import com.garsavo.opmw.connection.WebSocketEvent
import com.garsavo.opmw.connection.WebSocketLocalEvent
import com.garsavo.opmw.connection.WebSocketPongEvent
import com.garsavo.opmw.constants.DialogID
import com.garsavo.opmw.constants.ErrorCode
import com.garsavo.opmw.constants.Path
import com.garsavo.opmw.constants.Shortcut
import com.garsavo.opmw.constants.XAPI
import com.garsavo.opmw.containers.ActionBarEvent
import com.garsavo.opmw.containers.Assignment
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.ResultsInterface
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.containers.ValueHolder
import com.garsavo.opmw.databinding.ShortcutScreenBinding
import com.garsavo.opmw.json.Parser
import com.garsavo.opmw.sync_engine.Downloader
import com.garsavo.opmw.sync_engine.Updater
import com.garsavo.opmw.util.Converter
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.FileUtils.needToDownloadAssignmentFile
import com.garsavo.opmw.util.InfoUtils
import com.garsavo.opmw.util.IntentUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.Logger.log
import com.garsavo.opmw.util.Messenger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SessionUtils
import com.garsavo.opmw.util.SyncUtils
import com.garsavo.opmw.util.SyncUtils.syncAssignmentFiles
import com.garsavo.opmw.util.TimeUtils
import com.garsavo.opmw.util.TimeUtils.getReadableTimeString
import com.garsavo.opmw.util.ValidationUtils
import com.garsavo.opmw.util.onDestroyNullable
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.http.body.StringBody
import java.io.BufferedInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.ArrayList
import java.util.HashMap
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import opux.data.Course
import opux.data.Nugget
import opux.data.TestSet
import opux.sockets.messages.Authenticated
import opux.sockets.messages.ConnectionStatus
import opux.sockets.messages.CourseData
import opux.sockets.messages.HierarchyData
import opux.sockets.messages.LastUpdate
import opux.sockets.messages.NuggetData
import opux.sockets.messages.Payload
import opux.sockets.messages.SkillProfileData
import opux.sockets.messages.SocketMessage
import opux.sockets.messages.TestsetData
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.http4k.core.HttpHandler
import org.http4k.core.Method
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.core.then
import org.http4k.core.with
import org.http4k.filter.ResponseFilters
import org.http4k.lens.Header
import org.http4k.lens.string
import org.http4k.routing.bind
import org.http4k.routing.path
import org.http4k.routing.routes
import org.http4k.server.Http4kServer
import org.http4k.server.asServer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONException
import org.json.JSONObject

/**
 * ShortcutFragment shows the html shortcut screens of the user's UI in a web view.
 */
class ShortcutFragment : OnPointFragment(), ApplicationEventListener, AssignmentDownloadProgressListener, UserEventListener, FileTransferProgressListener, KeyDownListener {

    private var binding: ShortcutScreenBinding by onDestroyNullable()
    private var mDualPane: Boolean = false
    // last sync time the page was notified of through opui.syncComplete()
    private var notifiedPageOfSync = ""
    /**
     * Copy of the user_pref_shortcut preference, refreshed in each onResume. The value no_menu
     * makes onCreateOptionsMenu skip inflating the menu, and makes onResume hide the action bar
     * while a UI page is showing.
     */
    private var shortcutType = ""
    /**
     * Origin of the local http4k server, assigned in onCreateView. LoadShortcutTask builds page
     * URLs by putting it in front of absolute file paths. backToUI, onResume and LoadShortcutTask
     * compare URLs against it to tell the shortcut's own pages from other pages.
     */
    internal var filePathPrefix = ""

    /**
     * Local HTTP server built in onActivityCreated. A previous instance is stopped before a new
     * one starts, because both use the same fixed port. onDestroy stops it only when it was ever
     * assigned.
     */
    private lateinit var server4k: Http4kServer
    /**
     * Loopback WebSocket server that streams data to the page. sendToAll, onPong and
     * onWebSocketMessage read its connections, so they throw if they run before onActivityCreated
     * assigns it.
     */
    private lateinit var socketServer: WebSocketServer
    /**
     * Frame count shown in the debug status line. Each WebSocketEvent sets it from the event's
     * frames entry, and onCreateView resets it to 0.
     */
    private var socketMessages = 0
    /**
     * Status line for the socket servers. onCreateView hides it unless DBG is on, and it is only
     * written inside DBG branches.
     */
    private lateinit var websocketStatus: TextSwitcher
    /**
     * Object exposed to page scripts. It is created in onActivityCreated and registered with the
     * WebView there.
     */
    private lateinit var jsi: JavaScriptInterface
    /**
     * Assigned only at the end of onCreateOptionsMenu. With no_menu that method returns before the
     * assignment, so enableDisableSyncButton finds this unset and returns.
     */
    private lateinit var mMenu: Menu
    lateinit var browser: WebView
        private set
    /**
     * Version the page declares through an environment link handled in getData (the third path
     * segment). It starts at 1. Once it is above 1, getData treats the page as isLegacyUi and
     * answers some requests through a JavaScript callback instead of waiting.
     */
    internal var uiVersion = 1
    /**
     * True until the page reports, through a LastUpdate socket message, a time at least as new as
     * the device's stored socket update time. While it is true, onWebSocketMessage leaves the sync
     * engine's buffer alone, so no partial updates reach a page that is still receiving a full
     * replay.
     */
    private var uiIsBehind = true
    /**
     * Set false in onCreateView and true in onResume.
     */
    private var started = false
    /**
     * Last update time the page reported over the socket. Buffered messages stamped at or before
     * it are polled and dropped instead of being sent.
     */
    private var uiLastUpdate: Long = 0
    /**
     * Slide-in animation for the status switcher, loaded in onCreateView.
     */
    internal lateinit var `in`: Animation
    internal lateinit var out: Animation
    /**
     * Splash animation. Its listener hides the splash layout when the animation ends. It is
     * assigned only on the first creation of the fragment.
     */
    lateinit var animation: Animation
        private set
    /**
     * Application state, set in onActivityCreated. Almost every method reads it, and the lateinit
     * check in onDestroy guards the file disposal.
     */
    lateinit var rec: ApplicationState
        private set
    /**
     * Set to this in onActivityCreated and again in onResume.
     */
    var self: Fragment? = null
        private set
    /**
     * Maps each link passed to getData to the time it was last requested. A repeat within 10000 ms
     * is answered from lastReqeustData instead of running the command again. No entry is ever
     * removed.
     */
    private val activeReqeusts = HashMap<String, Long>()
    /**
     * Callback of the pending file-chooser request from onShowFileChooser. onActivityResult
     * answers it with the picked files and then clears it.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Callback stored by the single-file openFileChooser path.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Request code used by both file-chooser paths and tested in onActivityResult.
     */
    private val FILECHOOSER_RESULTCODE = 0
    /**
     * OkHttp client used by the opux forwarder and both proxy routes. With DBG on, a Stetho
     * network interceptor is added so the traffic shows up in the debugging tools.
     */
    private val client: OkHttpClient = if (DBG) OkHttpClient().newBuilder().addNetworkInterceptor(StethoInterceptor()).build() else OkHttpClient()
    /**
     * Suffix appended to the index page URL in LoadShortcutTask, for example a query or fragment.
     * It is empty by default.
     */
    internal var restorePath: String? = ""
    /**
     * Per-link cache of data for getData and returnDataToPage. This class only reads it; it is
     * internal, and the fragment is handed to DataResponseListener.
     */
    internal val lastReqeustData = HashMap<String, String>()

    /**
     * Starts LoadShortcutTask for the current shortcutId when no preparation is running. If one is
     * running, it schedules a check through a Handler about 15550 ms later. That check calls this
     * method again, with the count lowered by one, only while the shortcut file is still missing.
     * When it finds the file, the retry ends without starting a load. With no shortcut at all,
     * showError runs instead. The count is only passed down and is not compared anywhere here.
     */
    private fun checkForShortcutExistence(minutes: Int) {

        if (DBG) { Logger.log(LOG_TAG, "checkForShortcutExistence() called"); }

        if (shortcut != null) {
            if (!decryptionRunning) {
                if (DBG) { Logger.log(LOG_TAG, "Decrypt and load the UI"); }
                LoadShortcutTask().execute(shortcutId)
            } else {
                if (DBG) {Logger.log(LOG_TAG, "Decryption is already running. We'll wait and check again in about 15 seconds")}

                // Retry this method a little while later
                Handler().postDelayed(
                    {
                        try {
                            // Only existence is checked here, with the companion templateId. A
                            // file that appears while the check waits ends the retries.
                            val doesShortcutFileExist = FileUtils.doesShortcutFileExist(rec, templateId)
                            if (DBG) { Logger.log(LOG_TAG, "doesShortcutFileExist returned with exists=" + doesShortcutFileExist) }
                            if (!doesShortcutFileExist) {
                                checkForShortcutExistence(minutes - 1);
                            }
                        } catch (e: Exception) {
                            if (DBG) { Logger.log(LOG_TAG, e); }
                        }
                    },
                    15550
                 )
            }
        } else
            showError();
    }

    /**
     * Sends the user back to the classic home screen unless the saved shortcut type is no_menu or
     * plus_menu and the saved shortcut id is positive. For example, plus_menu with id 0 leaves the
     * screen, while no_menu with id 7 stays. The check is skipped while a preparation runs or
     * while a shortcut file is the file pool's current download, so the preferences are not judged
     * mid-update.
     */
    private fun checkShortcutSettingAndActIfNeeded() {

        if (decryptionRunning) {
            if (DBG)
                Logger.log(LOG_TAG, "checkShortcutSettingAndActIfNeeded() while decryption is already running. Aborted check.")
            return
        }

        // Each link of the chain is null-checked, so a missing pool, download or file simply falls
        // through to the preference check.
        if ((rec.filePool != null)
           && (rec.filePool.getCurrentDownload() != null)
           && (rec.filePool.getCurrentDownload().getDownloadFile() != null)
           && (rec.filePool.getCurrentDownload().getDownloadFile().getType() == "shortcut")
        ) {
            if (DBG) { Logger.log(LOG_TAG, "checkShortcutSettingAndActIfNeeded(): the shortcut is still being downloaded, so we wait")}
            return;
        }

        if (DBG) { Logger.log(LOG_TAG, "checkShortcutSettingAndActIfNeeded() called"); }
        val db = rec.db
        val type = db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "")
        val id = db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1)
        if (!(type == "no_menu" || type == "plus_menu") || id <= 0) {
            if (DBG) { Logger.log(LOG_TAG, "checkShortcutSettingAndActIfNeeded() says to go back to the classic home screen"); }
            // In the two-pane layout, the left pane and the divider are shown again and the
            // classic screen is built in place. In a ResultsInterface activity, MainScreen starts
            // with CLEAR_TOP and this activity finishes.
            if (rec.getActiveActivity() is FragmentLayout) {
                val leftPanel = rec.getActiveActivity().findViewById<View>(R.id.leftpane)!!;
                leftPanel.setVisibility(View.VISIBLE);
                val vline = getActivity()!!.findViewById<View>(R.id.vline)!!;
                vline.setVisibility(View.VISIBLE);
                (rec.getActiveActivity() as FragmentLayout).initializeClassicMainScreen(null, false);

            } else if (rec.getActiveActivity() is ResultsInterface) {
                val intent = Intent(getActivity(), MainScreen::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                startActivity(intent)

                if (DBG) { Logger.log(LOG_TAG, "Finishing the activity"); }
                activity?.finish()
            }


        } else {
            if (DBG) { Logger.log(LOG_TAG, "checkShortcutSettingAndActIfNeeded() says to stay on this Custom UI screen"); }
        }
    }

    /**
     * Disposes of the shortcut path built with false, the same path LoadShortcutTask hands to the
     * WebView. It uses the loaded shortcut's template id, or the companion templateId when no
     * shortcut is loaded. Failures are swallowed. onDestroy calls it whenever rec was set.
     */
    private fun deleteDecryptedShortcut() {
        try {
            val shortcutFilePath = FileUtils.getShortcutPath(rec, shortcut?.templateId ?: templateId, false)
            FileUtils.secureFileDisposal(shortcutFilePath, rec)
        } catch (ex: Exception) {
            if (DBG)
                Logger.log(LOG_TAG, ex)
        }

    }

    /**
     * Makes the sync menu item reflect SyncUtils.isSyncing(): disabled during a sync, enabled
     * otherwise. findItem may return null, and the safe call then skips the item.
     */
    private fun enableDisableSyncButton() {
        // Leave quietly when the menu has not been created yet
        try {
            // Reading the lateinit menu throws UninitializedPropertyAccessException until
            // onCreateOptionsMenu has stored it. That exception is the signal to return.
            mMenu
        } catch (ex: UninitializedPropertyAccessException) {
            return
        } catch (e: Exception) {
            if (DBG) { Logger.log(LOG_TAG, e); }
            return
        }
        val isSyncing = SyncUtils.isSyncing()
        if (isSyncing) {
            mMenu.findItem(R.id.syncnow)?.setEnabled(false);
        } else {
            mMenu.findItem(R.id.syncnow)?.setEnabled(true);
        }
    }

    /**
     * Fills the splash screen with localized phrases, the customer logo when one is stored, the
     * customer's background color and a complementary text color. The first failure, such as an
     * unparsable color or a missing view, is caught and skips every remaining step.
     */
    private fun i18n() {
        var background = "#202020"
        try {
            val loading = binding.splashLayout.loadingWait
            loading.setVisibility(View.VISIBLE)
            loading.setText(rec.phrases.getPhrase("loading_wait"))
            // The logo is only replaced when FileUtils returns a bitmap. Otherwise the layout's
            // own image stays.
            var customerLogo: Bitmap? = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec))
            if (customerLogo != null)
                binding.splashLayout.logo.setImageBitmap(customerLogo)

            val db = rec.db
            background = db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_background", "#202020")
            // Values shorter than six characters fall back to the default. For example, "#fff" (4
            // characters) becomes "#202020". Longer malformed strings still reach
            // Color.parseColor, which throws into the catch below.
            if (background.length < 6)
                background = "#202020"
            // Text color is derived from the background, so the splash text stays readable on any
            // customer color.
            val foreground = InfoUtils.getComplemntaryColor(background)
            if (DBG) { Logger.log(LOG_TAG, "Setting background color to: $background"); }
            // view!! throws when the fragment has no view yet. The catch below absorbs that
            // together with color errors.
            view!!.findViewById<View>(R.id.splash_layout)!!.setBackgroundColor(Color.parseColor(background))
            if (DBG) { Logger.log(LOG_TAG, "Setting foreground color to: $foreground"); }
            (view!!.findViewById<View>(R.id.powered) as TextView).setTextColor(Color.parseColor(foreground))
            (view!!.findViewById<View>(R.id.app_version) as TextView).setTextColor(Color.parseColor(foreground))
            (view!!.findViewById<View>(R.id.app_copyright) as TextView).setTextColor(Color.parseColor(foreground))
            (view!!.findViewById<View>(R.id.cellcast) as TextView).setTextColor(Color.parseColor(foreground))
            (view!!.findViewById<View>(R.id.loading_wait) as TextView).setTextColor(Color.parseColor(foreground))
            (view!!.findViewById<View>(R.id.progress_detail) as TextView).setTextColor(Color.parseColor(foreground))
            loading.setTextColor(Color.parseColor(foreground))
            (view!!.findViewById<View>(R.id.app_version) as TextView).setText(String.format(rec.phrases.getPhrase("app_version"), InfoUtils.getVersionNumber(rec)))
            (view!!.findViewById<View>(R.id.powered) as TextView).setText(rec.phrases.getPhrase("app_powered_by_onpoint"))

        } catch (ex: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, ex)
            }

        }

    }

    /**
     * Calls opui.syncComplete() in the page once for each distinct stored last-sync value, by
     * comparing the stored string with notifiedPageOfSync. An event whose bundle has the xapi_only
     * key neither notifies the page nor records the value, so a later full sync still notifies.
     * onResume calls this with no event; onSyncComplete passes its event.
     */
    private fun notifyPageOfLatestSync(event: SyncCompleteEvent? = null) {
        val lastSyncTime = rec.db.getLastSyncTime(PrefsUtils.getUserId(rec))
        if (DBG) {
            try {
                // Debug only: decodes the stored value and the last notified one, strips the
                // lastsync marker, and logs both as readable times. Any parse failure is printed
                // and ignored.
                val currentSync = rec.obfuscator.unobfuscate(lastSyncTime)
                    .replace("lastsync", "").toLong()
                val currentReadableTime = getReadableTimeString(currentSync, rec)
                val lastNotified = if (notifiedPageOfSync == "") {
                    "never"
                } else {
                    val previousSync = rec.obfuscator.unobfuscate(notifiedPageOfSync)
                        .replace("lastsync", "").toLong()
                    getReadableTimeString(previousSync, rec)
                }
                log("notifyPageOfLatestSync(): The currentSync time is $currentReadableTime and the last time we called opui.syncComplete() was $lastNotified")
            } catch (e: Exception) {
                if (DBG) {
                    e.printStackTrace()
                }
            }
        }

        // fails early if the web view hasn't been set up yet
        browser

        // Equal strings mean the page already heard about this sync, so nothing is sent.
        if (lastSyncTime != notifiedPageOfSync) {
            // We only call the javascript method opui.syncComplete() if we haven't called it yet
            // for this time.  However, if the sync was the xAPI only sync, then we don't call
            // the javascript event.
            val shouldNotifyPage:Boolean = if(event == null){
                // No event was supplied
                true
            }
            else{
                // An event was supplied. Calling the javascript function only makes sense if the
                // sync wasn't the xAPI only sync.
                event.bundle.containsKey("xapi_only") == false
            }
            if (shouldNotifyPage) {
                // The stored value is read again rather than reusing lastSyncTime; the two differ
                // only if a sync finished in between.
                notifiedPageOfSync = rec.db.getLastSyncTime(PrefsUtils.getUserId(rec))
                if (DBG) {
                    log("Notifying the page that the sync is complete by calling opui.syncComplete()")
                }
                // WebView calls must run on the UI thread, and the javascript: URL runs the call
                // inside the current page. Nothing is posted when the fragment has no activity.
                activity?.runOnUiThread {
                    try {
                        browser.loadUrl("javascript:opui.syncComplete()")
                    } catch (e: Exception) {
                        if (DBG) {
                            log(LOG_TAG, e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a red TextView saying the socket is not connected.
     */
    private fun createNotConnectedView(): View {
        val view = TextView(activity)
        view.setTextColor(Color.parseColor("#ff0000"))
        view.text = "WebSocket: not connected"
        return view
    }

    /**
     * Click handler that onResume gives the reload button. It rechecks the shortcut and loads it
     * when no preparation is running.
     */
    private fun onResumeRetryClick() {
        checkForShortcutExistence(0)
    }

    /**
     * Given the provided action, make the webview load that action.
     * @param action
     */
    private fun loadActionUrl(action: String) {
        browser.loadUrl(action)
    }

    /**
     * Same recheck as onResumeRetryClick, under a second name.
     */
    private fun promptUserToUpdateShortcutClick() {
        checkForShortcutExistence(0)
    }

    /**
     * Sends the text to every open connection of the local WebSocket server, iterating inside a
     * block synchronized on the connections collection. It throws if socketServer was never
     * assigned. Callers pass JSON socket messages or plain strings such as sync_complete.
     */
    private fun sendToAll(message: String?) {
        if (DBG) {
            log(LOG_TAG, "Sending message to connected clients: $message")
        }
        val clients = socketServer.connections
        synchronized(clients) {
            for (client in clients) {
                client.send(message)
            }
        }
    }

    /**
     * On a new thread, adds up the file sizes of the user's sync-playlist assignments whose files
     * still need downloading. When at least one needs it and the total is above zero, it shows a
     * yes/no dialog. Yes starts syncAssignmentFiles for just those assignments on another thread.
     * Example: three missing files of 1048576 each give {1} = 3 and {2} = 3.00.
     */
    private fun showDialogSyncPrompt() {
        Thread {
            var amountToDownload = 0.0
            var numMissingXapiResults = 0
            try {
                val dialogArgs = Bundle()
                val list = rec.db.getUserSyncPlaylistAssignments(PrefsUtils.getUserId(rec))


                val prunedList: ArrayList<Assignment> = ArrayList()

                for (assignment in list) {
                    // Assignments whose files are already present are left out of both the count
                    // and prunedList, so yes downloads only what is missing.
                    val downloadNeeded = needToDownloadAssignmentFile(assignment, rec)
                    if (downloadNeeded) {
                        amountToDownload += assignment.filesize.toDouble()
                        numMissingXapiResults++
                        prunedList.add(assignment)
                    }
                }

                // Both totals must be positive. Assignments recorded with size 0 raise the count
                // but not the total, so a list made only of them shows no prompt.
                if (numMissingXapiResults > 0 && amountToDownload > 0.0) {
                    dialogArgs.putString(
                        "title",
                        rec.phrases.getPhrase("general_sync")
                    )
                    // {1} becomes the count and {2} the total divided by 1024 twice with two
                    // decimals; for example, 5242880 becomes 5.00.
                    val promptSyncMsg =
                        rec.phrases.getPhrase("prompt_synch_download_3g")
                            .replace("{1}", "" + numMissingXapiResults)
                            .replace(
                                "{2}",
                                String.format("%.2f", amountToDownload / 1024 / 1024)
                            )
                    dialogArgs.putString("message", promptSyncMsg)
                    dialogArgs.putSerializable(
                        "yes",
                        rec.phrases.getPhrase("yes")
                    )
                    dialogArgs.putSerializable(
                        "no",
                        rec.phrases.getPhrase("no")
                    )

                    val customDialogFragment =
                        CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, dialogArgs)
                    // Index 0 is the yes answer. Any other answer does nothing.
                    customDialogFragment.subscribeToDialogEvents { which, _ ->
                        // "yes" downloads the missing assignment files
                        if (which == 0) {
                            Thread {
                                syncAssignmentFiles(rec, prunedList)
                            }.start()
                        }
                    }
                    // A dialog already shown under the tag dialog34 is removed first, so repeated
                    // syncs leave only one prompt. The new dialog then takes the same tag.
                    val prevFrag =
                        (rec.activeActivity as OnPointFragmentActivity)
                            .supportFragmentManager.findFragmentByTag("dialog" + 34)
                    if (prevFrag != null) {
                        // Remove the old references
                        (rec.activeActivity as OnPointFragmentActivity)
                            .supportFragmentManager
                            .beginTransaction()
                            .remove(prevFrag)
                            .commit()
                    }
                    (rec.activeActivity as OnPointFragmentActivity).let {
                        customDialogFragment.show(
                            it.supportFragmentManager,
                            "dialog" + 34
                        )
                    }
                }
            } catch (e: Exception) {
                if (DBG) {
                    log(LOG_TAG, e)
                }
            }
        }.start()
    }

    /**
     * Shows an error message for the situation where something went wrong while processing the
     * available shortcuts
     */
    private fun showError() {
        try {
            // The count feeds the message shown below. The list is read separately and only
            // logged.
            val shorcutCount = rec.db.getNumOfUserShortuts(PrefsUtils.getUserId(rec));
            if (DBG) {
                log(LOG_TAG, "Shortcut options are: ")
            }
            for (shortcut in rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).shortcuts) {
                if (DBG) {
                    log(
                        LOG_TAG, "\tTemplate id = " + shortcut.templateId + "; Shortcut id = "
                                + shortcut.shortcutId + "; name=" + shortcut.name
                    )
                }
            }
            // Puts the error text, including how many UIs the user has, into the splash's loading
            // line, then shows the host's action bar again.
            val tv = binding.splashLayout.loadingWait
            tv.visibility = View.VISIBLE
            val msg =
                "There was a problem reading the UI. You are assigned $shorcutCount UIs. Please report this error to your administrator."
            tv.text = msg

            (activity as OnPointFragmentActivity).supportActionBar?.show()

        } catch (e: Exception) {
            if (DBG) {
                log(LOG_TAG, e)
            }
        }
    }

    /**
     * Navigates the web view back through its history to the most recent page whose URL contains
     * the file path prefix.
     */
    @Subscribe
    fun backToUI(actionBarEvent: ActionBarEvent) {
        // Offsets are measured from the last history entry, not from currentIndex.
        val history = browser.copyBackForwardList()
        // Walks from the newest entry back to the oldest and stops at the first URL containing
        // filePathPrefix. The offset i - (size - 1) is never positive. With 5 entries and a match
        // at index 2 it is -2, two steps back. A match on the last entry gives 0, so nothing
        // moves.
        var i = history.size-1
        while (i > -1){

            val item = history.getItemAtIndex(i)
            val historyItemUrl = item.url
            if (DBG) {
                log(LOG_TAG, "Checking webview history " + i + " : " + historyItemUrl)
            }
            if (historyItemUrl.contains(filePathPrefix)) {
                if (DBG) {
                    log(
                        LOG_TAG, "Navigating to history item " + i + " : " + historyItemUrl
                                + " (by going back " + (i - (history.size - 1)) + " steps)"
                    )
                }
                val indexBeforeBackOrForward = browser.copyBackForwardList().currentIndex
                browser.goBackOrForward(i - (history.size - 1))
                // Reads currentIndex again to see whether goBackOrForward actually moved the
                // WebView.
                val indexAfterBackOrForward = browser.copyBackForwardList().currentIndex
                // If the index is unchanged, we manually make calls to go back one step at a time
                if(indexBeforeBackOrForward == indexAfterBackOrForward){
                    if (DBG) {
                        log(LOG_TAG, "Index was unchanged, so we're making " + kotlin.math.abs((i - (history.size - 1))) + " separate goBack() calls")
                    }
                    // Fallback when the index did not change: the same distance is walked as
                    // single goBack() calls. An offset of -2 gives two calls.
                    for(goBackCount in 0 until kotlin.math.abs((i - (history.size - 1)))){
                        if (DBG) {
                            log(LOG_TAG, "Index was unchanged, so we're making individual goBack() calls #"+goBackCount)
                        }
                        browser.goBack()
                    }
                }
                // Only the newest matching entry is used.
                break
            }
            i--
        }
    }


    /**
     * Removes the dialog tagged dialog43, the tag showSyncingDialog uses, from the parent fragment
     * manager. Nothing happens when no such dialog exists. Errors, such as a fragment that is not
     * attached, are swallowed.
     */
    fun dismissSyncingDialog(){
        if (DBG) {
            log(LOG_TAG, "dismissSyncingDialog() called")
        }
        try {
            val prevFrag = parentFragmentManager.findFragmentByTag("dialog" + 43)
            if (prevFrag != null) {
                parentFragmentManager.beginTransaction().remove(prevFrag).commit()
            }
        } catch (e: Exception) {
            if (DBG) {
                log(LOG_TAG, e)
            }
        }
    }

    /**
     * Does almost all setup once the host activity exists. It hides the classic left pane,
     * resolves the shortcut from the arguments, shows the splash and starts a download when the
     * shortcut file is missing, sets the token cookie, configures the WebView, builds and starts
     * the local HTTP and WebSocket servers, installs the chrome and page clients, and runs
     * LoadShortcutTask. Without a shortcut id in the arguments it shows an error toast and pops
     * the back stack instead.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        self = this
        if (DBG) Logger.log(LOG_TAG, "onActivityCreated is called")
        // check current layout mode
        val file_list = activity?.findViewById<View>(R.id.leftpane)
        // When the host has a left pane, its fragment and the divider are hidden so the shortcut
        // screen fills the window.
        if (file_list != null) {
            val fm = parentFragmentManager
            if (fm!!.findFragmentById(R.id.leftpane) != null) {
                fm.beginTransaction().hide(fm.findFragmentById(R.id.leftpane)!!).commit()
            }
            file_list.visibility = View.GONE
            val line = activity?.findViewById<View>(R.id.vline)
            line?.visibility = View.GONE
        }
        mDualPane = file_list != null && file_list.visibility == View.VISIBLE

        // rec must be set before anything else reads it. onResume, onPause and the lateinit check
        // in onDestroy depend on this step.
        rec = activity?.application as ApplicationState
        rec.setActiveFragment(this)

        // Language at creation, kept in the companion object. onLanguageUpdate compares later
        // preferences with it. The default "defen" is used when no database is open.
        initialLang = if (rec.db != null) {
            rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", "defen")
        } else {
            "defen"
        }

        val args = arguments
        if (args != null && args.containsKey("com.garsavo.opmw.shortcutid")) {
            // A missing or non-int value gives -1, and getShortcutById is then asked for that id.
            shortcutId = args.getInt("com.garsavo.opmw.shortcutid", -1)
            try {
                if (DBG) Logger.log(LOG_TAG, "Loading shortcut id = $shortcutId")
                shortcut = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).getShortcutById(shortcutId)
                // When the shortcut is found, its template id and hash go to the companion fields
                // and its id becomes the user's saved shortcut preference. When it is not found,
                // the hash comes from the saved preference and the error text is shown, but setup
                // still continues.
                if(shortcut != null ) {
                    templateId = shortcut!!.templateId
                    rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", shortcut!!.shortcutId)
                    shortcutHash = shortcut!!.fileHash
                }else{
                    shortcutHash =
                        rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_hash", "")
                    showError()
                }

            } catch (ex: Exception) {
                if (DBG) Logger.log(LOG_TAG, ex)
            }
            try {
                val splashLayout = requireView().findViewById<View>(R.id.splash_layout) as LinearLayout
                // The splash appears only on the first creation. A saved state, as after rotation,
                // or an initialLoadComplete flag already in the arguments skips it. The flag goes
                // into the arguments bundle, which the fragment keeps when it is recreated.
                if (savedInstanceState == null &&
                    (!requireArguments().containsKey("initialLoadComplete") ||
                    !requireArguments().getBoolean("initialLoadComplete"))) {
                    // Flag that the initial load has been done
                    arguments?.putBoolean("initialLoadComplete", true)
                    splashLayout.visibility = View.VISIBLE
                    animation = AnimationUtils.loadAnimation(activity, R.anim.splash)
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}

                        override fun onAnimationEnd(animation: Animation) {
                            splashLayout.visibility = View.GONE
                        }

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                    // The animation is loaded and reset here. Its listener hides the splash layout
                    // when the animation ends.
                    animation.reset()
                    //If we don't have a file display Loading message
                    if (!FileUtils.doesShortcutFileExist(rec, templateId)) {
                        // With no shortcut file on disk and no connection, the selectui link hands
                        // control to IntentUtils, and this method returns before the WebView or
                        // either server is set up.
                        if (!Connector.hasInternetConnection(activity)) {
                            //If no network exit to the choice of shortcuts
                            val cellCastUrl = "cellcast://action/selectui"
                            IntentUtils.handleCellCastProtocolLinks(Uri.parse(cellCastUrl), rec, activity)
                            return
                        } else {
                            // Download shortcut from the server
                            if (shortcut != null) {
                                // The download completes asynchronously. onFileDownloadHandler
                                // then loads the shortcut by template id and rechecks it.
                                Downloader.downloadShortcut(shortcut!!, rec)
                            } else {
                                showError()
                            }
                        }
                    }
                } else {
                    if (DBG) Logger.log(LOG_TAG, "Shortcut already exists: rotation, so setting splash layout visibility to GONE.")
                    splashLayout.visibility = View.GONE
                }
            } catch (ex: java.lang.Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                if (DBG) Logger.log(LOG_TAG, ex)
            }
            // The session token is set as a cookie for the server's https origin, so requests the
            // WebView makes to that origin carry it. onStateUpdate sets it again later.
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Session token cookie for the server
            val tokenCookie = "onpoint-token=${PrefsUtils.getToken(rec)}; Domain=${PrefsUtils.getServer(rec)}"
            cookieManager.setCookie("https://" + PrefsUtils.getServer(rec), tokenCookie)
            browser = requireView().findViewById<View>(R.id.coursebrowser) as WebView
            // The page itself comes from localhost, so requests it makes to the server are
            // third-party. This lets the WebView keep and send cookies in that context.
            cookieManager.setAcceptThirdPartyCookies(browser, true)
            browser.setOnTouchListener(null)
            val browserSettings = browser.settings
            browserSettings.javaScriptEnabled = true
            browserSettings.pluginState = WebSettings.PluginState.ON
            browserSettings.domStorageEnabled = true
            browserSettings.cacheMode = WebSettings.LOAD_DEFAULT
            // Offline, cached resources are used even when stale, and the network is only tried
            // when nothing is cached.
            if (!Connector.hasInternetConnection(context)) {
                browserSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            browserSettings.javaScriptCanOpenWindowsAutomatically = true
            // allowing images to show.
            browserSettings.loadsImagesAutomatically = true
            // allow file access
            browserSettings.allowFileAccess = true
            browserSettings.loadWithOverviewMode = true
            // use wide view port to utilize full device screen width and height for
            // css view port width and height
            browserSettings.useWideViewPort = true
            // scroll bars overlay the content at the view's edge
            browser.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            // Lets page media play without a user gesture.
            browserSettings.mediaPlaybackRequiresUserGesture = false
            // The interface is registered under a fixed global name that page scripts call. Its
            // methods then run on a WebView background thread.
            jsi = JavaScriptInterface(activity as FragmentActivity)
            // add the interface to external resource from javascript
            browser.addJavascriptInterface(jsi, "CellCast")
            // The app's own agent string is appended, so server requests from the page identify
            // the app as well as the WebView.
            browserSettings.userAgentString =
                browserSettings.userAgentString.toString() + " " + rec.connector.getUserAgent()
            // GETs to any sub-path of /storage go to StorageHandler. The {name:.*} pattern lets
            // the captured name span slashes.
            val getRoute = routes("/{name:.*}" bind Method.GET to StorageHandler)
            // Answers xAPI GETs in three steps. The first stored local update for the stateId
            // query wins. Failing that, an online device forwards the request to the customer's
            // xAPI endpoint and returns its status and body. An offline device gets an empty 200,
            // so the page keeps working without stored state. Any exception yields an empty 404.
            val xAPIGETHandler = { req: Request ->
                var xAPIRes: Response
                val url = req.query("name")
                val query = req.uri.query
                // search for the latest xapi update to the state_id of the cmi.state
                try {
                    // A request without stateId passes null as the state id.
                    val list = rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), req.query("stateId"))
                    if (list.size > 0) {
                        if (DBG) Logger.log(LOG_TAG, "XAPI response: " + list[0].json)
                        xAPIRes = Response(Status.OK).body(list[0].json)
                    } else {
                        if (DBG) Logger.log(LOG_TAG, "XAPI local response: <empty string>")
                        //Then try a call to the server
                        if (Connector.hasInternetConnection(activity)) {
                            try {
                                val xapiEndpoint = rec.db.getEncryptedStringCustomerPreference(
                                    PrefsUtils.getCustId(rec),
                                    "cust_pref_xapi_endpoint",
                                    "",
                                    rec
                                )
                                val cellCastAPIXAPIURI = Converter.removeProtocol(xapiEndpoint!!)
                                // Example: the path /oplrs/rst/activities/state with the query
                                // stateId=s1 and an endpoint base B gives
                                // B/activities/state?stateId=s1. Only the first occurrence of the
                                // prefix is removed.
                                var verboseXAPIGETURLStringPreTrim =
                                    "$cellCastAPIXAPIURI/${Regex(
                                        "/oplrs/rst/"
                                    ).replaceFirst(req.uri.path, "")}${if (query.isNotEmpty()) "?$query" else ""}"
                                // Every doubled slash in the whole string becomes one, including
                                // those left by an empty path segment or a base ending in a slash.
                                val verboseXAPIGETURL =
                                    verboseXAPIGETURLStringPreTrim.replace("//", "/")
                                if (DBG) Logger.log(LOG_TAG, "XAPI GET URL: $verboseXAPIGETURL")
                                // The holder starts at 200 and is handed to downloadString. Its
                                // value after the call becomes the status of the reply to the
                                // page.
                                val statusCode = ValueHolder(200)
                                var xAPIHelp =
                                    rec.connector.downloadString(verboseXAPIGETURL, statusCode, 0, true)
                                if (DBG) Logger.log(LOG_TAG, "XAPI GET Response: $xAPIHelp")
                                xAPIRes =
                                    Response(org.http4k.core.Status(statusCode.value, "")).body(xAPIHelp)
                            } catch (ex: Exception) {
                                if (DBG) Logger.log(LOG_TAG, ex)
                                xAPIRes = Response(Status.NOT_FOUND).body("")
                            }
                        } else {
                            //This is offline so do a GET that returns a 200 even though there isn't any state data
                            xAPIRes = Response(Status.OK).body("")
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    if (DBG) Logger.log(LOG_TAG, ex)
                    xAPIRes = Response(Status.NOT_FOUND).body("")
                }
                xAPIRes
            }
            val apiGETHandler = routes("/{name:.*}" bind Method.GET to xAPIGETHandler)
            // Answers xAPI POSTs. A POST is forwarded only when the device is online and nothing
            // is stored locally for its stateId. Otherwise it is saved through saveXApi and
            // answered with an empty 200. Without a stateId the list stays empty, so connectivity
            // alone decides. Forwarding errors give an empty 404.
            val xAPIPOSTHandler = { req: Request ->
                var xAPIRes: Response
                val query = req.uri.query
                // update to the state of the cmi.state
                var xapiAssertionObj: JSONObject? = null
                var list: ArrayList<XAPI?> = ArrayList()
                if (req.query("stateId") != null) {
                    // Stored updates for this stateId decide below whether the POST is forwarded
                    // or stored.
                    list = rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), req.query("stateId"))
                }
                // A POST is always forwarded or stored; one for a stateId still stored (not yet synced) replaces that
                // stored one, and the next sync sends it, so the older state is not sent after it.
                run {
                    if (DBG) Logger.log(LOG_TAG, "XAPI local response: <empty string>")
                    //Online with nothing stored for the stateId: forward the POST to the server synchronously
                    if (list.isEmpty() && Connector.hasInternetConnection(activity)) {
                        try {
                            val xapiEndpoint = rec.db.getEncryptedStringCustomerPreference(
                                PrefsUtils.getCustId(rec),
                                "cust_pref_xapi_endpoint",
                                "",
                                rec
                            )
                            val cellCastAPIXAPIURI = Converter.removeProtocol(xapiEndpoint!!)
                            val verboseXAPIPOSTURLStringPreTrim =
                                "$cellCastAPIXAPIURI/${Regex(
                                    "/oplrs/rst/"
                                ).replaceFirst(req.uri.path, "")}${if (query.isNotEmpty()) "?$query" else ""}"
                            val verboseXAPIPOSTURL = verboseXAPIPOSTURLStringPreTrim.replace("//", "/")
                            if (DBG) Logger.log(LOG_TAG, "XAPI POST URL: $verboseXAPIPOSTURL")
                            val statusCode = ValueHolder(200)
                            var xAPIHelp =
                                rec.connector.downloadString(
                                    verboseXAPIPOSTURL,
                                    statusCode,
                                    0,
                                    req.bodyString(),
                                    true,
                                    true
                                )
                            // The remote status code, including error codes, is passed back to the
                            // page unchanged.
                            if (DBG) Logger.log(LOG_TAG, "XAPI POST Response (code ${statusCode.value}): $xAPIHelp")
                            xAPIRes =
                                Response(org.http4k.core.Status(statusCode.value, "")).body(xAPIHelp)
                        } catch (ex: java.lang.Exception) {
                            if (DBG) Logger.log(LOG_TAG, ex)
                            xAPIRes = Response(Status.NOT_FOUND).body("")
                        }
                    } else {
                        //Offline, or a state is stored for the stateId: store the POST json locally (in the stored one's place).
                        xapiAssertionObj = if (req.bodyString().trimStart().startsWith("[")) JSONObject() else JSONObject(req.bodyString())
                        // A body starting with "[" (a JSON array) is read as an empty object, so
                        // the record's timestamp and id become empty strings through optString. A
                        // body that is not JSON throws from the handler. The version header
                        // defaults to "0".
                        rec.db.saveXApi(
                            XAPI(
                                -1,
                                PrefsUtils.getUserId(rec),
                                xapiAssertionObj.optString("timestamp"),
                                req.uri.path,
                                req.bodyString(),
                                req.uri.query,
                                req.header("Content-Type"),
                                "POST",
                                req.header("X-Experience-API-Version") ?: "0",
                                xapiAssertionObj.optString("id")
                            )
                        )
                        // The page is told its POST succeeded as soon as it is stored; the stored
                        // copy goes to the server in a later sync.
                        xAPIRes = Response(Status.OK).body("")
                    }
                }
                xAPIRes
            }
            // POSTs of any path reach the handler above when no earlier route matches.
            val apiPOSTHandler = routes("/{name:.*}" bind Method.POST to xAPIPOSTHandler)

            // Every xAPI PUT is stored locally and answered with 204 and no body; it is never
            // forwarded here. The JSON body must contain timestamp and id. getString throws when
            // either is missing, and nothing in this handler catches that.
            val xAPIPUTHandler = { req: Request ->
                if (DBG) Logger.log(LOG_TAG, "xAPIPUTHandler " + req.uri.path)
                val xapiAssertionObj = JSONObject(req.bodyString())
                val xapiURLEndpointPathPreReplace = req.uri.path
                //URL Template to be sent to the server for name:.*
                val xapiURLEndpointPathToSync: String = xapiURLEndpointPathPreReplace.replace("//","/")
                rec.db.saveXApi(
                    XAPI(
                        -1,
                        PrefsUtils.getUserId(rec),
                        xapiAssertionObj.getString("timestamp"),
                        xapiURLEndpointPathToSync,
                        req.bodyString(),
                        req.uri.query,
                        req.header("Content-Type"),
                        "PUT",
                        req.header("X-Experience-API-Version") ?: "0",
                        xapiAssertionObj.getString("id")
                    )
                )
                Response(Status.NO_CONTENT).body("")
            }
            // PUTs of any path go to the store-only handler above.
            val apiPUTHandler = routes("/{name:.*}" bind Method.PUT to xAPIPUTHandler)
            // Optional Content-Type header lens, used to copy the remote content type onto
            // forwarded replies.
            val opuxLens = Header.string().optional("Content-Type")
            // Routes POSTs by the first captured path segment. For opstorexapi, it wraps the body
            // with user and customer ids, the verb (second segment), platform, token and
            // timestamp, stores it, and requests an xAPI-only sync. For opux, it forwards to the
            // server's opux API when online, or buffers the request in the database otherwise.
            // Other segments get 404. Any Throwable becomes a 500, whose body shows the exception
            // message only in debug builds.
            val cellcastPOSTHandler = { req: Request ->
                // Handles /cellcast/opstorexapi/<verb> and /cellcast/opux/<path> POSTs
                val parsedPathSegments = req.path("name")?.split("/") ?: emptyList()
                if (DBG) Logger.log(LOG_TAG, "cellcastPOSTHandler $parsedPathSegments")
                var responseToServedClient: Response
                try{
                    // Example: the captured name opstorexapi/completed splits into opstorexapi and
                    // completed. A bare opstorexapi has no second segment, so get(1) throws and
                    // the page gets the 500 reply.
                    if(parsedPathSegments.size > 0 && parsedPathSegments.get(0) == "opstorexapi") {
                        val user = rec.db.getUserById(PrefsUtils.getUserId(rec))
                        val jsonToProxy = JSONObject()
                        jsonToProxy.put("userid", user.oplsID)
                        jsonToProxy.put("custid", user.custID)
                        // Wrapping the body as {"data": ...} and reading it with getJSONArray
                        // means a body that is not a JSON array throws. For example, [{"k":1}]
                        // becomes the extensions array [{"k":1}].
                        val jBody = JSONObject("{\"data\": ${req.bodyString()}}")
                        jsonToProxy.put("extensions", jBody.getJSONArray("data"))
                        jsonToProxy.put("verb", parsedPathSegments.get(1))
                        jsonToProxy.put("platform", "android")
                        jsonToProxy.put("token", PrefsUtils.getToken(rec))
                        jsonToProxy.put("timestamp", TimeUtils.getISOTimeString(System.currentTimeMillis()))
                        val toSend = jsonToProxy.toString()
                        Updater.writeOPStoreXApiUpdateToDB(toSend, rec)
                        //Trigger xapi sync of state changes,
                        val bundles = Bundle()
                        bundles.putBoolean("xapi_only", true) //This is a sync trigger to only sync xapi statements
                        // notifyPageOfLatestSync skips the page callback for a completion event
                        // carrying the xapi_only key.
                        SyncUtils.syncWhenUpdatesExist(rec, bundles)
                        responseToServedClient = Response(Status.OK).body("")
                    } else if(parsedPathSegments.size > 0 && parsedPathSegments.get(0) == "opux") {
                        //Proxy the request to the server's opux api.
                        val jsonToProxy = JSONObject()
                        jsonToProxy.put("url", req.uri.path.toString().substringAfter("/cellcast/opux/"))
                        jsonToProxy.put("body", req.bodyString())
                        //If we don't have a network connection then just write the bytes to the db and treat this as delivered.
                        if (Connector.hasInternetConnection(rec)){
                            // The token travels as an explicit Cookie header, because OkHttp does
                            // not share the WebView's cookie store.
                            val request = okhttp3.Request.Builder()
                                .header("Cookie", "onpoint-token=${PrefsUtils.getToken(rec)}; Domain=${PrefsUtils.getServer(rec)}")
                                .url("https://${PrefsUtils.getServer(rec)}/opux/api/${req.uri.path.toString().substringAfter("/cellcast/opux/")}")
                                .post(StringBody(req.bodyString()).get().toRequestBody("application/json".toMediaType()))
                                .build()
                            val response = client.newCall(request).execute()
                            if (DBG) Logger.log(LOG_TAG, "Received response from server ${response.code}")
                            // The remote status code is copied with the reason OK. The body
                            // streams through with OkHttp's reported length, or 0 when there is no
                            // body, and the Content-Type header is copied as well.
                            responseToServedClient = Response(Status(response.code, "OK"))
                                .body(BufferedInputStream(response.body?.byteStream()), response.body?.contentLength() ?: 0L)
                                .with(opuxLens of response.header("Content-Type"))
                        } else {
                            Updater.writeBufferedOPUXUpdateToDB(jsonToProxy.toString(), rec)
                            responseToServedClient = Response(Status.OK).body("")
                        }
                    }else{
                        responseToServedClient = Response(Status.NOT_FOUND).body("")
                    }
                }catch(ex: Throwable) {
                    if (DBG) Logger.log(LOG_TAG, ex)
                    //If we do get an exception then make sure this error gets sent back to the server UI
                    // so it will show up in the test engine feedback
                    if (DBG) {
                        responseToServedClient =
                            Response(Status.INTERNAL_SERVER_ERROR).body("Exception" + ex.message)
                    }else{
                        responseToServedClient =
                            Response(Status.INTERNAL_SERVER_ERROR).body("Exception processing $parsedPathSegments")
                    }
                }
                responseToServedClient
            }
            val cellcastAPIPOSTHandler = routes("/{name:.*}" bind Method.POST to cellcastPOSTHandler)

            val uxProxyHandler = { req: Request ->
                if (DBG) Logger.log(LOG_TAG, "uxProxyHandler handling GET request ${req.uri.path}")
                var responseToServedClient: Response
                try {
                    // proxy the GET request to the server:
                    // strip off the portion that is used to route to this method and rebuild the url to send to server.
                    val request = okhttp3.Request.Builder()
                        .header(
                            "Cookie",
                            "onpoint-token=${PrefsUtils.getToken(rec)}; Domain=${PrefsUtils.getServer(rec)}"
                        )
                        .url(
                            "https://${PrefsUtils.getServer(rec)}/${
                                req.uri.path.substringAfter("/onpointuxproxy/").replace("//", "/")
                            }${
                                if(req.uri.query.isNotBlank()) "?" else ""
                            }${req.uri.query}"
                        )
                        .build()
                    if (DBG) Logger.log(LOG_TAG, "Built request to the server $request")
                    // send the request
                    val response = client.newCall(request).execute()
                    if (DBG) Logger.log(LOG_TAG, "Received response from server ${response.code}")
                    // setup the response to send to client.
                    responseToServedClient = Response(Status(response.code, "OK"))
                        .body(
                            BufferedInputStream(response.body?.byteStream()),
                            response.body?.contentLength() ?: 0L
                        )
                        .with(opuxLens of response.header("Content-Type"))
                } catch (ex: Exception) {
                    if (DBG) Logger.log(LOG_TAG, ex)
                    responseToServedClient = Response(Status.NOT_FOUND).body("")
                }
                responseToServedClient
            }
            val uxProxyAPIGETHandler = routes("/{name:.*}" bind Method.GET to uxProxyHandler)
            // Forwards POSTs like the GET forwarder, but sends the raw body bytes and the page's
            // headers, except Host, Origin and Referer. The header() call then sets the token
            // cookie in place of any Cookie header the page sent. Failures give an empty 404.
            val uxProxyPOSTHandler = { req: Request ->
                if (DBG) Logger.log(LOG_TAG, "uxProxyHandler handling POST request ${req.uri.path}")
                var responseToServedClient: Response
                try {
                    // proxy the POST request to the server:
                    // strip off the portion that is used to route to this method and rebuild the url to send to server.
                    // headers that should not be relayed
                    val headersToRemove = listOf(
                        "Host",
                        "Origin",
                        "Referer"
                    )
                    // Header names are compared exactly as listed, so only these spellings are
                    // removed.
                    val filteredHeaders = req.headers.filterNot { headersToRemove.contains(it.first) }
                    // Headers become a flat name, value, name, value array for headersOf. A header
                    // without a value is sent as an empty string.
                    val headersArray = filteredHeaders.flatMap { listOf(it.first, it.second ?: "") }.toTypedArray()
                    val headers = headersOf(*headersArray)
                    // build request
                    val request = okhttp3.Request.Builder()
                        .post(req.body.payload.array().toRequestBody())
                        .headers(headers)
                        .header(
                            "Cookie",
                            "onpoint-token=${PrefsUtils.getToken(rec)}; Domain=${PrefsUtils.getServer(rec)}"
                        )
                        .url(
                            "https://${PrefsUtils.getServer(rec)}/${
                                req.uri.path.substringAfter("/onpointuxproxy/").replace("//", "/")
                            }${
                                if (req.uri.query.isNotBlank()) "?" else ""
                            }${req.uri.query}"
                        )
                    // With gziponly=true, the page's Accept-Encoding is removed. OkHttp then
                    // negotiates compression itself and returns the decompressed body. Without it,
                    // the page's own Accept-Encoding goes through and the body is relayed as the
                    // server sends it.
                    if(req.query("gziponly") != null && req.query("gziponly") == "true") {
                        if (DBG) Logger.log(LOG_TAG, "Removing Accept-Encoding header found in original request")
                        request.removeHeader("Accept-Encoding") //Prevents gzip being set for this call
                    }else{
                        if (DBG) Logger.log(LOG_TAG, "Allowing Accept-Encoding header to transfer from the original request")
                        if (DBG) Logger.log(LOG_TAG, "Accept-Encoding: ${headers.get("Accept-Encoding")}")
                    }
                    if(DBG) Logger.log(LOG_TAG, "All headersArray: ${headersArray.joinToString(", ")}")
                    // OkHttp header lookup ignores case, so any spelling of Content-Type counts.
                    // Only a request with none gets application/json.
                    if (headers.get("content-type") == null) {
                        request.addHeader("Content-Type", "application/json")
                    }
                    // build the proxy request to handle the post data
                    val builtRequest = request.build()
                    if (DBG) Logger.log(LOG_TAG, "Built request to the server $builtRequest")
                    // send the request
                    val response = client.newCall(builtRequest) .execute()
                    if (DBG) Logger.log(LOG_TAG, "Received response from server ${response.code}")
                    // setup the response to send to client.
                    responseToServedClient = Response(Status(response.code, "OK"))
                        .body(
                            BufferedInputStream(response.body?.byteStream()),
                            response.body?.contentLength() ?: 0L
                        )
                        .with(opuxLens of response.header("Content-Type"))
                } catch (ex: Exception) {
                    if (DBG) Logger.log(LOG_TAG, ex)
                    responseToServedClient = Response(Status.NOT_FOUND).body("")
                }
                responseToServedClient
            }
            val uxProxyAPIPOSTHandler = routes("/{name:.*}" bind Method.POST to uxProxyPOSTHandler)

            // The prefixed routes are listed before the catch-all "/" bindings and routes are
            // tried in order, so only paths outside /storage, the opstorexapi/opux prefix and the
            // proxy prefix reach the xAPI handlers.
            val app: HttpHandler = routes(
                "/storage" bind Method.GET to getRoute,
                "/cellcast" bind Method.POST to cellcastAPIPOSTHandler,
                "/onpointuxproxy" bind Method.GET to uxProxyAPIGETHandler,
                "/onpointuxproxy" bind Method.POST to uxProxyAPIPOSTHandler,
                "/" bind Method.GET to apiGETHandler,
                "/" bind Method.POST to apiPOSTHandler,
                "/" bind Method.PUT to apiPUTHandler
            )
            // Every reply passes through http4k's GZip response filter before it reaches the page.
            val gzipApp = ResponseFilters.GZip().then(app);
            // A server left over from an earlier onActivityCreated is stopped first, since the new
            // one binds the same fixed port.
            if (::server4k.isInitialized) {
                try {
                    server4k.stop()
                } catch (e: Throwable) {
                    if (DBG) Logger.log(LOG_TAG, e)
                }
            }
            try {
                // If start throws, the failure is only logged and server4k keeps its earlier,
                // already stopped value.
                server4k = gzipApp.asServer(LoopbackNetty(8081)).start()
            } catch (e: Throwable) {
                if (DBG) Logger.log(LOG_TAG, e)
            }
            // socketServer is always replaced by a new instance. The old one is stopped first, and
            // an unset property is skipped.
            try {
                socketServer.stop()
            } catch (e: UninitializedPropertyAccessException) {
                //not initialized yet, nothing to stop
            }
            // Bound to the loopback address, so only clients on the device can connect, the
            // WebView's page among them.
            socketServer = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 8082)) {
                // Every new connection first receives a Ready status and then an Authenticated
                // message with the stored customer and user ids and language id 1, both stamped 0.
                // The local event then refreshes the debug status through
                // onPong(WebSocketLocalEvent).
                override fun onOpen(conn: WebSocket?, handshake: ClientHandshake) {
                    if (DBG) Logger.log(LOG_TAG, "App-to-UI WebSocket onOpen(): ")

                    conn?.send(
                        rec.gsonCreate.toJson(
                            SocketMessage(ConnectionStatus(ConnectionStatus.StatusCode.Ready), 0L)
                        )
                    )
                    val authenticated = Authenticated()
                    authenticated.setAuthenticated(true)
                    authenticated.setCustId(PrefsUtils.getCustId(rec))
                    authenticated.setUserId(PrefsUtils.getUserId(rec))
                    authenticated.setLangId(1)
                    conn?.send(
                        rec.gsonCreate.toJson(
                            SocketMessage(authenticated, 0L)
                        )
                    )
                    EventBus.getDefault().post(
                        WebSocketLocalEvent(
                            "local onOpen", -1
                        )
                    )
                }
                // Only posts a local event, which refreshes the debug status line. No other state
                // changes when a client disconnects.
                override fun onClose(
                    conn: WebSocket?,
                    code: Int,
                    reason: String,
                    remote: Boolean
                ) {
                    if (DBG) Logger.log(LOG_TAG, "App-to-UI Websocket onClose(): $code; $reason")
                    EventBus.getDefault().post(
                        WebSocketLocalEvent(
                            "local onClose", -1
                        )
                    )
                }
                // Parses each message into a Payload. When a sync engine exists, every message
                // other than Initialize and LastUpdate is passed to it. A LastUpdate from the page
                // decides whether the page is behind. If it is older than the device's stored time
                // and sockets are in use, everything is replayed; otherwise uiIsBehind clears and
                // newer buffered messages are sent. Without a sync engine nothing here acts.
                @Throws(JSONException::class)
                override fun onMessage(
                    conn: WebSocket?,
                    message: String
                ) {
                    if (DBG) Logger.log(LOG_TAG, "UI-to-App WebSocket: onMessage(): $message")
                    val gson = rec.gson
                    val payload = gson.fromJson(message, Payload::class.java)
                    val msg = SocketMessage(payload, 0L)
                    // The per-type branches take no action.
                    when (msg.message_type) {
                        "AnswerQuestion" -> {
                        }
                        "StartTest" -> {
                            val jsonObj = JSONObject(message)
                            val testID = jsonObj.getInt("test_id")
                            val objectID = jsonObj.getInt("object_id")
                            val objectType = jsonObj.getInt("object_type")
                        }
                        "SubmitTest" -> {
                        }
                        "EndTest" -> {
                        }
                    }
                    // if we have a syncengine intercept the OPUX socket payloads
                    if (rec.syncEngine != null) {
                        if (msg.message_type != "Initialize" && payload !is LastUpdate && rec.syncEngine != null) {
                            //Sync engine is running so allow the sync engine to process messages from the ui
                            rec.syncEngine.sendSocketMessage(message)
                        } else {
                            if (DBG) Logger.log(LOG_TAG, "Intercepted ${msg.message_type} message from UI.")
                        }
                        // Example: the page reports 1000 while the device stored 1500, so the page
                        // is behind and gets a replay. A report of 1500 or later skips the replay.
                        if (payload is LastUpdate) {
                            uiLastUpdate = payload.lastUpdate
                            val deviceLastUpdate = rec.db.getEncryptedLongUserPreference(
                                PrefsUtils.getUserId(rec), "user_socket_last_update_time", 0L, rec)
                            if (payload.lastUpdate < deviceLastUpdate) {
                                if (rec.useSockets) {
                                    if (DBG) Logger.log(
                                        LOG_TAG,
                                        "Last update from the UI is old (${payload.lastUpdate}); replay from device cache ($deviceLastUpdate)"
                                    )
                                    uiIsBehind = true
                                    // Every assignment is converted and grouped by class simple
                                    // name. The lowercase keys course, testset and nugget each go
                                    // out as one data message with the true flag, stamped with the
                                    // device time. Any other class in the result is not sent.
                                    val actualData = Converter.AndroidAssignmentToSocketObject(
                                        rec.db.getUserAssignments(PrefsUtils.getUserId(rec)), rec)
                                    actualData.groupBy { it::class.simpleName }
                                        .forEach {
                                            when (it.key?.lowercase()) {
                                                "course" -> {
                                                    sendToAll(
                                                        rec.gson.toJson(SocketMessage(CourseData(it.value as MutableList<Course>, true),
                                                        deviceLastUpdate)))
                                                }
                                                "testset" -> {
                                                    sendToAll(
                                                        rec.gson.toJson(SocketMessage(TestsetData(it.value as MutableList<TestSet>, true),
                                                        deviceLastUpdate)))
                                                }
                                                "nugget" -> {
                                                    sendToAll(
                                                        rec.gson.toJson(SocketMessage(NuggetData(it.value as MutableList<Nugget>, true),
                                                        deviceLastUpdate)))
                                                }
                                            }
                                        }
                                    // Skill profiles are sent only when some exist. The hierarchy
                                    // is sent only when it converts to a non-empty list.
                                    val userSkillProfiles = rec.db.getUserSkillProfiles(PrefsUtils.getUserId(rec))
                                    if (userSkillProfiles.size > 0)
                                        sendToAll(
                                            rec.gson.toJson(SocketMessage(SkillProfileData(Converter.skillProfileToOpuxSkillProfile(userSkillProfiles!!, rec), true),
                                            deviceLastUpdate))
                                        )

                                    val hierarchy = Converter.nativeToOpuxHierarchy(rec.db.getHierarchy(PrefsUtils.getUserId(rec)))
                                    if (hierarchy != null && hierarchy.size > 0) {
                                        sendToAll(rec.gson.toJson(SocketMessage(HierarchyData(hierarchy, true), deviceLastUpdate)))
                                    }

                                    // Tests go out in an anonymous Payload whose data field holds
                                    // them. Gson serializes that field as the message body.
                                    var userTests = rec.db.getUserTests(PrefsUtils.getUserId(rec))
                                    if (userTests != null) sendToAll(
                                        rec.gson.toJson(
                                            SocketMessage(object : Payload {
                                                val data = userTests
                                            },
                                            deviceLastUpdate)
                                        )
                                    )
                                    var userTestResults = rec.db.getUserTestResults(PrefsUtils.getUserId(rec))
                                    if (userTests != null) sendToAll(
                                        rec.gson.toJson(
                                            SocketMessage(object : Payload {
                                                val data = userTestResults
                                            },
                                            deviceLastUpdate
                                            )
                                        )
                                    )
                                    // A final LastUpdate carrying the device time ends the replay.
                                    // The return leaves uiIsBehind true, so onWebSocketMessage
                                    // keeps holding buffer traffic until the page reports a
                                    // LastUpdate at least this new.
                                    val lastUpdate = LastUpdate()
                                    lastUpdate.lastUpdate = deviceLastUpdate
                                    sendToAll(rec.gsonCreate.toJson(SocketMessage(lastUpdate, deviceLastUpdate)))
                                    return
                                }
                            }
                            // Also reached when the page is older but rec.useSockets is false;
                            // then no replay happens and the page is treated as current.
                            if (DBG) Logger.log(LOG_TAG, "Last update from the UI is equal to or newer than device")
                            uiIsBehind = false
                            //send buffered messages newer than the UI's last update
                            if (rec.syncEngine != null) {
                                val socketBuffer = rec.syncEngine.socketBuffer
                                // Drains the engine's buffer until poll() returns null. Messages
                                // at or before the page's reported time are dropped, and newer
                                // ones are sent in buffer order. The return ends onMessage.
                                while (true) {
                                    val polledMessage = socketBuffer.poll() ?: return
                                    if (DBG) Logger.log(LOG_TAG, "Replaying buffered message: $polledMessage")
                                    if (polledMessage.lastUpdate > payload.lastUpdate) sendToAll(polledMessage.toString())
                                }
                            }
                        }
                    }
                }

                // Only logs and posts a local event for the debug status line. The server keeps
                // running.
                override fun onError(
                    conn: WebSocket?,
                    ex: Exception
                ) {
                    if (DBG) Logger.log(LOG_TAG, "App-to-UI WebSocket onError(): ${ex.localizedMessage}")
                    EventBus.getDefault().post(
                        WebSocketLocalEvent(
                            "local onError", -1
                        )
                    )
                }

                // Called once the server is listening. The event updates the debug status line.
                override fun onStart() {
                    if (DBG) Logger.log(LOG_TAG, "App-to-UI WebSocketServer started! Listening on ${socketServer.port}")
                    EventBus.getDefault().post(
                        WebSocketLocalEvent(
                            "local server started", -1
                        )
                    )
                }
            }
            // start() runs the server on its own thread, and onStart reports once it is listening.
            socketServer.start()
            // File URLs may not read other origins. Multiple windows must be on for onCreateWindow
            // below to be called.
            browser.settings.allowUniversalAccessFromFileURLs = false
            browser.settings.setSupportMultipleWindows(true)

            // Declared inside this method, so it reaches the fragment's fields and the rec set
            // above.
            class ShortcutWebviewWebChromeClient : WebChromeClient() {
                override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String)
                {
                    super.onConsoleMessage(message, lineNumber, sourceID);
                }
                // Opens page pop-ups in a new WebView added as a child of the requesting view,
                // with JavaScript and zoom enabled. It hands the new view back through the
                // WebViewTransport in resultMsg. Returning true tells the WebView the window
                // exists, and the plain WebViewClient keeps the pop-up's links inside it.
                override fun onCreateWindow(
                    webView: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // handle popup require multiwindow capability
                    if (DBG) Logger.log(
                        LOG_TAG,
                        "Opening a new window from the webview"
                    )
                    val newWebView = WebView(requireContext())
                    newWebView.settings.setJavaScriptEnabled(true)
                    newWebView.settings.setSupportZoom(true)
                    newWebView.settings.setBuiltInZoomControls(true)
                    newWebView.settings.setSupportMultipleWindows(true)
                    webView?.addView(newWebView)
                    val transport = resultMsg?.obj as WebView.WebViewTransport
                    transport.setWebView(newWebView)
                    resultMsg!!.sendToTarget()
                    newWebView.webViewClient = object : WebViewClient() {}
                    return true
                }

                // Grants media and device requests from localhost, from the server host, and from
                // any subdomain of it; all others are denied. With server example.com,
                // media.example.com is granted but badexample.com is denied, because the match
                // needs the leading dot.
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Handle the request to play media, if user is trying to play from localhost or
                    // CellCast URL then permit otherwise deny.
                    if (request.origin.host != "localhost") {
                        val host = request.origin.host
                        if (host == null || !(host == PrefsUtils.getServer(rec) || host.endsWith("." + PrefsUtils.getServer(rec)))) {
                            if (DBG) Logger.log(LOG_TAG, "Denied media request to host ${request.origin.host}")
                            request.deny()
                            return
                        }
                    }
                    if (DBG) Logger.log(LOG_TAG, "Granted media request to host ${request.origin.host}")
                    request.grant(request.resources)
                }

                // Single-file chooser path: keeps the callback and opens an image picker through
                // the activity with FILECHOOSER_RESULTCODE.
                override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                    mUploadMessage = uploadMsg
                    val i = Intent(Intent.ACTION_GET_CONTENT)
                    i.addCategory(Intent.CATEGORY_OPENABLE)
                    i.type = "image/*"
                    val activity = activity
                    activity?.startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE
                    )
                }

                override fun onJsPrompt(
                    view: WebView,
                    url: String,
                    message: String,
                    defaultValue: String,
                    result: JsPromptResult
                ): Boolean {
                    // Returning false lets the WebView show its default prompt dialog.
                    return false
                }

                // A still-pending callback is first answered with null, so the page is not left
                // waiting on it, and is then replaced by the new one. The chooser intent comes
                // from fileChooserParams and is started through the activity, so the result
                // returns via onActivityResult. If no app can open it, the callback is dropped, a
                // toast is shown and false is returned.
                override fun onShowFileChooser(mWebView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                               fileChooserParams: WebChromeClient.FileChooserParams?
                ): Boolean {
                    if (DBG) Logger.log(LOG_TAG, "Trying to open the file chooser")
                    return if (uploadMessage != null) {
                        uploadMessage!!.onReceiveValue(null)
                        uploadMessage = null
                        uploadMessage = filePathCallback
                        try {
                            val intent = fileChooserParams?.createIntent()
                            if (intent != null) {
                                getActivity()?.startActivityForResult(intent,
                                    FILECHOOSER_RESULTCODE
                                )
                            }
                        } catch (e: ActivityNotFoundException) {   //  Cannot open file chooser
                            uploadMessage = null
                            Toast.makeText(
                                activity,
                                "Cannot open file chooser",
                                Toast.LENGTH_LONG
                            ).show()
                            return false
                        }
                        true
                    } else {
                        uploadMessage = filePathCallback
                        try {
                            val intent = fileChooserParams?.createIntent()
                            if (intent != null) {
                                getActivity()?.startActivityForResult(
                                    intent, FILECHOOSER_RESULTCODE)
                            }
                        } catch (e: ActivityNotFoundException) {   //  Cannot open file chooser
                            uploadMessage = null
                            Toast.makeText(
                                activity,
                                "Cannot open file chooser",
                                Toast.LENGTH_LONG
                            ).show()
                            return false
                        }
                        true
                    }
                }
            }
            browser.webChromeClient = ShortcutWebviewWebChromeClient()
            // Don't start a new load while a download is still running
            if (!stillDownloading) {
                // Runs before webViewClient is set below. onPostExecute loads the page on the UI
                // thread only after this method has returned, so the client is in place by then.
                LoadShortcutTask().execute(shortcutId)
            }
            // Cookies are flushed to persistent storage after each page finishes, so the token
            // cookie survives a restart.
            browser.webViewClient = object : ShortcutWebViewClient(this, cookieManager) {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    cookieManager.flush()
                }
            }
            // The nonwifisync argument asks for the download prompt as soon as the screen is set
            // up.
            if (arguments != null && arguments?.containsKey("nonwifisync") == true && arguments
                    ?.getBoolean("nonwifisync") == true
            ) {
                showDialogSyncPrompt()
            }
        } else {
            // Reached when the arguments lack a shortcut id. The toast is shown and this fragment
            // is popped off the parent's back stack.
            if (DBG) Logger.log(LOG_TAG, "Language was not retrieved.")
            Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec)
            val fm = parentFragmentManager
            fm!!.popBackStack()
        }
    }

    /**
     * Handles two kinds of result. For the file-chooser request code,
     * FileChooserParams.parseResult converts the result for the pending callback, which is then
     * cleared; a cancelled pick gives null. Every result is also offered to the ZXing scan parser.
     * Scanned text containing the link scheme goes to IntentUtils, and any URL it reports back
     * through onUserEvent is loaded in the WebView.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (DBG) Logger.log(LOG_TAG, "onActivityResult() is called; requestCode=$requestCode; resultCode=$resultCode")

        if (requestCode == FILECHOOSER_RESULTCODE) {
            // Without a pending multi-file callback there is nothing to answer, and the method
            // returns before the scan check.
            if (null == uploadMessage) return
            val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
            uploadMessage?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    intent
                )
            )
            uploadMessage = null
        }

        val result : IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (result != null && result.contents != null) {
            // Other scanned text is ignored.
            if(result.contents.contains("cellcast://")) {
                try {
                    val uri: Uri = Uri.parse(result.contents)

                    IntentUtils.handleCellCastProtocolLinks(uri, rec, this.activity, object : UserEventListener {
                        override fun onUserEvent(action: String) {
                            try {
                                if(DBG) {
                                    Logger.log(LOG_TAG, "Loading url: ${action}")
                                }

                                browser.loadUrl(action)
                            } catch (e : Exception) {
                                if (DBG) Logger.log(LOG_TAG, e)
                            }
                        }

                        override fun onDataReady(data: String) {
                        }

                    })

                } catch (e: Exception) {
                    if (DBG) Logger.log(LOG_TAG, e)
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Synchronized override fun onAssignmentFileDownloadProgress(progress: Int, assignmentType: String, assignmentId: Int, state: Int) {}

    /**
     * With no_menu nothing is inflated and mMenu stays unset. Otherwise the item titles come from
     * phrases. The shortcut item shows for on_menu, and for plus_menu only when a positive
     * shortcut id is saved. For example, plus_menu with id 0 hides it. Any lookup failure is
     * caught, leaving mMenu unset.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        try {

            if (this.shortcutType.equals("no_menu")) {
                return
            }

            inflater.inflate(com.garsavo.opmw.R.menu.menu, menu)
            var item = menu.findItem(com.garsavo.opmw.R.id.preferences)
            item.title = rec.phrases.getPhrase("preferences")

            item = menu.findItem(com.garsavo.opmw.R.id.login)
            item.title = rec.phrases.getPhrase("login")

            item = menu.findItem(com.garsavo.opmw.R.id.syncnow)
            item.title = rec.phrases.getPhrase("sync")

            var showShortcut = false

            val setting = rec.db.getStringUserPreference(
                PrefsUtils.getUserId(rec),
                "user_pref_shortcut",
                ""
            )

            if (setting == "on_menu" || setting == "plus_menu") {
                showShortcut = true

                if (setting == "plus_menu") {
                    showShortcut =
                        (rec.db.getIntUserPreference(
                            PrefsUtils.getUserId(rec),
                            "user_pref_shortcut_id",
                            0
                        ) > 0)
                }
            }

            if (showShortcut) {
                if (DBG) Logger.log(LOG_TAG, "Adding shortcut menu item because: ${setting}")

                menu.findItem(com.garsavo.opmw.R.id.menu_classic)!!.isVisible = true
                item = menu.findItem(com.garsavo.opmw.R.id.menu_classic)
                item!!.title = rec.phrases.getPhrase("shortcut_menu")
            } else {
                if (DBG) Logger.log(LOG_TAG, "Hiding shortcut menu item because: ${setting}")

                menu.findItem(com.garsavo.opmw.R.id.menu_classic)!!.isVisible = false
            }

            // Stored last, so enableDisableSyncButton only sees a fully set-up menu.
            mMenu = menu

        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    /**
     * Inflates the binding and resets started and the socket frame count. It gives the status
     * switcher its TextView factory and slide animations, and fixes filePathPrefix to the local
     * server origin. It returns null if any step throws.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            if (DBG) Logger.log(LOG_TAG, "onCreateView is called")

            // dataBinding
            binding = ShortcutScreenBinding.inflate(inflater, container, false)
            val view = binding.root

            started = false
            websocketStatus = binding.websocketStatus

            if (!DBG) {
                websocketStatus.visibility = View.GONE
            }

            // A TextSwitcher needs a factory to create the two views it switches between.
            websocketStatus.setFactory { TextView(activity) }
            `in` = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left)
            out = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right)
            websocketStatus.inAnimation = `in`
            websocketStatus.outAnimation = out

            socketMessages = 0
            // Same origin the local http4k server answers on, so page URLs built from it reach
            // that server.
            filePathPrefix = "http://localhost:8081"

            return view
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
            return null
        }
    }

    /**
     * Tears down in this order: destroys the WebView, disposes of the prepared shortcut file when
     * rec was set, stops both local servers when they were created, and stops AsyncServer's
     * default instance. An exception skips the remaining steps, but super.onDestroy() still runs.
     */
    override fun onDestroy() {
        try {
            if (this::browser.isInitialized) {
                browser.destroy()
            }

            if (this::rec.isInitialized) {
                deleteDecryptedShortcut()
            }

            if (this::socketServer.isInitialized) socketServer.stop()
            if (this::server4k.isInitialized) server4k.stop()

            val server = AsyncServer.getDefault()
            server.stop()
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }

        super.onDestroy()
    }

    /**
     * Hook function to process file download events.
     * @param event:       notification from downloader.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileDownloadHandler(event: ApplicationDownloadEvent) {
        val action = event.action
        val downloadFile = event.downloadFile
        try {
            // Any event for a shortcut file other than action 3 marks a shortcut download as
            // running. That blocks the LoadShortcutTask starts in onActivityCreated and
            // onSyncComplete. Action 3 clears the flag below.
            if (action != 3) {
                if (downloadFile != null && downloadFile.type == "shortcut") {
                    stillDownloading = true
                }
            }

            if (action == 3 && downloadFile != null && downloadFile.type == "shortcut") {

                if (DBG) Logger.log(LOG_TAG, "onFileDownload() called with action = $action for ${downloadFile.type}")

                stillDownloading = false
                var oldShortcut = shortcut
                // The downloaded file's id is taken as the template id, and the shortcut is found
                // by it. shortcut!! throws when no shortcut has that template, and the outer catch
                // ends the handler.
                templateId = downloadFile.id
                val shortcuts = rec.db.getUserShortuts(PrefsUtils.getUserId(rec))
                shortcut = shortcuts.getShortcutByTemplateId(templateId)
                shortcutId = shortcut!!.shortcutId
                shortcutHash = shortcut!!.fileHash

                // Written into the arguments so later reads there, as in onSyncComplete, find the
                // new shortcut.
                arguments?.putInt("com.garsavo.opmw.shortcutid", shortcut!!.shortcutId)

                // Page storage is kept when the previous shortcut's downloadedFileHash equals the
                // new fileHash. Otherwise all WebStorage data is deleted and the splash is shown
                // again. With no previous shortcut, storage is always cleared.
                if(oldShortcut != null && oldShortcut!!.downloadedFileHash == shortcutHash) {
                    // Shortcut has not changed
                    if(DBG) Logger.log(LOG_TAG, "Shortcut hash hasn't changed -- not clearing cache")
                } else {
                    if(DBG) Logger.log(LOG_TAG, "Shortcut hash has changed -- clearing cache -- ${oldShortcut?.downloadedFileHash} != $shortcutHash")

                    try {
                        WebStorage.getInstance().deleteAllData()

                        requireView().findViewById<LinearLayout>(com.garsavo.opmw.R.id.splash_layout)!!.visibility = View.VISIBLE
                    } catch (e: Exception) {
                        if (DBG) {
                            Logger.log(LOG_TAG, e)
                        }
                    }
                }

                // The count 3 is passed to checkForShortcutExistence, which loads the shortcut now
                // or retries while preparation runs.
                checkForShortcutExistence(3)
            } else if (action == 3 && downloadFile?.type == "thumbnail") {
                // Tells the page a thumbnail is ready. For example, an itemType of imagecourse
                // with id 12 runs thumbnailReady('course', 12).
                browser.loadUrl("javascript:thumbnailReady('" + downloadFile.itemType.replace("image", "") + "', " + downloadFile.id + ");")
            }
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    /**
     * Hook function to handle progress events for file downloads.
     * @param event:       progress notification; shows the branding logo once the brand file has finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileDownloadProgressHandler(event: DownloadFileProgressEvent) {
        val progress = event.progress
        val action = event.state
        val downloadFile = event.downloadFile

        // Only a brand file at state 3 matters here; it refreshes the splash logo when an image
        // can be read.
        if (downloadFile.type == "brandfile") {
            if (action == 3) {
                val image = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec))
                if (image != null) {
                    binding.splashLayout.logo.setImageBitmap(image)
                }
            }
        }
    }

    /**
     * Hook function to process keyboard events.
     * @param keyCode:       Key code.
     * @param event:         Event
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A back press is consumed whenever the WebView has history, even if backToUI finds no
        // step to take. Other keys, and a back press with no history, return false so the host
        // handles them.
        try {
            if (DBG) Logger.log(LOG_TAG, "onKeyDown() is called")

            if (keyCode == KeyEvent.KEYCODE_BACK && browser.canGoBack()) {
                backToUI(ActionBarEvent())
                return true
            }
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }

        if (DBG) Logger.log(LOG_TAG, "Button press not handled by WebView in onKeyDown()")

        return false
    }

    @Synchronized
    override fun onLanguageUpdate() {
        // Fails outside the try block if the application state was never set
        rec
        try {
            // Refreshes the splash texts and colors for the new language before the page check.
            i18n()

            // The shortcut is rechecked only when the stored language differs from initialLang,
            // with "defen" as the default.
            if (initialLang != rec.db.getStringUserPreference(
                            PrefsUtils.getUserId(rec),
                            "user_pref_language_code",
                            "defen"
                    )) {
                // Rechecks and reloads the shortcut, so LoadShortcutTask can pick the index page
                // for the new language.
                checkForShortcutExistence(1)
            }
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    /**
     * Returns true for every item id whenever no exception occurs, including ids it does not
     * handle. It returns false only after a caught exception.
     */
    override fun onOptionsItemSelected(m: MenuItem): Boolean {
        try {

            if (DBG) Logger.log(LOG_TAG, "onOptionsItemSelected called for itemId=" + m.itemId)

            if (m.itemId == R.id.preferences) {
                val prefs = Intent(activity, Preferences::class.java)
                prefs.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                startActivity(prefs)
            } else if (m.itemId == R.id.syncnow) {
                // Starts a sync; the sync button's state follows through onStateUpdate and
                // onSyncComplete.
                SyncUtils.sync(rec, true)
            } else if (m.itemId == R.id.login) {
                startActivity(Intent(activity, LoginScreen::class.java).putExtra("com.garsavo.opmw.settings", true))
            } else if (m.itemId == R.id.menu_classic) {
                // Switches to the classic screen only while this fragment type holds the details
                // container. This mirrors the leave-the-screen path of
                // checkShortcutSettingAndActIfNeeded, except initializeClassicMainScreen gets true
                // here.
                if (parentFragmentManager.findFragmentById(R.id.details) is ShortcutFragment) {
                    if (rec.activeActivity is FragmentLayout) {
                        val v = rec.activeActivity.findViewById<View>(R.id.leftpane)!!
                        v.visibility = View.VISIBLE
                        val v1 = activity?.findViewById<View>(R.id.vline)!!
                        v1.visibility = View.VISIBLE
                        (rec.activeActivity as FragmentLayout).initializeClassicMainScreen(null, true)
                    } else if (rec.activeActivity is ResultsInterface) {
                        val intent = Intent(activity, MainScreen::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        startActivity(intent)
                        if (DBG) Logger.log(LOG_TAG, "Finishing the activity")
                        activity?.finish()
                    }
                } else {
                    rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "none") == "none"
                }
            }
            return true
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
            return false
        }
    }

    /**
     * Clears the active fragment and unregisters from EventBus, so the subscriber methods here
     * receive events only between onResume and onPause.
     */
    @Synchronized
    override fun onPause() {
        super.onPause()
        rec.setActiveFragment(null)
        EventBus.getDefault().unregister(this)
        if (DBG) Logger.log(LOG_TAG, "onPause is called")
    }

    /**
     * In debug mode, sets the WebSocket status text from the pongs of the remote socket
     * @param event PongEvent info from WebSocket implementation
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPong(event: WebSocketPongEvent) {
        // Debug only. It shows the local server's connection count next to the remote socket's
        // pong and frame counts.
        if (DBG)
            websocketStatus.setText("Local WebSocket server " + uiVersion + " ("
                    + socketServer.connections.size + " connected)\n"
                    + "Remote Socket (" + event.status + ") " + event.pong + " pong frames): " + socketMessages + " frames")
    }

    /**
     * Refreshes titles and the sync item's enabled state on each menu display. When the menu was
     * never inflated (no_menu), findItem gives null, the first access throws, and the catch also
     * skips super.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        try {
            menu.findItem(R.id.preferences).title = rec.phrases.getPhrase("preferences")
            menu.findItem(R.id.login).title = rec.phrases.getPhrase("login")
            menu.findItem(R.id.syncnow).title = rec.phrases.getPhrase("sync")
            if (SyncUtils.isSyncing())
                menu.findItem(R.id.syncnow).isEnabled = false
            else
                menu.findItem(R.id.syncnow).isEnabled = true
            super.onPrepareOptionsMenu(menu)
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    /**
     * Registers for events, applies the shortcut and language settings
     * and passes on a pending activity result
     */
    @Synchronized
    override fun onResume() {
        // Registers with EventBus only when not already registered, since onResume can run again
        // without a matching registration state.
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        self = this

        if (DBG) Logger.log(LOG_TAG, "onResume is called")
        rec.setActiveFragment(this)
        i18n()
        started = true
        try {
            shortcutType = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "")
            // Every setting other than no_menu enables the options menu. With no_menu, the action
            // bar is hidden only while the page URL starts with filePathPrefix or the link scheme.
            if(shortcutType!= "no_menu"){
                this.setHasOptionsMenu(true)
            }else if(browser.url?.startsWith(filePathPrefix) == true || browser.url?.startsWith("cellcast")==true){
                val actionBar = (activity as OnPointFragmentActivity).supportActionBar
                actionBar?.hide()
            }
            checkShortcutSettingAndActIfNeeded()

            val preferredLanguage = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec),
                "user_pref_language_code", "defen")
            // LoadShortcutTask sets languageWhenLoaded when it loads a page. A different preferred
            // language now triggers a reload. It starts null, so a resume before any load also
            // triggers the check.
            if (languageWhenLoaded != preferredLanguage) {
                if (DBG) Logger.log(LOG_TAG, "languageWhenLoaded=$languageWhenLoaded; preferredLanguage=$preferredLanguage")
                checkForShortcutExistence(1)
            }
            if (isVisible) {
                // The page hears about a newer sync only while the fragment is visible.
                notifyPageOfLatestSync()
                val args = arguments
                // Replays a result the host activity parked: the stored requestCode, together with
                // the activity's resultCode and resultIntent, goes to onActivityResult. Both codes
                // are then set to 0.
                if (args != null && args.containsKey("requestCode")) {
                    val fCode = args.getInt("requestCode")
                    onActivityResult(fCode, (activity as ResultsInterface).resultCode, (activity as ResultsInterface).resultIntent)
                    args.putInt("requestCode", 0)
                    (activity as ResultsInterface).resultCode = 0
                }
            }
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
        // A syncing dialog left over from a sync that ended while paused is removed here.
        if (!SyncUtils.isSyncing())
            this.dismissSyncingDialog()
        // requireView() is outside the try, so a missing view throws from onResume. The button's
        // click handler is reset on every resume, replacing one set by promptUserToUpdateShortcut.
        var mView = requireView()
        val shortcutBtn = mView.findViewById<Button>(R.id.reload_shortcut_btn)!!
        shortcutBtn.setOnClickListener { onResumeRetryClick() }
    }

    /**
     * Refreshes the sync button on state 0 and sets the token cookie for the server
     * unless the page URL already carries the token
     * @param state current state value
     * @param data data carried by the notification
     */
    @Synchronized
    override fun onStateUpdate(state: Int, data: Bundle?) {
        try {
            // State 0 refreshes the sync button. Other states only reach the cookie step.
            if (state == 0) {
                enableDisableSyncButton()
            }

            // Sets the token cookie again only when a page is loaded and its URL lacks "?token".
            // An unset browser throws into the catch.
            if(browser.getUrl()!=null && !browser.getUrl()!!.contains("?token")){
                val cookieManager: CookieManager = CookieManager.getInstance()
                val cookieVal = "onpoint-token=" + PrefsUtils.getToken(rec) + "; Domain=" + PrefsUtils.getServer(rec)
                cookieManager.setCookie("https://" + PrefsUtils.getServer(rec) ,cookieVal)
            }

        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Runs after each sync. It refreshes the sync button and dismisses the syncing dialog, checks
     * that the current shortcut still exists, tells the page about the sync over both JavaScript
     * and the socket, rechecks the shortcut setting, handles app version updates, refreshes texts,
     * and prompts for missing downloads unless they were started in the background.
     */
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
                // shortcutId is reread from the arguments, which onFileDownloadHandler and this
                // method keep up to date. It is -1 when there are no arguments or no entry.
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
                // Nothing changes while the shortcut still exists. The branches below pick a
                // replacement only when it is gone.
                if (shortcut == null) {
                    // Shortcut no longer exists. If the user has multiple UIs, give them a list to choose from.
                    if (DBG) Logger.log(LOG_TAG, "Shortcut that we were using no longer exists.")

                    // With more than one shortcut left, StartActivity opens with overrideAction
                    // multi_ui in a cleared task, and this activity finishes.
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
                        // Otherwise, for example with exactly one shortcut, the first listed
                        // shortcut is saved and loaded, unless a shortcut download is running.
                        shortcutId = rec.db.getUserShortuts(PrefsUtils.getUserId(rec)).shortcuts[0].shortcutId
                        if (DBG) Logger.log(LOG_TAG, "User has only one UI; loading it: $shortcutId")
                        argBundle?.putInt("com.garsavo.opmw.shortcutid", shortcutId)
                        rec.db.setUserPreference(
                            PrefsUtils.getUserId(rec),
                            "user_pref_shortcut_id",
                            shortcutId
                        )
                        if (!stillDownloading)
                            LoadShortcutTask().execute(shortcutId)
                    }
                }
            } catch (e: Exception) {
                if (DBG) Logger.log(LOG_TAG, e)
            }
            notifyPageOfLatestSync(event)
            // Besides the JavaScript callback, every socket client receives the plain text
            // sync_complete.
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

    /**
     * Forwards an action as raw text to every socket client. sendToAll runs on the UI thread here.
     */
    override fun onUserEvent(action: String) {
        if (DBG)
            Logger.log(LOG_TAG, "Received callback; forwarding to the page: $action")
        activity?.runOnUiThread { sendToAll(action) }
    }

    @Synchronized
    override fun onValidationUpdate(validationType: Int, validationMessage: String) {
        val state = rec
        try {
            // The application state is passed as is, and any validation failure is only logged.
            ValidationUtils.processActivityValidationRequest(activity, validationType, validationMessage, state)
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }


    override fun onAssignmentFileDownloadPrioritized(assignmentDownload: AssignmentDownload) {
    }

    override fun onAssignmentFileDownloadRemoved(assignmentDownload: AssignmentDownload) {
    }

    /**
     * Refreshes the debug status line. Then, unless the page is behind, it drains the sync
     * engine's socket buffer when the event carries socket_message, sending only messages newer
     * than uiLastUpdate; older ones are discarded. Example: with uiLastUpdate 500, buffered
     * messages stamped 400 and 600 result in only the 600 one being sent. Without a sync engine
     * the loop stops at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWebSocketMessage(event: WebSocketEvent) {
        val socketBuffer = rec.syncEngine?.socketBuffer
        if (DBG) {
            socketMessages = event.bundle.getInt("frames")
            val connections = socketServer.connections
            val bufferSize = socketBuffer?.size
            websocketStatus.setText("Local WebSocket server " + (uiVersion) + " (" + connections.size + " connected; buffer=" + bufferSize + ")\nRemote Socket (" + event.status + " " + event.pong + " pong frames): " + socketMessages + " frames")
        }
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

    /**
     * Shows the reload button, labelled with the event's objectId as the version, and binds it to
     * reload the current shortcutId. It subscribes on the posting thread, so the event must be
     * posted from the main thread for these view changes.
     */
    @Subscribe
    fun promptUserToUpdateShortcut(binaryFileTransferCompleteEvent: BinaryFileTransferCompleteEvent) {
        val smallSwitchBtn = (view as View).findViewById<View>(R.id.reload_shortcut_btn) as Button
        smallSwitchBtn.visibility = View.VISIBLE
        smallSwitchBtn.text = "UI Update Available (v. ${binaryFileTransferCompleteEvent.objectId})"
        smallSwitchBtn.setOnClickListener { LoadShortcutTask().execute(shortcutId) }
    }

    /**
     * Shows the syncing dialog under the tag dialog43 unless one with that tag is already present,
     * so repeated calls do not stack dialogs. dismissSyncingDialog removes it. Errors are only
     * logged.
     */
    fun showSyncingDialog() {
        try {
            if (DBG)
                Logger.log(LOG_TAG, "showSyncingDialog() method called at ${System.currentTimeMillis()}")
            val ft = parentFragmentManager
            if (ft.findFragmentByTag("dialog43") == null)
            {
                val dialog = CustomDialogFragment.newInstance(DialogID.SYNCING, null)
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


    /**
     * Page scripts call these methods on a WebView background thread, not the UI thread. That is
     * why WebView work is posted with runOnUiThread and why getData can block while it waits.
     */
    inner class JavaScriptInterface(private var mContext: Context) {
        @JavascriptInterface
        fun checkPermissions(): String {
            // Counts which of the three permissions are already granted (status 0 is
            // PERMISSION_GRANTED) and lists them. Example: with only record audio and camera
            // granted, it returns "2 of 3 permissions granted (record audio granted, camera
            // granted)".
            var numGranted = 0
            val grantedList = ArrayList<String>()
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
            return "$numGranted of 3 permissions granted (" + grantedList.joinToString(
                ", "
            ) + ")"
        }

        @JavascriptInterface
        fun exit() {
            if (DBG)
                Logger.log(LOG_TAG, "Finishing the activity")
            // Finishes the host activity when there is one.
            activity?.finish()
        }

        /**
         * Runs a link-style command for the page and returns its data as a string. It removes
         * duplicate requests, reads the page's version from environment links, and dispatches
         * through IntentUtils. For data, gettoken and getuk links it waits for
         * DataResponseListener's result. Legacy pages (uiVersion above 1) may instead get a
         * processing notice and receive the data later through a callback.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @JavascriptInterface
        fun getData(scurl: String): String {
            var response = ""
            if (DBG) {
                Logger.log(LOG_TAG, "getData() called for $scurl")
            }

            //respond via callback in UI/webView
            var isLegacyUi = uiVersion > 1
            // substring(11) drops the 11-character scheme prefix. The callback name is the fourth
            // path segment, else the third, else empty. Examples: data/environment/2/cb gives cb;
            // a/b/c gives c; a/b gives an empty name. A link shorter than 11 characters throws
            // here, outside the try.
            val methodName: String =
                if (scurl.substring(11)
                        .split("/")
                        .size >= 4
                ) scurl.substring(11).split("/")[3]
                else if (scurl.substring(11)
                        .split("/")
                        .size >= 3
                ) scurl.substring(11).split("/")[2]
                else ""

            // check for active request
            if (activeReqeusts.containsKey(scurl)
                && (activeReqeusts.get(scurl) ?: 0L) > System.currentTimeMillis() - 10000) {
                // A repeat of the same link within 10000 ms of its last request is not run again.
                // For example, asked at t=0 and again at t=4000 ms, the second call returns the
                // cached data or, when none exists, this status JSON. Asked again at t=12000 ms,
                // it runs normally.
                response =
                    "{\"scurl\": \"" + scurl + "\", \"status\": \"There is a pending request for this data already active or an identical request was made within the last 10 seconds.\"}"

                //use cached if there was one
                if (DBG)
                    Logger.log(LOG_TAG, "Using cached data " + lastReqeustData[scurl]?.subSequence(0, Math.min(25, lastReqeustData[scurl]?.length ?: 0)))
                // For pages with isLegacyUi true, the cached data is also pushed through the page
                // callback named by methodName.
                if (isLegacyUi) {
                    //defer response
                    val apActivity = activity
                    if (DBG)
                        Logger.log(LOG_TAG, "Sending cached data via callback $methodName")
                    apActivity?.runOnUiThread { returnDataToPage(this@ShortcutFragment, methodName, scurl) }
                }
                //respond
                return lastReqeustData[scurl] ?: response
            }
            // start new request
            activeReqeusts[scurl] = System.currentTimeMillis()
            try {
                // readyVariables and jsonFilePathResult are handed to DataResponseListener. The
                // wait loop below reads proceed and abort from the first, and the JSON file path
                // or inline data from the second.
                val readyVariables: HashMap<String, Boolean> = HashMap<String, Boolean>()
                var jsonFilePathResult = HashMap<String, String>()
                readyVariables["proceed"] = false
                readyVariables["abort"] = false

                //adjust UI script behavior to target version
                if (scurl.substring(11)
                        .split("/")
                        .size >= 3 && scurl.substring(11)
                        .split("/")[1] == "environment"
                ) {
                    // An environment link sets uiVersion from its third segment; for example,
                    // x/environment/3 makes it 3. A non-numeric value throws
                    // NumberFormatException, which the catch below turns into the current
                    // response.
                    uiVersion = scurl.substring(11)
                        .split("/")[2].toInt()
                }
                if (DBG)
                    Logger.log(LOG_TAG, "UIVersion = $uiVersion")

                //send command and wait for response
                val commandResult = IntentUtils.handleCellCastProtocolLinks(
                    Uri.parse(scurl), rec, activity,
                    DataResponseListener(
                        this@ShortcutFragment, readyVariables, jsonFilePathResult, scurl, isLegacyUi,
                        methodName
                    )
                )
                // Only data, gettoken and getuk links wait for a result. The xapibaseurl link
                // returns the local server URL. Every other link returns an empty string after
                // IntentUtils has run it.
                if (scurl.startsWith("cellcast://data")
                    || (scurl.startsWith("cellcast://gettoken"))
                    || scurl.startsWith("cellcast://getuk")
                ) {
                    // A first command containing onDataReady turns the response into a processing
                    // notice that names the callback.
                    if (commandResult.size > 0) {
                        if (commandResult.get(0).contains("onDataReady")) response =
                            "{\"status\": \"processing\", \"details\": \"will make callback to " + methodName + "() when ready\"}"
                    }
                    // An empty command result returns the current response, which is still empty
                    // at this point.
                    if (commandResult.size <= 0) {
                        return response
                    }
                    // Legacy pages get the processing notice at once and receive the data later
                    // through the callback.
                    if (commandResult.size > 0 && commandResult.get(0)
                            .contains("onDataReady") && isLegacyUi
                    ) {
                        return response
                    }
                    // wait for the data to become available
                    if (DBG)
                        Logger.log(LOG_TAG, "Waiting for JSON to become available...")
                    if (DBG) {
                        for (cmd in commandResult) {
                            Logger.log(LOG_TAG, cmd)
                        }
                    }
                    // Polls with a delay of floor(1.3^(i mod 12)) × 10 ms: 10 ms at i=0, 30 ms at
                    // i=5, 170 ms at i=11, then back to 10 ms. One 12-step cycle sleeps 680 ms, so
                    // 320 rounds sleep at most about 17.9 s (26 cycles plus 200 ms). After that,
                    // the loop stops and reads whatever results exist.
                    var i = 0
                    while (!(readyVariables["proceed"]!!) && i < 320) {
                        if (readyVariables["abort"]!!) {
                            //bail!
                            return response
                        }
                        val exp = i % 12
                        val delay = Math.pow(1.3, exp.toDouble()).toInt() * 10
                        try {
                            Thread.sleep(delay.toLong())
                        } catch (e: InterruptedException) {
                            if (DBG) Logger.log(
                                LOG_TAG,
                                e
                            )
                        }
                        i++
                    }

                    // read JSON from file or return the data directly
                    if (readyVariables["abort"]!!) {
                        //bail!
                        return response
                    }

                    // A JSON file path wins over inline data: the file's contents are returned,
                    // and a null or empty read becomes "{}". Otherwise the inline data entry is
                    // returned, or an empty string.
                    var jsonPath = jsonFilePathResult["jsonFilePath"]
                    if (!jsonPath.isNullOrEmpty()) return Parser.readStringFromFile(
                        jsonPath,
                        rec,
                        false
                    ).let {
                        if (it.isNullOrEmpty()) "{}" else it
                    }

                    return if (jsonFilePathResult.containsKey("data")) jsonFilePathResult["data"]!!
                    else ""
                } else if (scurl.startsWith("cellcast://get/xapibaseurl")) {
                    // fixed base URL for xAPI requests
                    return "http://localhost:8081/"
                }
            } catch (e: Exception) {
                if (DBG)
                    Logger.log(LOG_TAG, e)
                // Any exception while dispatching or waiting returns the response built so far,
                // which may be empty or the processing notice.
                return response
            }
            return ""
        }

        @JavascriptInterface
        fun isReady(): Boolean {
            // always reports ready
            return true
        }

        /**
         * The page announces it will report readiness; nothing is tracked here.
         */
        @JavascriptInterface
        fun pageWillNotifyWhenReady() {
            // nothing to do
        }

        @JavascriptInterface
        fun pageReady() {
            // nothing to do
        }

        /**
         * Asks for each missing permission in its own request with its own request code, and
         * counts only those already granted. The requests are asynchronous, so the returned count
         * never includes a grant made in reply. For example, with only camera granted it returns
         * "1 of 3 permissions granted" while requests for the other two are made.
         */
        @JavascriptInterface
        fun requestPermissions(): String {
            var permCount = 0
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.MODIFY_AUDIO_SETTINGS"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf("android.permission.MODIFY_AUDIO_SETTINGS"), 250
                )
            } else permCount++
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.RECORD_AUDIO"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf("android.permission.RECORD_AUDIO"), 200
                )
            } else permCount++
            if (ContextCompat.checkSelfPermission(
                    activity!!,
                    "android.permission.CAMERA"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf("android.permission.CAMERA"), 300
                )
            } else permCount++
            return "$permCount of 3 permissions granted"
        }

        @JavascriptInterface
        fun scurl(scurl: String): String {
            // A getpaths link is answered by running a javascript: URL in the WebView. It calls
            // the function named after the getpaths/ prefix with the thumbnail directory URL and
            // "android", and the direct return is empty. For example, a link ending
            // getpaths/setPaths runs setPaths("<filePathPrefix><THUMBNAIL_DIRECTORY>/","android").
            // All other links go through getData.
            if (scurl.startsWith("cellcast://data/getpaths")) {
                val activity: Activity? = activity
                val assignmentPath = filePathPrefix
                val js = StringBuilder()
                js.append("javascript:(")
                js.append(scurl.replace("cellcast://data/getpaths/", ""))
                js.append("(\"").append(assignmentPath)
                    .append(Path.THUMBNAIL_DIRECTORY)
                    .append("/\",\"")
                    .append("android")
                    .append("\")")
                js.append(")")
                val jsStr = js.toString()
                if (DBG)
                    Logger.log(LOG_TAG, jsStr)

                //execute webview method on the UI thread
                if (activity != null)
                    // Posted to the UI thread, because this method runs on the WebView's
                    // background thread. With no activity, nothing is run and the page still gets
                    // an empty string.
                    activity.runOnUiThread { loadUrlInBrowser(this@ShortcutFragment, jsStr) }
                return ""
            }
            //route everything through the getData method
            return getData(scurl)
        }
    }

    /**
     * Loads the URL in the given fragment's WebView. Callers post it to the UI thread.
     */
    private fun loadUrlInBrowser(fragment: ShortcutFragment, url: String) {
        fragment.browser.loadUrl(url)
    }

    /**
     * Receives what evaluateJavascript returns from the page callback; the value is only logged,
     * in debug builds.
     */
    private fun logCallbackValue(value: String?) {
        if (DBG) {
            Logger.log(LOG_TAG, "Value callback $value")
        }
    }

    /**
     * Calls the named page function with the cached data for the link as its argument text: for
     * example cb({"a":1});, or cb(); when nothing is cached. The cached text goes in as raw
     * script, so it must be a valid JavaScript expression such as JSON. The call's result is only
     * logged.
     */
    private fun returnDataToPage(
        fragment: ShortcutFragment,
        callbackJSFun: String,
        scurl: String
    ) {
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

    /**
     * Debug only. It updates the status line on local socket events: open, close, error and server
     * start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPong(event: WebSocketLocalEvent) {
        if (DBG) {
            val connections = socketServer.connections
            websocketStatus.setText("Local WebSocket server " + (uiVersion) + " (" + connections.size + " connected)\nRemote: " + socketMessages + " frames")
        }
    }

    /**
     * Prepares the selected shortcut off the UI thread, then loads its index page into the
     * WebView. decryptionRunning, shared through the companion, makes a task that finds another
     * one running return null. onPostExecute also stops early when a newer preparation is running,
     * the fragment is detached, the activity is destroyed, or no file came back.
     */
    inner class LoadShortcutTask : AsyncTask<Int, Int, File?>() {
        override fun doInBackground(vararg ids: Int?): File? {
            if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask: doInBackground() called")
            try {
                // A shortcut that is the file pool's current download is not prepared yet. When
                // the download finishes, onFileDownloadHandler calls checkForShortcutExistence,
                // which starts a new task.
                if (rec.filePool != null)
                    if (rec.filePool!!.currentDownload != null)
                        if (rec.filePool!!.currentDownload.downloadFile != null)
                            if (rec.filePool!!.currentDownload.downloadFile.type == "shortcut") {
                                if (DBG) Logger.log(LOG_TAG, "the shortcut is still being downloaded, so we wait")
                                return null
                            }
                if (decryptionRunning) {
                    //do nothing, decryption is still running
                    return null
                } else {
                    // Claims the shared flag. It is cleared after preparation or on any exception
                    // below.
                    decryptionRunning = true
                }

                if (ids.isNotEmpty()) {
                    val sc = rec.db.getUserShortuts(PrefsUtils.getUserId(rec))
                    // Reloads the shortcut for ids[0] (0 when null) into the companion field. An
                    // unknown id leaves it null, and template id 0 is then used for both paths.
                    shortcut = sc.getShortcutById(ids[0] ?: 0)

                    val sourcePath: String = FileUtils.getShortcutPath(rec, shortcut?.templateId ?: 0, false)
                    val targetPath: String = FileUtils.getShortcutPath(rec, shortcut?.templateId ?: 0, true)

                    if (DBG) Logger.log(LOG_TAG, "Calling FileUtils.secureFileLaunch()")

                    // secureFileLaunch gets the path built with true as target and the one built
                    // with false as source. The task then returns a File for the false path, the
                    // same path deleteDecryptedShortcut disposes of.
                    FileUtils.secureFileLaunch(targetPath, sourcePath, rec)

                    if (DBG) Logger.log(LOG_TAG, "FileUtils.secureFileLaunch() returned.")

                    // The flag stays set for 250 ms after secureFileLaunch returns, so other
                    // starts keep waiting until then.
                    Thread.sleep(250)
                    decryptionRunning = false

                    val path = FileUtils.getShortcutPath(rec, shortcut?.templateId ?: 0, false)
                    return File(path)
                }
            } catch (t: Exception) {
                decryptionRunning = false
                if (DBG) {
                    Logger.log(LOG_TAG, t)
                }
                return null
            }
            return null
        }

        /*
        * Runs on the UI thread after [.doInBackground]. The
        * specified result is the value returned by [.doInBackground].
        */
        override fun onPostExecute(file: File?) {
            try {
                // Each early return below leaves the WebView on its current page.
                if (!isAdded) {
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): ended early since the fragment is not added to an activity")
                    return
                }
                if (requireActivity().isDestroyed) {
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): ended early since the activity that we were in was destroyed")
                    return
                }
                // Another task claimed the flag after this one finished, so that task's result is
                // the one to load.
                if (decryptionRunning) {
                    //do nothing, decryption is still running
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): ended early since the decryption was still running.")
                    return
                }
                if (file == null) {
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): file is null. Returning.")
                    return
                } else {
                    if (DBG) Logger.log(LOG_TAG, "LoadShortcutTask onPostExecute(): file not null: " + file.absolutePath)
                }

                //Here we load the file path found above into the browser
                val languageCode = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", "defen")
                if (DBG) Logger.log(LOG_TAG, "Preferred language: $languageCode")
                // Recorded so onResume can reload when the preferred language later differs.
                languageWhenLoaded = languageCode
                if (DBG) Logger.log(LOG_TAG, file.absolutePath + "/index_" + languageCode + ".html " + if (File(file.absolutePath + "/index_" + languageCode + ".html").exists()) "exists" else "is not found")

                // onPostExecute already runs on the UI thread, so this block runs at once, and its
                // exceptions still reach the catch below.
                requireActivity().runOnUiThread {
                    browser.clearCache(true)
                    // A language-specific index page is used when one exists for a non-English language
                    if (rec.db != null && languageCode != "defen" && languageCode != "en" && File(file.absolutePath + "/index_" + languageCode + ".html").exists()) {
                        if (DBG) Logger.log(LOG_TAG, "Loading language-specific custom UI: " + file.absolutePath + "/index_" + languageCode + ".html" + restorePath)
                        browser.loadUrl(filePathPrefix + file.absolutePath + "/index_" + languageCode + ".html" + restorePath)
                    } else {
                        if (DBG) Logger.log(LOG_TAG, "Loading custom UI: " + file.absolutePath + "/index.html" + restorePath)
                        browser.loadUrl(filePathPrefix + file.absolutePath + "/index.html" + restorePath)
                    }
                    // shortcut!! throws when no shortcut was found. The load above has already
                    // been requested by then, and the catch below absorbs the error.
                    shortcutHash = shortcut!!.fileHash

                    // The action bar is hidden only while the custom UI is shown
                    val url = browser.url
                    if (url == null || !url.startsWith(filePathPrefix)) {
                        val currentUrl = browser.url
                        if (currentUrl == null || !currentUrl.startsWith("cellcast")) {
                            return@runOnUiThread
                        }
                    }
                    (activity as OnPointFragmentActivity).supportActionBar?.hide()
                }
            } catch (t: Exception) {
                if (DBG) {
                    Logger.log(LOG_TAG, t)
                }
            }
        }
    }

    /**
     * Everything here is static: it outlives fragment instances and is shared by all of them, so a
     * recreated fragment sees the previous shortcut and the download and preparation flags.
     */
    companion object {

        internal val LOG_TAG = "ShortcutFragment"

        /**
         * With DBG false, every debug-only branch is skipped. That includes all logging, the
         * status line updates, and the Stetho interceptor.
         */
        internal const val DBG = false
        private var shortcutId = -1
        private var templateId = -1
        private var shortcutHash: String? = ""
        /**
         * Set by onFileDownloadHandler for shortcut downloads in progress. While it is set, the
         * LoadShortcutTask starts in onActivityCreated and onSyncComplete are skipped.
         */
        private var stillDownloading = false
        /**
         * Current shortcut, readable from outside but written only here. onActivityCreated,
         * onFileDownloadHandler, onSyncComplete and LoadShortcutTask replace it.
         */
        var shortcut: Shortcut? = null
            private set

        /**
         * Always attaches an arguments bundle, empty when none is given, so the arguments writes
         * and requireArguments() calls in onActivityCreated have one to use. An empty bundle still
         * lacks the shortcut id, which leads to the error toast and back-stack pop.
         */
        @JvmStatic
        fun newInstance(args: Bundle?): ShortcutFragment {
            val newFragment = ShortcutFragment()
            if (args != null) {
                newFragment.setArguments(args)
            } else {
                newFragment.setArguments(Bundle())
            }
            return newFragment
        }

        /**
         * Language at creation; onActivityCreated sets it and onLanguageUpdate compares against
         * it.
         */
        private var initialLang = "defen"
        /**
         * Language of the last page LoadShortcutTask loaded. It is null until the first load.
         */
        private var languageWhenLoaded: String? = null

        /**
         * Shared flag for shortcut preparation. LoadShortcutTask sets and clears it, and
         * checkForShortcutExistence and checkShortcutSettingAndActIfNeeded wait or skip while it
         * is set.
         */
        private var decryptionRunning: Boolean = false

    }
}
