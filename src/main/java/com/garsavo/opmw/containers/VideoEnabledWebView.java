package com.garsavo.opmw.containers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView for course players. With a VideoEnabledWebChromeClient set, it answers the page script's
 * _VideoEnabledWebView.notifyVideoEnd() by leaving the full-screen video view.
 */
public class VideoEnabledWebView extends WebView {

    private VideoEnabledWebChromeClient videoEnabledWebChromeClient;
    private boolean addedJavascriptInterface;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client instanceof VideoEnabledWebChromeClient) {
            videoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
            if (!addedJavascriptInterface) {
                addJavascriptInterface(new JavascriptBridge(), "_VideoEnabledWebView");
                addedJavascriptInterface = true;
            }
        }
        super.setWebChromeClient(client);
    }

    public class JavascriptBridge {
        @android.webkit.JavascriptInterface
        public void notifyVideoEnd() {
            // Called from the page's script thread; the view work runs on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (videoEnabledWebChromeClient != null) videoEnabledWebChromeClient.onHideCustomView();
                }
            });
        }
    }
}
