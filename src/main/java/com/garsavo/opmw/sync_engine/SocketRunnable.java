/*
 * Wraps one of three SyncManager socket-task steps as a Runnable, chosen by kind: 0 runs
 * lambdaConnectToSocket, 1 runs lambdaDoInBackground, and any other value runs
 * lambdaDoInBackgroundFallback, each with the stored manager.
 */
package com.garsavo.opmw.sync_engine;

public final class SocketRunnable implements Runnable {
    // Selects which socket task step run() performs
    public final int kind;
    public final SyncManager manager;

    public SocketRunnable(SyncManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SyncManager$connectToSocket$socketTask$1.lambdaConnectToSocket(this.manager);
                return;
            case 1:
                SyncManager$connectToSocket$socketTask$1$doInBackground$1.lambdaDoInBackground(this.manager);
                return;
            default:
                // Any kind other than 0 or 1, including negative values, reaches this fallback
                // step.
                SyncManager$connectToSocket$socketTask$1$doInBackground$1.lambdaDoInBackgroundFallback(this.manager);
                return;
        }
    }
}
