package com.garsavo.opmw.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.koushikdutta.async.AsyncServer
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.connection.ApplicationDownloadEvent
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener
import com.garsavo.opmw.connection.DownloadFileProgressEvent
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.constants.Shortcut
import com.garsavo.opmw.containers.ActionBarEvent
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.databinding.ShortcutScreenBinding
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.IntentUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.http4k.server.Http4kServer
import org.java_websocket.server.WebSocketServer

/**
 * Fragment that shows a shortcut in a WebView and reacts to download, language, key and
 * activity-result events.
 */
class ShortcutFragment : OnPointFragment(), ApplicationEventListener, AssignmentDownloadProgressListener, UserEventListener, FileTransferProgressListener, KeyDownListener {
    private var mMenu: Menu? = null
    private var started: Boolean = false
    private lateinit var websocketStatus: TextSwitcher
    lateinit var browser: WebView
    private var shortcutType: String? = ""
    lateinit var rec: ApplicationState

    private var animation: Animation? = null
    var filePathPrefix: String = ""
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private val FILECHOOSER_RESULTCODE = 0

    private var socketServer: WebSocketServer? = null
    private var server4k: Http4kServer? = null
    private var socketMessages: Int = 0

    /**
     * Kept in the companion, so this state is shared by every instance and outlives any single
     * fragment; the hash check in onFileDownloadHandler relies on this.
     */
    companion object {
        internal val DBG = false
        internal val LOG_TAG = ShortcutFragment::class.java.simpleName
        private var shortcutId: Int = -1
        private var shortcutHash: String? = null
        private var shortcut: Shortcut? = null
        private var stillDownloading: Boolean = false
        private var initialLang: String? = null
        private var templateId: Int = -1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (DBG) Logger.log(LOG_TAG, "onActivityResult() is called; requestCode=$requestCode; resultCode=$resultCode")

        // The pending file-chooser callback gets exactly one answer and is then cleared.
        // parseResult yields null on cancel, and that null still has to be delivered.
        if (requestCode == FILECHOOSER_RESULTCODE) {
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

        // parseActivityResult returns null for requests that are not the scanner's, so the
        // file-chooser result above falls through here harmlessly.
        val result : IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (result != null && result.contents != null) {
            // Only scanned contents with the cellcast scheme are acted on. The listener loads
            // whatever URL the link handler reports into the browser.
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
    @Synchronized override fun onAssignmentFileDownloadProgress(progress: Int, assignmentType: String, state: Int, aid: Int) {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        try {

            // With "no_menu" nothing is inflated and mMenu stays unset. A null shortcutType
            // compares unequal here.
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

            // "on_menu" always shows the shortcut item. "plus_menu" shows it only when a stored
            // shortcut id is above zero. Any other value, including the default "", hides it.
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

                // The !! throws if the menu resource lacks menu_classic. The outer catch then
                // skips setting mMenu.
                menu.findItem(com.garsavo.opmw.R.id.menu_classic)!!.isVisible = true
                item = menu.findItem(com.garsavo.opmw.R.id.menu_classic)
                item!!.title = rec.phrases.getPhrase("shortcut_menu")
            } else {
                if (DBG) Logger.log(LOG_TAG, "Hiding shortcut menu item because: ${setting}")

                menu.findItem(com.garsavo.opmw.R.id.menu_classic)!!.isVisible = false
            }

            mMenu = menu

        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        try {
            if (DBG) Logger.log(LOG_TAG, "onCreateView is called")

            // dataBinding
            binding = ShortcutScreenBinding.inflate(inflater, container, false)
            val view = binding.root

            started = false
            websocketStatus = binding.websocketStatus

            // The websocket status line is shown only in debug builds.
            if (!DBG) {
                websocketStatus.visibility = View.GONE
            }

            websocketStatus.setFactory { TextView(activity) }
            `in` = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left)
            out = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right)
            websocketStatus.inAnimation = `in`
            websocketStatus.outAnimation = out

            socketMessages = 0
            // Local file URLs are built against port 8081 on this device.
            filePathPrefix = "http://localhost:8081"

            return view
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
            return null
        }
    }

    override fun onDestroy() {
        try {
            // Each cleanup step is guarded so a fragment destroyed before setup finished does not
            // throw. super.onDestroy is called outside the try so it always runs.
            if (this::browser.isInitialized) {
                browser.destroy()
            }

            if (this::rec.isInitialized) {
                deleteDecryptedShortcut()
            }

            socketServer?.stop()
            server4k?.stop()

            // getDefault returns the shared AsyncServer instance, so stopping it affects every
            // user of that instance.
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
            // For a shortcut file, any action other than 3 marks it as still downloading.
            if (action != 3) {
                if (downloadFile != null && downloadFile.type == "shortcut") {
                    stillDownloading = true
                }
            }

            if (action == 3 && downloadFile != null && downloadFile.type == "shortcut") {

                if (DBG) Logger.log(LOG_TAG, "onFileDownload() called with action = $action for ${downloadFile.type}")

                stillDownloading = false
                // The old shortcut must be captured before the field is replaced, or the hash
                // comparison below would compare the new shortcut with itself.
                var oldShortcut = shortcut
                templateId = downloadFile.id
                val shortcuts = rec.db.getUserShortuts(PrefsUtils.getUserId(rec))
                shortcut = shortcuts.getShortcutByTemplateId(templateId)
                // If no shortcut matches templateId, shortcut is left null and this !! throws into
                // the outer catch, so checkForShortcutExistence is skipped.
                shortcutId = shortcut!!.shortcutId
                shortcutHash = shortcut!!.fileHash

                arguments?.putInt("com.garsavo.opmw.shortcutid", shortcut!!.shortcutId)

                // Cached web data survives only when the previous download's hash equals the new
                // file hash. The first download (no old shortcut) always clears it.
                if(oldShortcut != null && oldShortcut!!.downloadedFileHash == shortcutHash) {
                    // Shortcut has not changed
                    if(DBG) Logger.log(LOG_TAG, "Shortcut hash hasn't changed -- not clearing cache")
                } else {
                    if(DBG) Logger.log(LOG_TAG, "Shortcut hash has changed -- clearing cache -- ${oldShortcut?.downloadedFileHash} != $shortcutHash")

                    try {
                        // This clears web storage for all origins in the app, not just the
                        // shortcut's.
                        WebStorage.getInstance().deleteAllData()

                        // requireView throws when no view exists. The inner catch lets the
                        // existence check below still run.
                        requireView().findViewById<LinearLayout>(com.garsavo.opmw.R.id.splash_layout).visibility = View.VISIBLE
                    } catch (e: Exception) {
                        if (DBG) {
                            Logger.log(LOG_TAG, e)
                        }
                    }
                }

                checkForShortcutExistence(3)
            } else if (action == 3 && downloadFile?.type == "thumbnail") {
                // Every "image" is removed from itemType; for example itemType "imageX" with id 7
                // runs thumbnailReady('X', 7);.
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

        if (downloadFile.type == "brandfile") {
            if (action == 3) {
                val image = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec))
                // A missing branding image leaves the current logo unchanged.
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
        try {
            if (DBG) Logger.log(LOG_TAG, "onKeyDown() is called")

            // Back is consumed only while the WebView has history; returning false lets the host
            // handle it. An uninitialized browser throws, is caught, and also yields false.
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

    /**
     * Synchronized on this instance, the same monitor as onAssignmentFileDownloadProgress.
     */
    @Synchronized
    override fun onLanguageUpdate() {
        // Fails outside the try block if the application state was never set
        rec
        try {
            i18n()

            // The shortcut is rechecked only when the stored language differs from initialLang,
            // with "defen" as the default. A null initialLang never matches, so it always
            // rechecks.
            if (initialLang != rec.db.getStringUserPreference(
                            PrefsUtils.getUserId(rec),
                            "user_pref_language_code",
                            "defen"
                    )) {
                checkForShortcutExistence(1)
            }
        } catch (e: Exception) {
            if (DBG) Logger.log(LOG_TAG, e)
        }
    }
}
