package com.garsavo.opmw.ui;

import android.os.Bundle;

import com.garsavo.opmw.containers.DialogEventListener;

// Dialog button callbacks of AssignmentFragment's anonymous class
public final class AssignmentDialogListener implements DialogEventListener {
    public final AssignmentFragment$6 fragment;
    public final int action;

    public AssignmentDialogListener(AssignmentFragment$6 fragment, int type) {
        this.action = type;
        this.fragment = fragment;
    }

    @Override
    public final void onButtonClicked(int buttonIndex, Bundle extras) {
        // Only code 0 selects dispatchTouchCallback0; any other code runs dispatchTouchCallback1.
        // The button index and extras pass through unchanged.
        switch (this.action) {
            case 0:
                AssignmentFragment$6.dispatchTouchCallback0(this.fragment, buttonIndex, extras);
                return;
            default:
                AssignmentFragment$6.dispatchTouchCallback1(this.fragment, buttonIndex, extras);
        }
    }
}
