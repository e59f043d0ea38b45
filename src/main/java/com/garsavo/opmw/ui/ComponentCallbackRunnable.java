/*
 * Posts one of two unrelated jobs, each needing a different owner object that is held under the
 * common ComponentCallbacks type.
 */
package com.garsavo.opmw.ui;

import android.content.ComponentCallbacks;

import com.garsavo.opmw.ApplicationState;

// sendTokenToGateway, showUploadFileDialogSafely
public final class ComponentCallbackRunnable implements Runnable {
    public final ComponentCallbacks callbacks;
    public final int action;

    public ComponentCallbackRunnable(ComponentCallbacks callbacks, int action) {
        this.action = action;
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        // The stored object must match the code: 0 needs an ApplicationState and any other code a
        // MyFilesFragment, or the cast throws ClassCastException.
        switch (this.action) {
            case 0:
                StartActivity.PushTokenListener.sendTokenToGateway((ApplicationState) this.callbacks);
                return;
            default:
                MyFilesFragment.showUploadFileDialogSafely((MyFilesFragment) this.callbacks);
        }
    }
}
