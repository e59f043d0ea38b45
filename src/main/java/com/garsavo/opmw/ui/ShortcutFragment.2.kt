package com.garsavo.opmw.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.webkit.WebView
import android.widget.TextView
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.AssignmentDownloadProgressListener
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.connection.SyncCompleteEvent
import com.garsavo.opmw.constants.Shortcut
import com.garsavo.opmw.containers.ActionBarEvent
import com.garsavo.opmw.containers.Assignment
import com.garsavo.opmw.containers.KeyDownListener
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.databinding.ShortcutScreenBinding
import com.garsavo.opmw.util.FileUtils.needToDownloadAssignmentFile
import com.garsavo.opmw.util.Logger.log
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.SyncUtils.syncAssignmentFiles
import com.garsavo.opmw.util.TimeUtils.getReadableTimeString
import org.greenrobot.eventbus.Subscribe
import org.java_websocket.server.WebSocketServer

/**
 * ShortcutFragment shows the html shortcut screens of the user's UI in a web view.
 */
class ShortcutFragment : OnPointFragment(), ApplicationEventListener, AssignmentDownloadProgressListener,
    UserEventListener, FileTransferProgressListener, KeyDownListener {
    // last sync time the page was notified of through opui.syncComplete()
    private var notifiedPageOfSync = ""

    lateinit var browser: WebView
    internal lateinit var `in`: Animation
    internal lateinit var out: Animation
    lateinit var rec: ApplicationState
    private var filePathPrefix = ""
    private lateinit var socketServer: WebSocketServer

    private var binding by viewBinding { fragView -> ShortcutScreenBinding.bind(fragView) }

    companion object {
        /**
         * This lives in the companion object, so every instance shares one value. Reading it
         * before it has been assigned throws.
         */
        private lateinit var shortcut: Shortcut
    }

    private fun notifyPageOfLatestSync(event: SyncCompleteEvent? = null) {
        val lastSyncTime = rec.db.getLastSyncTime(PrefsUtils.getUserId(rec))
        // The time shown in the log comes from decoding the stored value. A decode or parse
        // failure is only logged, so the notification still runs.
        if (DBG) {
            try {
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

        // The stored strings are compared as they are, without decoding them. The page is notified
        // at most once per distinct stored sync value.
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
            // notifiedPageOfSync is updated only when the page is notified. After an xapi_only
            // sync, a later call with no event, or with a full-sync event, still sees a difference
            // and notifies the page.
            if (shouldNotifyPage) {
                notifiedPageOfSync = rec.db.getLastSyncTime(PrefsUtils.getUserId(rec))
                if (DBG) {
                    log("Notifying the page that the sync is complete by calling opui.syncComplete()")
                }
                // WebView methods must run on the UI thread. Callers such as event handlers may be
                // on other threads.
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

    private fun createNotConnectedView(): View {
        val view = TextView(activity)
        view.setTextColor(Color.parseColor("#ff0000"))
        view.text = "WebSocket: not connected"
        return view
    }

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

    private fun promptUserToUpdateShortcutClick() {
        checkForShortcutExistence(0)
    }

    private fun sendToAll(message: String?) {
        if (DBG) {
            log(LOG_TAG, "Sending message to connected clients: $message")
        }
        val clients = socketServer.connections
        // The lock is held on the connections collection for the whole loop. Other code that locks
        // the same object cannot change it partway through the iteration.
        synchronized(clients) {
            for (client in clients) {
                client.send(message)
            }
        }
    }

    private fun showDialogSyncPrompt() {
        // This runs off the main thread because it makes database queries and file checks for
        // every playlist assignment.
        Thread {
            var amountToDownload = 0.0
            var numMissingXapiResults = 0
            try {
                val dialogArgs = Bundle()
                val list = rec.db.getUserSyncPlaylistAssignments(PrefsUtils.getUserId(rec))


                val prunedList: ArrayList<Assignment> = ArrayList()

                for (assignment in list) {
                    val downloadNeeded = needToDownloadAssignmentFile(assignment, rec)
                    if (downloadNeeded) {
                        amountToDownload += assignment.filesize.toDouble()
                        numMissingXapiResults++
                        prunedList.add(assignment)
                    }
                }

                // The prompt appears only when at least one assignment needs a download and the
                // total size is above zero.
                if (numMissingXapiResults > 0 && amountToDownload > 0.0) {
                    dialogArgs.putString(
                        "title",
                        rec.phrases.getPhrase("general_sync")
                    )
                    // {2} is the size in megabytes, given to two decimals. For example, 3145728
                    // bytes becomes "3.00". String.format uses the default locale, so the decimal
                    // separator can differ.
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
                        CustomDialogFragment.newInstance(34, dialogArgs)
                    customDialogFragment.subscribeToDialogEvents { which, _ ->
                        // "yes" downloads the missing assignment files
                        if (which == 0) {
                            Thread {
                                syncAssignmentFiles(rec, prunedList)
                            }.start()
                        }
                    }
                    val prevFrag =
                        (rec.activeActivity as OnPointFragmentActivity)
                            .supportFragmentManager.findFragmentByTag("dialog" + 34)
                    // Any earlier dialog with the same tag is removed first, so only one copy of
                    // this prompt is shown.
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
        // Every failure here is swallowed, so the error view may not appear at all.
        try {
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
        // Walks the history from newest to oldest, so the match is the most recent page whose URL
        // holds the prefix. The loop stops at the first match, and if nothing matches the view
        // does not move.
        val history = browser.copyBackForwardList()
        var i = history.size-1
        while (i > -1){

            val item = history.getItemAtIndex(i)
            val historyItemUrl = item.url
            if (DBG) {
                log(LOG_TAG, "Checking webview history " + i + " : " + historyItemUrl)
            }
            // An empty filePathPrefix matches every URL. The newest entry would then match, with
            // an offset of 0.
            if (historyItemUrl.contains(filePathPrefix)) {
                if (DBG) {
                    log(
                        LOG_TAG, "Navigating to history item " + i + " : " + historyItemUrl
                                + " (by going back " + (i - (history.size - 1)) + " steps)"
                    )
                }
                val indexBeforeBackOrForward = browser.copyBackForwardList().currentIndex
                // The offset is never positive. With 5 history entries and a match at index 2,
                // this is goBackOrForward(-2). A match at the last index gives 0, which stays put.
                browser.goBackOrForward(i - (history.size - 1))
                val indexAfterBackOrForward = browser.copyBackForwardList().currentIndex
                // If the index is unchanged, we manually make calls to go back one step at a time
                if(indexBeforeBackOrForward == indexAfterBackOrForward){
                    if (DBG) {
                        log(LOG_TAG, "Index was unchanged, so we're making " + kotlin.math.abs((i - (history.size - 1))) + " separate goBack() calls")
                    }
                    for(goBackCount in 0 until kotlin.math.abs((i - (history.size - 1)))){
                        if (DBG) {
                            log(LOG_TAG, "Index was unchanged, so we're making individual goBack() calls #"+goBackCount)
                        }
                        browser.goBack()
                    }
                }
                break
            }
            i--
        }
    }


    fun dismissSyncingDialog(){
        if (DBG) {
            log(LOG_TAG, "dismissSyncingDialog() called")
        }
        try {
            // Does nothing if no fragment with this tag is attached.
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


}
