/*
 * Runnable that applies one string to a ShortcutFragment through one of five helpers, which either
 * load it as an action URL or open it in the browser.
 */
package com.garsavo.opmw.ui;

// ShortcutFragment callbacks that take a single string
public final class ShortcutStringRunnable implements Runnable {
    public final ShortcutFragment fragment;
    public final String text;
    public final int action;

    public ShortcutStringRunnable(ShortcutFragment fragment, String text, int action) {
        this.action = action;
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public final void run() {
        // Code 0 uses ShortcutFragment.loadActionUrl. Codes 1 to 3 use loadUrlInBrowser of
        // JavaScriptInterface, the getData response helper and the handleUrl result helper, in
        // that order. Any other code uses the handleUrl result's loadActionUrl.
        switch (this.action) {
            case 0:
                ShortcutFragment.loadActionUrl(this.fragment, this.text);
                return;
            case 1:
                ShortcutFragment.JavaScriptInterface.loadUrlInBrowser(this.fragment, this.text);
                return;
            case 2:
                ShortcutFragment$JavaScriptInterface$getData$response$1.loadUrlInBrowser(this.fragment, this.text);
                return;
            case 3:
                ShortcutFragment$onActivityCreated$4$handleUrl$result$1.loadUrlInBrowser(this.fragment, this.text);
                return;
            default:
                ShortcutFragment$onActivityCreated$4$handleUrl$result$1.loadActionUrl(this.fragment, this.text);
        }
    }
}
