/*
 * Plays a page's full-screen video in place of the activity's details frame: given a FrameLayout
 * whose focused child is a VideoView, onShowCustomView swaps the details frame out of the parent
 * LinearLayout for that container and starts playback. Completion or error stops the video, hides
 * the container and puts the details frame back. mCustomView marks a video as showing: while it is
 * set, new show requests are refused, and onHideCustomView clears it.
 */
package com.garsavo.opmw.containers;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.garsavo.opmw.R;

public class VideoPlayerChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final boolean DBG = false;
    private static final String LOG_TAG = "VideoPlayerChromeClient";
    /**
     * Looked up as R.id.parent on each show and cast to LinearLayout wherever views are swapped.
     */
    private View mContentView;
    private VideoView mCustomVideoView;
    private FrameLayout mCustomViewContainer;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;
    private Activity activity;
    /**
     * The R.id.details frame, removed while a video plays and appended again afterwards.
     */
    private View mFragmentFrame;

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * onHideCustomView clears the video view and mCustomView but keeps mCustomViewContainer, which
     * is why the container can still be removed after that call.
     */
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        this.mCustomViewContainer.setVisibility(View.GONE);
        onHideCustomView();
        ((LinearLayout) this.mContentView).removeView(this.mCustomViewContainer);
        ((LinearLayout) this.mContentView).addView(this.mFragmentFrame);
        this.mFragmentFrame.setVisibility(View.VISIBLE);
    }

    public boolean onConsoleMessage(ConsoleMessage cm) {
        return super.onConsoleMessage(cm);
    }

    /**
     * Returning true marks the error as handled, so the completion listener is not called as well.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.mCustomViewContainer.setVisibility(View.GONE);
        onHideCustomView();
        ((LinearLayout) this.mContentView).removeView(this.mCustomViewContainer);
        ((LinearLayout) this.mContentView).addView(this.mFragmentFrame);
        this.mFragmentFrame.setVisibility(View.VISIBLE);
        return true;
    }

    public void onHideCustomView() {
        if (this.mCustomView != null) {
            this.mCustomVideoView.stopPlayback();
            this.mCustomVideoView.setVisibility(View.GONE);
            this.mCustomViewContainer.removeView(this.mCustomVideoView);
            this.mCustomVideoView = null;
            this.mCustomViewContainer.setVisibility(View.GONE);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mContentView.setVisibility(View.VISIBLE);
            this.mCustomView.setVisibility(View.GONE);
            this.mCustomView = null;
        }
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // While a video is already showing, the new request is refused by telling its callback at
        // once that the view is hidden.
        if (this.mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        if (view instanceof FrameLayout) {
            this.mCustomViewContainer = (FrameLayout) view;
            this.mCustomViewCallback = callback;
            this.mContentView = (LinearLayout) getActivity().findViewById(R.id.parent);
            this.mFragmentFrame = (FrameLayout) getActivity().findViewById(R.id.details);
            // If the focused child is not a VideoView, the container and callback are stored but
            // mCustomView stays null, so nothing is shown and later requests are not refused.
            if (this.mCustomViewContainer.getFocusedChild() instanceof VideoView) {
                this.mCustomVideoView = (VideoView) this.mCustomViewContainer.getFocusedChild();
                this.mCustomView = view;
                this.mFragmentFrame.setVisibility(View.GONE);
                ((LinearLayout) this.mContentView).removeView(this.mFragmentFrame);
                ((LinearLayout) this.mContentView).addView(this.mCustomViewContainer);
                this.mCustomViewContainer.setVisibility(View.VISIBLE);
                this.mCustomVideoView.setOnCompletionListener(this);
                this.mCustomVideoView.setOnErrorListener(this);
                this.mCustomVideoView.start();
            }
        }
    }

    /**
     * Replaces the activity through which the next show looks up its parent and details views.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public VideoPlayerChromeClient(Activity activity) {
        this.activity = activity;
    }

    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        super.onConsoleMessage(message, lineNumber, sourceID);
    }
}
