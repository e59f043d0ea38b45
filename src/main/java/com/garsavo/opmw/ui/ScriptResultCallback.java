/*
 * WebView ValueCallback that holds no target object, only a code that picks a static
 * logCallbackValue helper.
 */
package com.garsavo.opmw.ui;

import android.webkit.ValueCallback;

// Passes script results to the logCallbackValue helpers of ShortcutFragment
public final class ScriptResultCallback implements ValueCallback {
    public final int action;

    public ScriptResultCallback(int type) {
        this.action = type;
    }

    @Override
    public final void onReceiveValue(Object value) {
        int type = this.action;
        // The cast runs before the switch, so every code requires the result to be a String or
        // null.
        String result = (String) value;
        // Code 0 logs through JavaScriptInterface, 1 through the getData response helper, and any
        // other value through the handleUrl result helper.
        switch (type) {
            case 0:
                ShortcutFragment.JavaScriptInterface.logCallbackValue(result);
                return;
            case 1:
                ShortcutFragment$JavaScriptInterface$getData$response$1.logCallbackValue(result);
                return;
            default:
                ShortcutFragment$onActivityCreated$4$handleUrl$result$1.logCallbackValue(result);
        }
    }
}
