/*
 * Receives the result of one request, keyed by scurl, and writes it into maps that its creator
 * supplies. onDataReady stores the data and caches it per scurl, while onUserEvent stores the
 * action as a file path. Both set the proceed flag to true, so whoever holds readyToProceed can
 * see that a result arrived. Browser work is posted to the activity's UI thread and is skipped
 * when the fragment has no activity.
 */
package com.garsavo.opmw.ui

import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.util.Logger
import org.json.JSONObject

class DataResponseListener(
    private val fragment: ShortcutFragment,
    private val readyToProceed: HashMap<String, Boolean>,
    private val jsonFilePathOrData: HashMap<String, String>,
    private val scurl: String,
    private val useCallback: Boolean,
    private val callbackJSFun: String
) : UserEventListener {

    /**
     * The data is stored before the callback is posted, so evaluateCallbackWithData always finds
     * the data key when it runs from here.
     */
    override fun onDataReady(jsonFormat: String?) {
        if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, "onDataReady for: $scurl")
        readyToProceed["proceed"] = true
        jsonFilePathOrData["data"] = jsonFormat!!
        fragment.lastReqeustData[scurl] = jsonFormat

        if (useCallback) {
            fragment.activity?.runOnUiThread { evaluateCallbackWithData(fragment, callbackJSFun, jsonFilePathOrData) }
        }
    }

    override fun onUserEvent(action: String) {
        // Only javascript: actions are loaded in the browser, but every action is still recorded
        // and marks proceed.
        if (action.startsWith("javascript:")) { // If action is a javascript command to be evaluated
            if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, "Loading url: $action")
            fragment.activity?.runOnUiThread { loadUrlInBrowser(fragment, action) }
        }
        readyToProceed["proceed"] = true
        jsonFilePathOrData["jsonFilePath"] = action
    }

    companion object {
        @JvmStatic fun loadUrlInBrowser(fragment: ShortcutFragment, action: String) {
            fragment.browser.loadUrl(action)
        }

        @JvmStatic fun logCallbackValue(value: String?) {
            if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, "Value callback $value")
        }

        @JvmStatic fun evaluateCallbackWithData(
            fragment: ShortcutFragment,
            callbackJSFun: String,
            jsonFilePathOrData: HashMap<String, String>
        ) {
            // quote turns the data into a JavaScript string literal, so the data {"a":1} with
            // callback cb gives cb("{\"a\":1}");. Without a data key, the callback runs with no
            // argument.
            val data = if (jsonFilePathOrData.containsKey("data")) JSONObject.quote(jsonFilePathOrData["data"]) else ""

            fragment.browser.evaluateJavascript(
                "$callbackJSFun($data);",
                ::logCallbackValue
            )
        }
    }
}
