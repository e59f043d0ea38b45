/*
 * Runnable that carries a target, a string and an untyped payload for three ShortcutFragment
 * steps. The constructor used decides what the target and payload hold.
 */
package com.garsavo.opmw.ui;

import android.webkit.WebView;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

// LoadShortcutTask post-execute, getData response and onActivityCreated WebView callbacks
public final class ShortcutLoadRunnable implements Runnable {
    public final Object target;
    public final Object payload;
    public final String text;
    public final int action;

    /**
     * The Serializable payload must be a File for code 0 or a HashMap for code 1, since run casts
     * it to one of those.
     */
    public ShortcutLoadRunnable(ShortcutFragment fragment, String text, Serializable data, int action) {
        this.action = action;
        this.target = fragment;
        this.text = text;
        this.payload = data;
    }

    /**
     * Fixes code 2, so the payload is always a WebView and the target the
     * ShortcutFragment$onActivityCreated$4 instance.
     */
    public ShortcutLoadRunnable(ShortcutFragment$onActivityCreated$4 fragment, WebView webView, String token) {
        this.action = 2;
        this.target = fragment;
        this.payload = webView;
        this.text = token;
    }

    @Override
    public final void run() {
        // The casts happen only here, so a payload of the wrong type shows up when the Runnable
        // runs, not when it is built.
        switch (this.action) {
            case 0: {
                String text = this.text;
                File file = (File) this.payload;
                ShortcutFragment.LoadShortcutTask.invokePostExecute((ShortcutFragment) this.target, text, file);
                return;
            }
            case 1: {
                String text = this.text;
                HashMap map = (HashMap) this.payload;
                ShortcutFragment$JavaScriptInterface$getData$response$1.evaluateCallbackWithData((ShortcutFragment) this.target, text, map);
                return;
            }
            default: {
                WebView webView = (WebView) this.payload;
                String text = this.text;
                ShortcutFragment$onActivityCreated$4.invokeRunFinished((ShortcutFragment$onActivityCreated$4) this.target, webView, text);
            }
        }
    }
}
