/*
 * Moves a page's full-screen video into the activity's video ViewGroup and back. onShowCustomView
 * hides the non-video view, adds the supplied FrameLayout beneath the video group's other children
 * and wires the close button; onHideCustomView reverses those steps. isVideoFullscreen,
 * videoViewContainer and videoViewCallback are set together on show and cleared together on hide,
 * so hide does nothing unless a show ran first. A focused VideoView gets this class as its
 * MediaPlayer listener, so completion hides the video; a focused SurfaceView instead gets injected
 * JavaScript. Permission requests are granted only for a localhost origin.
 */
package com.garsavo.opmw.containers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garsavo.opmw.R;

public class VideoEnabledWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Request codes for ActivityCompat.requestPermissions.
     */
    public static final int REQUEST_MODIFY_AUDIO_PERMISSION = 250;
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    public static final int REQUEST_RECORD_VIDEO_PERMISSION = 300;
    private static final boolean DBG = false;
    private static final String LOG_TAG = "VideoEnabledWebChromeClient";
    /**
     * Set only by the six-argument constructor; onShowFileChooser uses it as the target of
     * permission requests.
     */
    private Activity activity;
    private View activityNonVideoView;
    /**
     * Made visible on show and set to GONE on hide; it may hold a view with id closebtn.
     */
    private ViewGroup activityVideoView;
    private boolean isVideoFullscreen;
    /**
     * Optional; when null the platform's default progress view is used.
     */
    private View loadingView;
    /**
     * Null in all but the six-argument constructor, and while null the JavaScript end-of-video
     * hook is skipped.
     */
    private VideoEnabledWebView webView;

    private ToggledFullscreenCallback toggledFullscreenCallback;
    private CustomViewCallback videoViewCallback;
    private FrameLayout videoViewContainer;
    private CellCastJSInterface jsni;

    /**
     * Called with true after a show completes and with false after a hide.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    public VideoEnabledWebChromeClient() {
    }

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = null;
        this.webView = null;
        this.isVideoFullscreen = false;
    }

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = null;
        this.isVideoFullscreen = false;
    }

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView, CellCastJSInterface jsni, Activity activity) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
        this.jsni = jsni;
        this.isVideoFullscreen = false;
        this.activity = activity;
    }

    /**
     * Makes the loading view visible every time it is requested; onPrepared hides it again once
     * the player is ready.
     */
    public View getVideoLoadingProgressView() {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
            return this.loadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    public boolean isVideoFullscreen() {
        return this.isVideoFullscreen;
    }

    /**
     * Returns true only when it has just left full screen, so the caller can skip its own back
     * handling; otherwise false.
     */
    public boolean onBackPressed() {
        if (this.isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * End of playback leaves full screen just as the close button does.
     */
    public void onCompletion(MediaPlayer mp) {
        onHideCustomView();
    }

    public void onHideCustomView() {
        // The flag guard makes repeat calls harmless: if the close button and completion both
        // fire, only the first one restores the views.
        if (this.isVideoFullscreen) {
            this.activityVideoView.setVisibility(View.GONE);
            this.activityVideoView.removeView(this.videoViewContainer);
            this.activityNonVideoView.setVisibility(View.VISIBLE);
            // The callback is told the view was hidden only when it exists and its class name does
            // not contain ".chromium."; otherwise it is just dropped.
            if (!(this.videoViewCallback == null || this.videoViewCallback.getClass().getName().contains(".chromium."))) {
                this.videoViewCallback.onCustomViewHidden();
            }
            // Reset before the listener is notified, so a listener that checks isVideoFullscreen()
            // already sees false.
            this.isVideoFullscreen = false;
            this.videoViewContainer = null;
            this.videoViewCallback = null;
            if (this.toggledFullscreenCallback != null) {
                this.toggledFullscreenCallback.toggledFullscreen(false);
            }
        }
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    public void onPermissionRequest(PermissionRequest request) {
        if ("localhost".equals(request.getOrigin().getHost())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    public void onPrepared(MediaPlayer mp) {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Views that are not a FrameLayout are ignored, with no state change and no fullscreen
     * callback. Both activity views must be set, which the no-argument constructor does not do.
     */
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (view instanceof FrameLayout) {
            FrameLayout container = (FrameLayout) view;
            View focusedChild = container.getFocusedChild();
            this.isVideoFullscreen = true;
            this.videoViewContainer = container;
            this.videoViewCallback = callback;
            this.activityNonVideoView.setVisibility(View.GONE);
            // Index 0 with MATCH_PARENT both ways puts the video beneath the other children, such
            // as the close button.
            this.activityVideoView.addView(this.videoViewContainer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.activityVideoView.setVisibility(View.VISIBLE);
            // Looked up inside the video group; if it is absent, only back or playback completion
            // leaves full screen.
            ImageButton closeButton = (ImageButton) this.activityVideoView.findViewById(R.id.closebtn);
            if (closeButton != null) {
                closeButton.setOnClickListener(v -> onHideCustomView());
            }
            if (focusedChild instanceof VideoView) {
                VideoView videoView = (VideoView) focusedChild;
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            } else if (!(this.webView == null || this.webView.getSettings().getJavaScriptEnabled() == false || !(focusedChild instanceof SurfaceView))) {
                // The script takes the page's first video element and, if it is not the one hooked
                // last, adds an 'ended' listener calling _VideoEnabledWebView.notifyVideoEnd(); a
                // var declaration without a value keeps the earlier global, so the same element is
                // not hooked twice.
                this.webView.loadUrl("javascript:var _ytrp_html5_video_last;var _ytrp_html5_video = document.getElementsByTagName('video')[0];if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {" + "_ytrp_html5_video_last = _ytrp_html5_video;" + "function _ytrp_html5_video_ended() {" + "_VideoEnabledWebView.notifyVideoEnd();" + "}" + "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);" + "}");
            }
            if (this.toggledFullscreenCallback != null) {
                this.toggledFullscreenCallback.toggledFullscreen(true);
            }
        }
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // All missing permissions go out in one request, under the request code of the first
        // missing one.
        List<String> missing = new ArrayList<>();
        int requestCode = 0;
        if (ContextCompat.checkSelfPermission(webView.getContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            requestCode = REQUEST_MODIFY_AUDIO_PERMISSION;
        }
        if (ContextCompat.checkSelfPermission(webView.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
            // Example: with only RECORD_AUDIO and CAMERA missing, requestCode is still 0 after the
            // first check and becomes 200 here, and both permissions go out under 200.
            if (requestCode == 0) requestCode = REQUEST_RECORD_AUDIO_PERMISSION;
        }
        if (ContextCompat.checkSelfPermission(webView.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
            if (requestCode == 0) requestCode = REQUEST_RECORD_VIDEO_PERMISSION;
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this.activity, missing.toArray(new String[0]), requestCode);
        }
        return true;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    /**
     * The requested orientation is ignored; the view is handled like the two-argument form.
     */
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
