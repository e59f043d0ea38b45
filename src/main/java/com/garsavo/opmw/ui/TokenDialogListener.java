/*
 * Adapts two dialog interfaces to TokenAuthenticationFragment: button presses go to
 * handleSharedDialogResult, and the created Dialog goes to storeDialog. There is no action code,
 * so one instance serves both callbacks for the same fragment.
 */
package com.garsavo.opmw.ui;

import android.app.Dialog;
import android.os.Bundle;

import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;

// onButtonClicked and onReceiveDialog
public final class TokenDialogListener implements DialogEventListener, DialogDataListener {
    public final TokenAuthenticationFragment fragment;

    public TokenDialogListener(TokenAuthenticationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onButtonClicked(int buttonIndex, Bundle extras) {
        TokenAuthenticationFragment.handleSharedDialogResult(this.fragment, buttonIndex, extras);
    }

    @Override
    public void onReceiveDialog(Dialog dialog) {
        TokenAuthenticationFragment.storeDialog(this.fragment, dialog);
    }
}
