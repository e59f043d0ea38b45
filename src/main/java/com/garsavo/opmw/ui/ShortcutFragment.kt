package com.garsavo.opmw.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.constants.Shortcut
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.ResultsInterface
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.databinding.ShortcutScreenBinding
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.InfoUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.onDestroyNullable
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SyncUtils
import okhttp3.OkHttpClient
import org.http4k.server.Http4kServer
import org.java_websocket.server.WebSocketServer

class ShortcutFragment : OnPointFragment(), ApplicationEventListener, AssignmentDownloadProgressListener, UserEventListener, FileTransferProgressListener, KeyDownListener {

    private var binding: ShortcutScreenBinding by onDestroyNullable()
    private var mDualPane: Boolean = false
    private var notifiedPageOfSync = ""
    private var shortcutType = "";
    internal var filePathPrefix = ""

    private var server4k: Http4kServer? = null;
    private var socketServer: WebSocketServer? = null;
    private var socketMessages = 0
    private var websocketStatus: TextSwitcher? = null
    private var jsi: JavaScriptInterface? = null
    private lateinit var mMenu: Menu
    internal var browser: WebView? = null
    internal var uiVersion = 1
    private var uiIsBehind = true
    private var started = false
    private var uiLastUpdate: Long = 0
    var `in`: Animation? = null
    var out: Animation? = null
    var animation: Animation? = null
    internal lateinit var rec: ApplicationState
    internal var self: Fragment? = null
    private val activeReqeusts = java.util.HashMap<String, Long>()
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private var mUploadMessage: ValueCallback<Uri>? = null
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * The Stetho network interceptor is added only when DBG is true. DBG is a constant false here,
     * so the plain client is used.
     */
    private val client: OkHttpClient = if (DBG) OkHttpClient().newBuilder().addNetworkInterceptor(StethoInterceptor()).build() else OkHttpClient()
    internal var restorePath: String? = ""
    internal val lastReqeustData = java.util.HashMap<String, String?>()

