package com.garsavo.opmw.ui;

import android.content.Intent;

import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.db.OPRepository;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;

/**
 * Runs off the UI thread and wipes the signed-in user's local state: session files, cookies,
 * databases and saved credentials. It then restarts at StartActivity. When isUserInitiated is
 * false, a wipe request is also sent to the server for each database removed.
 */
class LoginScreen$15 implements Runnable {
    final LoginScreen loginScreen;
    final boolean isUserInitiated;

    public LoginScreen$15(LoginScreen loginScreen, boolean isUserInitiated) {
        this.loginScreen = loginScreen;
        this.isUserInitiated = isUserInitiated;
    }

    @Override
    public void run() {
        loginScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginScreen.showDialog(20);
            }
        });
        loginScreen.doLogout();
        FileUtils.deleteWorkDirectory(LoginScreen.getApplicationState(loginScreen));
        FileUtils.deleteDirectory(Path.THUMBNAIL_DIRECTORY);
        SessionUtils.deleteCookies(LoginScreen.getApplicationState(loginScreen));
        String newDB = "";
        String oldDB = "";
        // Sync is stopped before tables are cleared and database files deleted, so it cannot keep
        // writing into them during the wipe.
        if (LoginScreen.getApplicationState(loginScreen) != null && LoginScreen.getApplicationState(loginScreen).syncEngine != null) {
            LoginScreen.getApplicationState(loginScreen).syncEngine.stopSelf();
            LoginScreen.getApplicationState(loginScreen).syncEngine.stopSyncing(true);
        }
        if (LoginScreen.getApplicationState(loginScreen).db != null) {
            oldDB = Converter.INSTANCE.removeProtocol(LoginScreen.getApplicationState(loginScreen).db.getStringCustomerPreference(PrefsUtils.getCustId(LoginScreen.getApplicationState(loginScreen)), "cust_pref_production_url", PrefsUtils.getServer(LoginScreen.getApplicationState(loginScreen)))).replaceAll("/", "");
            newDB = Converter.INSTANCE.removeProtocol(LoginScreen.getApplicationState(loginScreen).db.getStringCustomerPreference(PrefsUtils.getCustId(LoginScreen.getApplicationState(loginScreen)), "cust_pref_staging_url", PrefsUtils.getServer(LoginScreen.getApplicationState(loginScreen)))).replaceAll("/", "");
        }
        // Tables are cleared through a fresh repository before any database file is deleted.
        new OPRepository(LoginScreen.getApplicationState(loginScreen)).getDb().clearAllTables();
        // When the production-URL database exists, it is the one closed and deleted. Otherwise the
        // database named after the saved server is deleted instead.
        if (!oldDB.equals("") && DB.databaseExists(oldDB, LoginScreen.getApplicationState(loginScreen))) {
            LoginScreen.getApplicationState(loginScreen).switchApplicationContext(newDB, PrefsUtils.getUserId(LoginScreen.getApplicationState(loginScreen)), PrefsUtils.getCustId(LoginScreen.getApplicationState(loginScreen)));
            if (!this.isUserInitiated) {
                try {
                    // The request runs on its own thread. This try only covers starting the
                    // thread, not failures inside sendRequest.
                    new Thread(() -> LoginScreen.getApplicationState(loginScreen).connector.sendRequest(Request.getUserWipeURL(LoginScreen.getApplicationState(loginScreen)), 0)).start();
                } catch (Exception e) {
                }
            }
            try {
                LoginScreen.getApplicationState(loginScreen).db.close();
                DB.deleteDatabase(oldDB, LoginScreen.getApplicationState(loginScreen));
                // db is nulled after the delete so later code does not reuse the closed handle.
                LoginScreen.getApplicationState(loginScreen).db = null;
            } catch (Exception e) {
            }
        } else {
            String server = PrefsUtils.getServer(LoginScreen.getApplicationState(loginScreen));
            LoginScreen.getApplicationState(loginScreen).switchApplicationContext(server, PrefsUtils.getUserId(LoginScreen.getApplicationState(loginScreen)), PrefsUtils.getCustId(LoginScreen.getApplicationState(loginScreen)));
            if (!this.isUserInitiated) {
                try {
                    new Thread(() -> LoginScreen.getApplicationState(loginScreen).connector.sendRequest(Request.getUserWipeURL(LoginScreen.getApplicationState(loginScreen)), 0)).start();
                } catch (Exception e) {
                }
            }
            try {
                LoginScreen.getApplicationState(loginScreen).db.close();
                DB.deleteDatabase(server, LoginScreen.getApplicationState(loginScreen));
                LoginScreen.getApplicationState(loginScreen).db = null;
            } catch (Exception e2) {
            }
        }
        // The staging-URL database is deleted as well when it exists. It is not closed here first.
        if (!newDB.equals("") && DB.databaseExists(newDB, LoginScreen.getApplicationState(loginScreen))) {
            LoginScreen.getApplicationState(loginScreen).switchApplicationContext(newDB, PrefsUtils.getUserId(LoginScreen.getApplicationState(loginScreen)), PrefsUtils.getCustId(LoginScreen.getApplicationState(loginScreen)));
            if (!this.isUserInitiated) {
                try {
                    new Thread(() -> LoginScreen.getApplicationState(loginScreen).connector.sendRequest(Request.getUserWipeURL(LoginScreen.getApplicationState(loginScreen)), 0)).start();
                } catch (Exception e) {
                }
            }
            try {
                DB.deleteDatabase(newDB, LoginScreen.getApplicationState(loginScreen));
            } catch (Exception e3) {
            }
        }
        if (LoginScreen.getApplicationState(loginScreen) != null) {
            LoginScreen.getApplicationState(loginScreen).db = null;
        }
        // Credentials, server and tokens are blanked, and remember-me is set back to true.
        PrefsUtils.setUsername(LoginScreen.getApplicationState(loginScreen), "");
        PrefsUtils.setPassword(LoginScreen.getApplicationState(loginScreen), "");
        PrefsUtils.setServer(LoginScreen.getApplicationState(loginScreen), "");
        PrefsUtils.setToken("", LoginScreen.getApplicationState(loginScreen));
        PrefsUtils.setTokenReauth("", LoginScreen.getApplicationState(loginScreen));
        PrefsUtils.setRememberMeStatus(LoginScreen.getApplicationState(loginScreen), true);
        loginScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginScreen.getPasswordEditText(loginScreen).setText("");
                LoginScreen.getPasswordEditText(loginScreen).setEnabled(true);
                LoginScreen.getUsernameEditText(loginScreen).setVisibility(0);
                LoginScreen.getUsernameEditText(loginScreen).setText("");
                LoginScreen.getUsernameEditText(loginScreen).setEnabled(true);
                LoginScreen.getServerEditText(loginScreen).setText("");
                LoginScreen.getServerEditText(loginScreen).setEnabled(true);
                LoginScreen.restoreRegistrationAnimation(loginScreen);
                LoginScreen.getRegisterButton(loginScreen).setEnabled(true);
            }
        });
        if (LoginScreen.getApplicationState(loginScreen) != null) {
            LoginScreen.getApplicationState(loginScreen).resetUK();
        }
        LoginScreen.setUserEnteredPassword(loginScreen, "");
        SessionUtils.resetFailedLoginAttemptCount();
        loginScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loginScreen.removeDialog(20);
                    // Any incoming deep-link data is forwarded. The SSO extras are copied only
                    // when ssoURL is present, and serverURL or custId may then be null.
                    Intent i = new Intent(LoginScreen.getApplicationState(loginScreen).getActiveActivity(), StartActivity.class);
                    if (!(loginScreen.getIntent() == null || loginScreen.getIntent().getData() == null)) {
                        i.setData(loginScreen.getIntent().getData());
                    }
                    if (!(loginScreen.getIntent() == null || !loginScreen.getIntent().hasExtra("ssoURL"))) {
                        i.putExtra("ssoURL", loginScreen.getIntent().getStringExtra("ssoURL"));
                        i.putExtra("serverURL", loginScreen.getIntent().getStringExtra("serverURL"));
                        i.putExtra("custId", loginScreen.getIntent().getStringExtra("custId"));
                    }
                    i.addFlags(67141632);
                    loginScreen.startActivity(i);
                    // finish() follows startActivity so the login screen is not left behind the
                    // new task.
                    loginScreen.finish();
                } catch (Exception e) {
                }
            }
        });
    }
}
