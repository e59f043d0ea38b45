/*
 * Keeps the navigation of a popup WebView inside that same view. Both overloads log the target,
 * load it into the given view and return true, so the WebView does not handle the navigation
 * itself. The request overload is marked for API N, and the string overload serves older callers.
 */
package com.garsavo.opmw.ui

import android.annotation.TargetApi
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garsavo.opmw.util.Logger

class PopupWebViewClient : WebViewClient() {

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, "The new window from the webview is loading " + request?.url)
        view?.loadUrl(request?.url?.toString() ?: "")
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        if (ShortcutFragment.DBG) Logger.log(ShortcutFragment.LOG_TAG, "The new window from the webview is loading $url")
        view?.loadUrl(url)
        return true
    }
}
