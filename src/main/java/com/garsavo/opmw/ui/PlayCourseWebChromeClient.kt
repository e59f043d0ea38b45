/*
 * Adapts the video-enabled chrome client for the course player, passing null as its fifth
 * constructor argument and discarding page-load progress updates through an empty override.
 */
package com.garsavo.opmw.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.garsavo.opmw.containers.VideoEnabledWebChromeClient
import com.garsavo.opmw.containers.VideoEnabledWebView

class PlayCourseWebChromeClient(nonVideoView: View, videoContainer: ViewGroup, loadingView: View, webView: VideoEnabledWebView, activity: Activity )
    : VideoEnabledWebChromeClient(nonVideoView, videoContainer, loadingView, webView, null, activity) {
    override fun onProgressChanged(view: WebView, progress: Int){}
}
