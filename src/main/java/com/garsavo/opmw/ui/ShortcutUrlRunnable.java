/*
 * Runnable that passes a pair of strings to one of two ShortcutFragment helpers that send data
 * back to the page.
 */
package com.garsavo.opmw.ui;

// ShortcutFragment callbacks that take two strings
public final class ShortcutUrlRunnable implements Runnable {
    public final ShortcutFragment fragment;
    public final String first;
    public final String second;
    public final int action;

    public ShortcutUrlRunnable(ShortcutFragment fragment, String first, String second, int action) {
        this.action = action;
        this.fragment = fragment;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Code 0 sends the pair to JavaScriptInterface.returnDataToPage; any other code sends it
        // to the handleUrl result's evaluateCallbackWithData. Order matters: first is passed as
        // the url argument and second as data.
        switch (this.action) {
            case 0: {
                String url = this.first;
                String data = this.second;
                ShortcutFragment.JavaScriptInterface.returnDataToPage(this.fragment, url, data);
                return;
            }
            default: {
                String url = this.first;
                String data = this.second;
                ShortcutFragment$onActivityCreated$4$handleUrl$result$1.evaluateCallbackWithData(this.fragment, url, data);
            }
        }
    }
}
