/*
 * Runs one of four start, restart or decline steps of GDPRAcceptanceCheckDialog against the stored
 * dialog, as a Runnable that can be posted.
 */
package com.garsavo.opmw.ui;

// restartAppAndDismiss, startAppOnUiThread, runDeclineOnUiThread, restartWithDeclineMessage
public final class GDPRDialogRunnable implements Runnable {
    public final GDPRAcceptanceCheckDialog dialog;
    public final int action;

    public GDPRDialogRunnable(GDPRAcceptanceCheckDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Codes 0 to 2 select restartAppAndDismiss, startAppOnUiThread and runDeclineOnUiThread in
        // that order; any other code selects restartWithDeclineMessage.
        switch (this.action) {
            case 0:
                GDPRAcceptanceCheckDialog$onActivityCreated$2.restartAppAndDismiss(this.dialog);
                return;
            case 1:
                GDPRAcceptanceCheckDialog$onActivityCreated$2.startAppOnUiThread(this.dialog);
                return;
            case 2:
                GDPRAcceptanceCheckDialog$onActivityCreated$2.runDeclineOnUiThread(this.dialog);
                return;
            default:
                GDPRAcceptanceCheckDialog$onActivityCreated$2.restartWithDeclineMessage(this.dialog);
        }
    }
}
