/*
 * Runs one of three static handlers of LoginScreen$15 against the stored instance, as a Runnable
 * that can be posted.
 */
package com.garsavo.opmw.ui;

// Runnables of LoginScreen's anonymous callback
public final class LoginRunnable implements Runnable {
    public final LoginScreen$15 target;
    public final int action;

    public LoginRunnable(LoginScreen$15 target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // Codes 0 and 1 pick invokeLambda0 and invokeLambda1; any other value picks invokeLambda2.
        switch (this.action) {
            case 0:
                LoginScreen$15.invokeLambda0(this.target);
                return;
            case 1:
                LoginScreen$15.invokeLambda1(this.target);
                return;
            default:
                LoginScreen$15.invokeLambda2(this.target);
        }
    }
}
