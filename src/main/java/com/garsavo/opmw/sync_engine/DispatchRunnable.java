/*
 * Wraps one of two deferred static calls, with its receiver and two arguments, so it can be posted
 * as a Runnable. run() casts the stored objects to whatever the chosen call expects. Kind 0 calls
 * Downloader$7$1.lambdaShowEncryptingMessage with a ProgressDialog and an ApplicationState; any
 * other kind calls SyncManager.lambdaRunDelayedSync with a Bundle and a HandlerThread.
 */
package com.garsavo.opmw.sync_engine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.HandlerThread;

import com.garsavo.opmw.ApplicationState;

public final class DispatchRunnable implements Runnable {
    // Selects which deferred call run() performs
    public final int kind;
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    public DispatchRunnable(Object target, int kind, Object firstArg, Object secondArg) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ProgressDialog progressDialog = (ProgressDialog) this.firstArg;
                ApplicationState applicationState = (ApplicationState) this.secondArg;
                Downloader$7$1.lambdaShowEncryptingMessage((Downloader$7$1) this.target, progressDialog, applicationState);
                return;
            default:
                // Every kind other than 0 lands here, so target, firstArg and secondArg must be a
                // SyncManager, a Bundle and a HandlerThread, or the casts throw
                // ClassCastException.
                Bundle bundle = (Bundle) this.firstArg;
                HandlerThread handlerThread = (HandlerThread) this.secondArg;
                SyncManager.lambdaRunDelayedSync((SyncManager) this.target, bundle, handlerThread);
                return;
        }
    }
}
