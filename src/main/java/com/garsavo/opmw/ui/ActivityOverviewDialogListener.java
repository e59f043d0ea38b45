/*
 * Forwards dialog button presses to one of two static handlers of ActivityOverviewFragment, chosen
 * by the action code fixed at construction; the button index and extras pass through unchanged.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;

import com.garsavo.opmw.containers.DialogEventListener;

// Dialog button callbacks of ActivityOverviewFragment
public final class ActivityOverviewDialogListener implements DialogEventListener {
    public final ActivityOverviewFragment fragment;
    public final int action;

    public ActivityOverviewDialogListener(ActivityOverviewFragment fragment, int type) {
        this.action = type;
        this.fragment = fragment;
    }

    @Override
    public final void onButtonClicked(int buttonIndex, Bundle extras) {
        // Code 0 picks dispatchLoadFinished0; every other value, not just 1, falls to
        // dispatchLoadFinished1.
        switch (this.action) {
            case 0:
                ActivityOverviewFragment.dispatchLoadFinished0(this.fragment, buttonIndex, extras);
                return;
            default:
                ActivityOverviewFragment.dispatchLoadFinished1(this.fragment, buttonIndex, extras);
        }
    }
}
