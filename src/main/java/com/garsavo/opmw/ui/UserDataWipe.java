/*
 * Wipes the signed-in user's data from the login screen and starts the app over. The run shows a
 * removing-files dialog, logs out, and deletes the work and thumbnail directories and the cookies.
 * It then stops the sync engine, clears all tables, and deletes the production-URL database (or
 * the one named after the server) and then the staging-URL one, switching to each before reporting
 * and closing it. Last, it blanks the stored credentials, resets the login form and restarts
 * StartActivity. Screen changes are posted with runOnUiThread, while the file and database steps
 * stay on the thread that runs this.
 */
package com.garsavo.opmw.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;

import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.db.OPRepository;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;

class UserDataWipe implements Runnable {
    final LoginScreen loginScreen;
    final ApplicationState rec;
    /**
     * When false, each database deletion is reported to the server through tellServer.
     */
    final boolean isUserInitiated;

    public UserDataWipe(LoginScreen loginScreen, boolean isUserInitiated) {
        this.loginScreen = loginScreen;
        this.rec = (ApplicationState) loginScreen.getApplication();
        this.isUserInitiated = isUserInitiated;
    }

    @Override
    public void run() {
        // The dialog is only posted here, so it appears while the wipe below is already running.
        loginScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginScreen.showDialog(DialogID.REMOVING_FILES);
            }
        });
        loginScreen.doLogout();
        FileUtils.deleteWorkDirectory(rec);
        FileUtils.deleteDirectory(Path.THUMBNAIL_DIRECTORY);
        SessionUtils.deleteCookies(rec);
        String newDB = "";
        String oldDB = "";
        if (rec != null && rec.syncEngine != null) {
            // The sync engine is stopped before the tables are cleared and the databases deleted.
            rec.syncEngine.stopSelf();
            rec.syncEngine.stopSyncing(true);
        }
        if (rec.db != null) {
            // Both names are a customer URL preference, with the server as its default, with the
            // protocol removed and every slash dropped. With no open database both stay empty, and
            // only the database named after the server is deleted.
            oldDB = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_production_url", PrefsUtils.getServer(rec))).replaceAll("/", "");
            newDB = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url", PrefsUtils.getServer(rec))).replaceAll("/", "");
        }
        new OPRepository(rec).getDb().clearAllTables();
        // The production database is deleted when its name is known and it exists; otherwise the
        // database named after the server is deleted.
        if (!oldDB.equals("") && DB.databaseExists(oldDB, rec)) {
            // The context is switched to this database first, so the report and the close below
            // act on it.
            rec.switchApplicationContext(oldDB, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
            tellServer();
            try {
                rec.db.close();
                DB.deleteDatabase(oldDB, rec);
                // This line is reached only when close and delete both succeed; rec.db is set to
                // null again after the staging step either way.
                rec.db = null;
            } catch (Exception e) {
            }
        } else {
            String server = PrefsUtils.getServer(rec);
            rec.switchApplicationContext(server, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
            tellServer();
            try {
                rec.db.close();
                DB.deleteDatabase(server, rec);
                rec.db = null;
            } catch (Exception e2) {
            }
        }
        // The staging-URL database is deleted as well when it exists. It is closed here first.
        if (!newDB.equals("") && DB.databaseExists(newDB, rec)) {
            // Switching here gives this database its own report as well, so a wipe the user did
            // not start is reported up to twice.
            rec.switchApplicationContext(newDB, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
            tellServer();
            try {
                rec.db.close();
                DB.deleteDatabase(newDB, rec);
            } catch (Exception e3) {
            }
        }
        if (rec != null) {
            rec.db = null;
        }
        PrefsUtils.setUsername(rec, "");
        PrefsUtils.setPassword(rec, "");
        PrefsUtils.setServer(rec, "");
        PrefsUtils.setToken("", rec);
        PrefsUtils.setTokenReauth("", rec);
        PrefsUtils.setRememberMeStatus(rec, true);
        loginScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EditText) loginScreen.findViewById(R.id.login_password)).setText("");
                ((EditText) loginScreen.findViewById(R.id.login_password)).setEnabled(true);
                ((EditText) loginScreen.findViewById(R.id.login_user)).setVisibility(View.VISIBLE);
                ((EditText) loginScreen.findViewById(R.id.login_user)).setText("");
                ((EditText) loginScreen.findViewById(R.id.login_user)).setEnabled(true);
                ((EditText) loginScreen.findViewById(R.id.login_server)).setText("");
                ((EditText) loginScreen.findViewById(R.id.login_server)).setEnabled(true);
                LoginScreen.restoreRegistrationAnimation(loginScreen);
                loginScreen.findViewById(R.id.register).setEnabled(true);
            }
        });
        if (rec != null) {
            rec.resetUK();
        }
        // The password held by the login screen and the failed-login count are cleared as well.
        LoginScreen.setUserEnteredPassword(loginScreen, "");
        SessionUtils.resetFailedLoginAttemptCount();
        loginScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loginScreen.removeDialog(DialogID.REMOVING_FILES);
                    // StartActivity is started from the active activity with the flags below, and
                    // the login screen then finishes.
                    Intent i = new Intent(rec.getActiveActivity(), StartActivity.class);
                    // The intent's data is carried over only when the intent and its data both
                    // exist.
                    if (!(loginScreen.getIntent() == null || loginScreen.getIntent().getData() == null)) {
                        i.setData(loginScreen.getIntent().getData());
                    }
                    // An ssoURL extra brings serverURL and custId with it; either one that is
                    // absent is put as null.
                    if (!(loginScreen.getIntent() == null || !loginScreen.getIntent().hasExtra("ssoURL"))) {
                        i.putExtra("ssoURL", loginScreen.getIntent().getStringExtra("ssoURL"));
                        i.putExtra("serverURL", loginScreen.getIntent().getStringExtra("serverURL"));
                        i.putExtra("custId", loginScreen.getIntent().getStringExtra("custId"));
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    loginScreen.startActivity(i);
                    loginScreen.finish();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * A wipe the user did not ask for is reported to the server. The URL (the user's key) is made
     * before the credentials are blanked; the request runs on its own thread, and this try does not
     * cover failures inside sendRequest.
     */
    private void tellServer() {
        if (!this.isUserInitiated) {
            try {
                final String url = Request.getUserWipeURL(rec);
                new Thread(() -> rec.connector.sendRequest(url, 0)).start();
            } catch (Exception e) {
            }
        }
    }
}
