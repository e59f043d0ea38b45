/*
 * Forwards request results to the fragment's browser: data goes to a JavaScript callback, and
 * actions that are javascript: commands or http URLs are loaded, while other actions are ignored.
 * Before a URL containing ?token is loaded, the browser cache (including disk files) and all
 * cookies are cleared. That load waits until cookie removal reports completion. Loads and
 * callbacks go through the activity's UI thread and are dropped when the fragment has no activity.
 */
package com.garsavo.opmw.ui

import android.webkit.CookieManager
import android.webkit.ValueCallback
import com.garsavo.opmw.containers.UserEventListener
import com.garsavo.opmw.util.Logger
import org.json.JSONObject

class HandleUrlResultListener(
    private val fragment: ShortcutFragment,
    private val cm: CookieManager,
    private val callbackJSFun: String,
) : UserEventListener {
    override fun onDataReady(jsonFormat: String?) {
        fragment.activity?.runOnUiThread { evaluateCallbackWithData(fragment, callbackJSFun, jsonFormat) }
    }

    override fun onUserEvent(action: String) {
        if (action.startsWith("javascript:") || action.startsWith("http")) { // If action is a javascript command or an http URL to be loaded

            if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, "Loading url: $action")

            if (action.contains("?token")) {
                fragment.browser.clearCache(true)
                // The load sits in the completion callback of removeAllCookies, so the token URL
                // is visited only after the cookies are gone.
                cm.removeAllCookies {
                    if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, "All cookies deleted prior to visiting a token URL")
                    fragment.activity?.runOnUiThread { loadUrlInBrowser(fragment, action) }
                }
            } else {
                fragment.activity?.runOnUiThread { loadActionUrl(fragment, action) }
            }
        }
    }

    companion object {
        fun loadUrlInBrowser(fragment: ShortcutFragment, action: String) {
            fragment.browser.loadUrl(action)
        }

        private val logCallbackValue: ValueCallback<String> = ValueCallback {
            if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, "Value callback $it")
        }

        @JvmStatic fun evaluateCallbackWithData(
            fragment: ShortcutFragment,
            callbackJSFun: String,
            rawData: String?
        ) {
            // An empty string calls the callback with no argument; any other value is passed as a
            // quoted JavaScript string.
            val data = if (rawData != "") JSONObject.quote(rawData) else ""
            fragment.browser.evaluateJavascript("$callbackJSFun($data);", HandleUrlResultListener.logCallbackValue)
        }

        @JvmStatic fun loadActionUrl(fragment: ShortcutFragment, action: String) = fragment.browser.loadUrl(action)
    }
}
