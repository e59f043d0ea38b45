/*
 * Relays dialog button presses back to AssignmentRatingTouchListener, so the stored touch listener
 * gets the button index and extras of the dialog it is paired with.
 */
package com.garsavo.opmw.ui;

import android.os.Bundle;

import com.garsavo.opmw.containers.DialogEventListener;

// Dialog button callbacks of AssignmentFragment's anonymous class
public final class AssignmentDialogListener implements DialogEventListener {
    public final AssignmentRatingTouchListener touchListener;
    public final int action;

    public AssignmentDialogListener(AssignmentRatingTouchListener touchListener, int type) {
        this.action = type;
        this.touchListener = touchListener;
    }

    @Override
    public final void onButtonClicked(int buttonIndex, Bundle extras) {
        // Code 0 goes to dispatchTouchCallback0; all other codes go to dispatchTouchCallback1.
        switch (this.action) {
            case 0:
                AssignmentRatingTouchListener.dispatchTouchCallback0(this.touchListener, buttonIndex, extras);
                return;
            default:
                AssignmentRatingTouchListener.dispatchTouchCallback1(this.touchListener, buttonIndex, extras);
        }
    }
}
