/*
 * Runnable that runs one of two ShortcutFragment sync steps: runSyncPromptDialog or
 * runNotifyPageOfLatestSync.
 */
package com.garsavo.opmw.ui;

// runSyncPromptDialog, runNotifyPageOfLatestSync
public final class ShortcutRunnable implements Runnable {
    public final ShortcutFragment fragment;
    public final int action;

    public ShortcutRunnable(ShortcutFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Code 0 runs the prompt; any other code runs the notify step.
        switch (this.action) {
            case 0:
                ShortcutFragment.runSyncPromptDialog(this.fragment);
                return;
            default:
                ShortcutFragment.runNotifyPageOfLatestSync(this.fragment);
        }
    }
}
