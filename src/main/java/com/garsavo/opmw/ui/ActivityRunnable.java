/*
 * Runs one of two static OnPointFragmentActivity steps when posted, picked by the action code
 * given at construction.
 */
package com.garsavo.opmw.ui;

// OnPointFragmentActivity.checkContentFragment / showGdprDialog
public final class ActivityRunnable implements Runnable {
    public final OnPointFragmentActivity activity;
    public final int action;

    public ActivityRunnable(OnPointFragmentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Code 0 runs checkContentFragment; any other code runs showGdprDialog.
        switch (this.action) {
            case 0:
                OnPointFragmentActivity.checkContentFragment(this.activity);
                return;
            default:
                OnPointFragmentActivity.showGdprDialog(this.activity);
        }
    }
}
