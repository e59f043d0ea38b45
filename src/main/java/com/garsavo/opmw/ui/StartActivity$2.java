package com.garsavo.opmw.ui;

import com.google.android.gms.tasks.OnSuccessListener;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.util.Logger;

import java.util.concurrent.ExecutorService;

/**
 * Handles a successful push token fetch. It stores the token and, when updateServer is set,
 * forwards it to the gateway on the executor instead of the callback thread.
 */
class StartActivity$2 implements OnSuccessListener<String> {

    final boolean updateServer;
    final ExecutorService executor;
    final ApplicationState rec;

    public StartActivity$2(boolean updateServer, ExecutorService executor, ApplicationState rec) {
        this.updateServer = updateServer;
        this.executor = executor;
        this.rec = rec;
    }

    public static void sendTokenToGateway(ApplicationState rec) {
        sendToken(rec);
    }

    private static void sendToken(ApplicationState rec) {
        // A forwarding failure is swallowed; the stored token stays in place.
        try {
            StartActivity.forwardPushIdToGateway(rec, StartActivity.getRegistrationToken());
            Logger.log("StartActivity", "Token sent to gateway: " + StartActivity.getRegistrationToken());
        } catch (Exception e) {

        }

    }

    @Override
    public void onSuccess(String token) {

        //save the token
        StartActivity.setRegistrationToken(token);

        Logger.log("StartActivity","Token obtained: "+StartActivity.getRegistrationToken());

        //send the token to the gateway if requested
        if (updateServer) {
            //execute in background
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    sendToken(rec);
                }

            });
        }

    }
}
