/*
 * WebView ValueCallback that hands an asynchronous result back to the fragment stored at
 * construction.
 */
package com.garsavo.opmw.ui;

import android.webkit.ValueCallback;

import androidx.fragment.app.Fragment;

// onReceiveValue callbacks: GDPRAcceptanceCheckDialog (logCookieRemoved), ShortcutFragment (storeLocationHash)
public final class FragmentValueCallback implements ValueCallback {
    public final Fragment fragment;
    public final int action;

    public FragmentValueCallback(Fragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The value's type depends on the code: 0 expects a Boolean for GDPRAcceptanceCheckDialog,
        // and other codes expect a String for ShortcutFragment. A null value passes either cast.
        switch (this.action) {
            case 0:
                GDPRAcceptanceCheckDialog.logCookieRemoved((GDPRAcceptanceCheckDialog) this.fragment, (Boolean) value);
                return;
            default:
                ShortcutFragment$onActivityCreated$4.storeLocationHash((ShortcutFragment) this.fragment, (String) value);
        }
    }
}
