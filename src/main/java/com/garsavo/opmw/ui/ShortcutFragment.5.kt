package com.garsavo.opmw.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextSwitcher
import androidx.fragment.app.Fragment
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.connection.WebSocketPongEvent
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.ResultsInterface
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SyncUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.java_websocket.server.WebSocketServer

class ShortcutFragment:OnPointFragment(), ApplicationEventListener, AssignmentDownloadProgressListener, UserEventListener, FileTransferProgressListener, KeyDownListener {

    private var self: Fragment? = null

    companion object{
        /**
         * This lives in the companion object, so every instance of this fragment shares one value.
         */
        private var languageWhenLoaded: String? = null

        val LOG_TAG: String
            get() = ShortcutFragment::class.java.simpleName

        /**
         * DBG is true only when the class's simple name starts with an underscore, so all debug
         * logging and the pong status text depend on that name.
         */
        val DBG: Boolean
            get() = LOG_TAG.startsWith("_")
    }

    private var shortcutType = ""
    private lateinit var socketServer: WebSocketServer
    internal lateinit var browser: WebView
    internal lateinit var rec: ApplicationState
    private var started: Boolean = false
    private var socketMessages: Int = 0
    private lateinit var websocketStatus: TextSwitcher

    internal var uiVersion = 1
    internal var filePathPrefix = ""

    override fun onOptionsItemSelected(m: MenuItem): Boolean {
        try {

            if (DBG) Logger.log(LOG_TAG, "onOptionsItemSelected called for itemId=" + m.itemId)

            if (m.itemId == R.id.preferences) {
                val prefs = Intent(activity, Preferences::class.java)
                // NO_HISTORY keeps Preferences off the back stack once the user leaves it.
                prefs.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                startActivity(prefs)
            } else if (m.itemId == R.id.syncnow) {
                SyncUtils.sync(rec, true)
            } else if (m.itemId == R.id.login) {
                startActivity(Intent(activity, LoginScreen::class.java).putExtra("com.garsavo.opmw.settings", true))
            } else if (m.itemId == R.id.menu_classic) {
                // The classic screen is restored only when this fragment occupies the details
                // pane.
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
            // Every item, including unrecognised ones, counts as handled. Only an exception
            // returns false.
            return true
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
            return false
        }
    }

    /**
     * onPause, onResume and onStateUpdate all lock on this fragment, so they never run at the same
     * time.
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
        if (DBG)
            // This runs on the main thread because it updates a view.
            websocketStatus.setText("Local WebSocket server " + uiVersion + " ("
                    + socketServer.connections().size + " connected)\n"
                    + "Remote Socket (" + event.status + ") " + event.pong + " pong frames): " + socketMessages + " frames")
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        try {
            menu.findItem(R.id.preferences).title = rec.phrases.getPhrase("preferences")
            menu.findItem(R.id.login).title = rec.phrases.getPhrase("login")
            menu.findItem(R.id.syncnow).title = rec.phrases.getPhrase("sync")
            // Sync is disabled while a sync is running, so a second one cannot be started from the
            // menu.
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
        super.onResume()
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first. onPause unregisters, so events such as onPong arrive only while the fragment is
        // resumed.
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
            // Any value other than "no_menu", including the empty default, turns on the options
            // menu. With "no_menu", the action bar is hidden only when the page is a local file or
            // a cellcast URL.
            if(shortcutType!= "no_menu"){
                this.setHasOptionsMenu(true)
            }else if(browser.url?.startsWith(filePathPrefix) == true || browser.url?.startsWith("cellcast")==true){
                val actionBar = (activity as OnPointFragmentActivity).supportActionBar
                actionBar?.hide()
            }
            checkShortcutSettingAndActIfNeeded()

            val preferredLanguage = rec.db.getStringUserPreference(PrefsUtils.getUserId(rec),
                "user_pref_language_code", "defen")
            // A null languageWhenLoaded never equals the stored code, so this branch runs whenever
            // it has not been set.
            if (languageWhenLoaded != preferredLanguage) {
                if (DBG) Logger.log(LOG_TAG, "languageWhenLoaded=$languageWhenLoaded; preferredLanguage=$preferredLanguage")
                checkForShortcutExistence(1)
            }
            if (isVisible) {
                notifyPageOfLatestSync()
                val args = arguments
                // The request code and result code are set to 0 after being forwarded, so the same
                // result is not replayed with its original code on the next resume.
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
        // The syncing dialog is dismissed once no sync is running.
        if (!SyncUtils.isSyncing())
            this.dismissSyncingDialog()
        var mView = requireView()
        val shortcutBtn = mView.findViewById<Button>(R.id.reload_shortcut_btn)!!
        // The listener is attached again on every resume.
        shortcutBtn.setOnClickListener(ShortcutClickListener(this, 1))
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
            if (state == 0) {
                enableDisableSyncButton()
            }

            // A null URL skips this step. The check only finds a token passed as the first query
            // parameter.
            if(browser.getUrl()!=null && !browser.getUrl()!!.contains("?token")){
                val cookieManager: CookieManager = CookieManager.getInstance()
                // The cookie is scoped to the configured server host and sent over HTTPS.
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
}