    private fun checkForShortcutExistence(minutes: Int) {

        if (DBG) { Logger.log(LOG_TAG, "checkForShortcutExistence() called"); }

        if (shortcut != null) {
            if (!decryptionRunning) {
                if (DBG) { Logger.log(LOG_TAG, "Decrypt and load the UI"); }
                // Starts decryption only when none is running; otherwise the delayed check below
                // waits for the running one.
                LoadShortcutTask().execute(shortcutId)
            } else {
                if (DBG) {Logger.log(LOG_TAG, "Decryption is already running. We'll wait and check again in about 15 seconds")}

                // Retry this method a little while later
                Handler().postDelayed(
                    {
                        // Runs about 15.5 seconds (15550 ms) later and re-enters the check only
                        // while the shortcut file for templateId is still absent; once the file
                        // exists, nothing more is scheduled from here.
                        try {
                            val doesShortcutFileExist = FileUtils.doesShortcutFileExist(rec, templateId)
                            if (DBG) { Logger.log(LOG_TAG, "doesShortcutFileExist returned with exists=" + doesShortcutFileExist) }
                            if (!doesShortcutFileExist) {
                                // Each retry passes one less minute, so the count shows how many
                                // retries have happened.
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

    private fun checkShortcutSettingAndActIfNeeded() {

        if (decryptionRunning) {
            if (DBG)
                Logger.log(LOG_TAG, "checkShortcutSettingAndActIfNeeded() while decryption is already running. Aborted check.")
            return
        }

        // A shortcut that is still the current download is not judged yet, so an incomplete file
        // never sends the user off this screen.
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
        // Stays on this screen only for "no_menu" or "plus_menu" with a positive id. The defaults
        // "" and -1 fail this test, so a user with no stored preference goes back to the classic
        // home screen.
        if (!(type == "no_menu" || type == "plus_menu") || id <= 0) {
            if (DBG) { Logger.log(LOG_TAG, "checkShortcutSettingAndActIfNeeded() says to go back to the classic home screen"); }
            // In the dual-pane layout the left pane and divider must be shown again before the
            // classic screen is rebuilt in place.
            if (rec.getActiveActivity() is FragmentLayout) {
                val leftPanel = rec.getActiveActivity().findViewById<View>(R.id.leftpane);
                leftPanel.setVisibility(View.VISIBLE);
                val vline = getActivity()!!.findViewById<View>(R.id.vline);
                vline.setVisibility(View.VISIBLE);
                (rec.getActiveActivity() as FragmentLayout).initializeClassicMainScreen(null, false);

            } else if (rec.getActiveActivity() is ResultsInterface) {
                // Other screens are replaced: MainScreen is started with CLEAR_TOP and this
                // activity is finished so Back does not return here.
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

    private fun deleteDecryptedShortcut() {
        try {
            val shortcutFilePath = FileUtils.getShortcutPath(rec, shortcutId, false)
            // Failures while disposing of the decrypted file are swallowed and logged only in
            // debug builds.
            FileUtils.secureFileDisposal(shortcutFilePath, rec)
        } catch (ex: Exception) {
            if (DBG)
                Logger.log(LOG_TAG, ex)
        }

    }

    private fun enableDisableSyncButton() {
        // Leave quietly when the menu has not been created yet
        try {
            // Reading a lateinit property before it is assigned throws
            // UninitializedPropertyAccessException, which is the signal that the menu does not
            // exist yet.
            mMenu
        } catch (ex: UninitializedPropertyAccessException) {
            return
        } catch (e: Exception) {
            if (DBG) { Logger.log(LOG_TAG, e); }
            return
        }
        val isSyncing = SyncUtils.isSyncing()
        if (isSyncing) {
            // Sync now stays disabled while a sync is already running.
            mMenu.findItem(R.id.syncnow)?.setEnabled(false);
        } else {
            mMenu.findItem(R.id.syncnow)?.setEnabled(true);
        }
    }

    private fun i18n() {
        var background = "#202020"
        try {
            val loading = binding.splashLayout.loadingWait
            loading.setVisibility(View.VISIBLE)
            loading.setText(rec.phrases.getPhrase("loading_wait"))
            var customerLogo: Bitmap? = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec))
            if (customerLogo != null)
                binding.splashLayout.logo.setImageBitmap(customerLogo)

            val db = rec.db
            background = db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_background", "#202020")
            // Values shorter than 6 characters, such as "#fff", fall back to the default dark grey
            // before parseColor sees them.
            if (background.length < 6)
                background = "#202020"
            // Text colour is derived from the background so the labels stay readable on any
            // customer colour.
            val foreground = InfoUtils.getComplemntaryColor(background)
            if (DBG) { Logger.log(LOG_TAG, "Setting background color to: $background"); }
            view!!.findViewById<View>(R.id.splash_layout).setBackgroundColor(Color.parseColor(background))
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
     * These fields are shared by every instance of this fragment, so shortcut and decryption state
     * outlive a single fragment.
     */
    companion object {

        internal val LOG_TAG = "ShortcutFragment"

        internal const val DBG = false
        private var shortcutId = -1
        private var templateId = -1
        private var shortcutHash = ""
        private var stillDownloading = false
        private var shortcut: Shortcut? = null

        /**
         * A Bundle is always attached, so the arguments are never null even when none are passed.
         */
        fun newInstance(args: Bundle?): ShortcutFragment {
            val newFragment = ShortcutFragment()
            if (args != null) {
                newFragment.setArguments(args)
            } else {
                newFragment.setArguments(Bundle())
            }
            return newFragment
        }

        private var initialLang = "defen"
        private var languageWhenLoaded: String? = ""

        /**
         * Both the existence check and the setting check skip their work while this is true.
         */
        private var decryptionRunning: Boolean = false

    }
}
