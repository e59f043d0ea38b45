/*
 * Click listener for two ShortcutFragment buttons, one for the update prompt and one for resuming.
 */
package com.garsavo.opmw.ui;

import android.view.View;

// onPromptUpdateClick, onResumeClick
public final class ShortcutClickListener implements View.OnClickListener {
    public final ShortcutFragment fragment;
    public final int action;

    public ShortcutClickListener(ShortcutFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Code 0 runs onPromptUpdateClick; any other code runs onResumeClick, and each gets the
        // clicked view.
        switch (this.action) {
            case 0:
                ShortcutFragment.onPromptUpdateClick(this.fragment, view);
                return;
            default:
                ShortcutFragment.onResumeClick(this.fragment, view);
        }
    }
}
