/*
 * Handles a button in a platform dialog by retrying the auth URL load on the fragment that holds
 * it, passing along the stored name and the dialog's button id.
 */
package com.garsavo.opmw.ui;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

// retryLoadAuthUrl (TokenAuthenticationFragment + GDPRAcceptanceCheckDialog)
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final String name;
    public final Fragment fragment;
    public final int action;

    public DialogClickListener(int action, Fragment fragment, String name) {
        this.action = action;
        this.fragment = fragment;
        this.name = name;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Code 0 expects a GDPRAcceptanceCheckDialog and any other code a
        // TokenAuthenticationFragment; a fragment of the other kind fails the cast.
        switch (this.action) {
            case 0:
                GDPRAcceptanceCheckDialog.retryLoadAuthUrl((GDPRAcceptanceCheckDialog) this.fragment, this.name, dialogInterface, which);
                return;
            default:
                TokenAuthenticationFragment.retryLoadAuthUrl((TokenAuthenticationFragment) this.fragment, this.name, dialogInterface, which);
        }
    }
}
