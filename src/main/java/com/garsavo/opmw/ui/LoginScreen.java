/*
 * Runs activation and sign-in on a ViewFlipper with an activation panel and a manual login panel.
 * doRegister, the password dialogs, registrationPhase2 and self-registration complete an
 * activation, and doLogin covers the logins; both end in validateAgainstGateway, which calls the
 * static validate on a worker thread and branches on its code. Success goes through
 * doFinalPartOfLogin to continueToRequestedScreen unless CANCEL_LOGIN was set meanwhile. SSO
 * replies return through onActivityResult to verifySSOResponse, and static fields carry SSO and
 * validation state across instances. onResume shows the EULA, after which onEulaAgreedTo picks a
 * start-up path from the launch intent.
 */
package com.garsavo.opmw.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.Settings;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.SSO;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.PasswordEntryListener;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.UserEventListener;
import com.garsavo.opmw.containers.Validation;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.security.Encryption;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.Eula;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.NavigationUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends OnPointFragmentActivity implements ApplicationEventListener, Eula.OnEulaAgreedTo {
    /**
     * Request code for both the avatar picker and every AuthWebView launch (loadSSOUrl, openId,
     * openIdUponError); onActivityResult tells the replies apart by their extras: "stop" and "url"
     * for SSO, "com.garsavo.opmw.file" for an avatar image.
     */
    private static final int AVATAR_IMAGE_SELECTED        = 1;
    private static final boolean DBG = false;
    private static final String LOG_TAG                   = "LoginScreen";
    /**
     * Dialog ids for the legacy showDialog path. onCreateDialog builds these three itself and
     * hands any other id, such as DialogID.SESSION_PIN, to SessionUtils.getSessionDialog.
     */
    private static final int PASSWORD_PROMPT              = 101;
    private static final int REGISTRATION_PASSWORD_CHANGE_REQUIRED = 102;
    private static final int REGISTRATION_PASSWORD_REQUIRED        = 100;
    /**
     * Counts SSO web-view round trips, and is static so the count survives a new LoginScreen
     * instance. openIdUponError shows the failure dialog once its pre-increment exceeds 1, and
     * onActivityResult stops verifying once the value it post-increments is already 2 or more.
     * doRegister, the login buttons, a nonce found by verifySSOResponse, a validation code of 0
     * and onEulaAgreedTo reset it to 0.
     */
    private static int SSORedirectCount = 0;
    /**
     * Taken from the "display" segment of an SSO reply; validate stores it as
     * cust_pref_sso_should_display_name after an OP_SSO login with validation code 0.
     */
    private static boolean displayUserReadableName;
    /**
     * Last SSO reply intent, set in onActivityResult when it carries "url". validate reads its
     * ssoType and openid URL, onEulaAgreedTo skips automatic login while it is non-null, and
     * doFinalPartOfLogin clears it once a login succeeds.
     */
    private static Intent ssoIntent;
    /**
     * User-readable name decoded from the "name" segment of an SSO reply. validate saves a
     * non-empty value as the user's name and, for OP_SSO, as cust_pref_sso_name; an empty value
     * makes validate keep the name already stored for the user.
     */
    private static String userReadableName = "";
    /**
     * Password rules, replaced by validate through Parser.parseValidationInfo and by
     * registrationPhase2 from pswd_length and pswd_type. activationCheckPassword tests new
     * passwords against it, and validateAgainstGateway passes its message to processVCode7.
     */
    private static Validation validation;
    /**
     * Arguments for the next onCreateDialog call made without a bundle. Callers fill it right
     * before showDialog, so each assignment replaces what an earlier dialog used.
     */
    private Bundle classArgs;
    /**
     * Loaded by UserProfileSync; updateUserDetails reads it and needs it non-null.
     */
    private User currentUser;
    /**
     * Panel the flipper shows, refreshed by setScreenPointers(true) and after each drag release.
     */
    View currentView;
    private Button demoBtn;
    ViewFlipper flipper;
    private GestureDetector gestureDetector;
    /**
     * Reply of the last register call. It is kept so the OK button of the
     * REGISTRATION_PASSWORD_REQUIRED dialog can resume registrationPhase2 with it after the user
     * types a password.
     */
    private JSONObject response;
    /**
     * Neighbour panels of currentView from setScreenPointers; with the two panels both fields hold
     * the same view, and both are null for an unknown panel.
     */
    View leftView;
    ExpandableListView listView;
    private Button loginBtn;
    AsyncTask<Void, Void, Void> mRegisterTask;
    private Button manualBtn;
    private DisplayMetrics metrics;
    private EditText passwordEditText;
    private ProgressBar progressBar;
    private ApplicationState rec;
    private Button regBtn;
    private Button registerBtn;
    private EditText registrationCodeTextField;
    View rightView;
    private Button scanQRbtn;
    private EditText serverEditText;
    private TextView txt;
    private EditText usernameEditText;
    /**
     * Same object as this, used inside anonymous classes where this would name the inner instance.
     */
    private LoginScreen self = this;
    /**
     * Set by registrationPhase2 when the server password equals the activation code or the typed
     * password breaks the rules. It routes the flow to the REGISTRATION_PASSWORD_CHANGE_REQUIRED
     * dialog and makes activationCheckPassword post a password change before saving.
     */
    private boolean userMustChangePasswordAfterActivation = false;
    /**
     * X position of the last ACTION_DOWN; moveLayout subtracts it from the current touch x to get
     * the panel's left edge.
     */
    float oldTouchValue = 0;
    /**
     * True from doRegister onward. While it is set, validateAgainstGateway runs selfRegister again
     * when an SSO reply is pending, because the SSO branch of doRegister returns before
     * registrationPhase2 self-registers.
     */
    private boolean registerButtonClicked = false;
    /**
     * Password typed into a registration or session dialog. registrationPhase2,
     * activationCheckPassword and doLogin read it; startRegistrationOverFailed, and
     * validateAgainstGateway when no local database exists for the server, reset it to an empty
     * string.
     */
    private String USER_ENTERED_PASSWORD = "";
    /**
     * Set by doLogout, doWipe and a "stop" reply from the web view; cleared by doLogin,
     * loadSSOUrl, openId, registrationPhase2 and onCreate. doFinalPartOfLogin, verifySSOResponse,
     * onActivityResult and onEulaAgreedTo check it so a cancelled login does not move on.
     */
    private boolean CANCEL_LOGIN = false;
    /**
     * Set once promptUserForSessionPassword runs. From then on doLogin asks for the session
     * password again while USER_ENTERED_PASSWORD is empty, and otherwise logs in with the typed
     * password instead of the stored one.
     */
    private boolean USER_MUST_ENTER_PASSWORD = false;
    private boolean clearProfileCache = false;
    private TextView ssoSubstitute = null;
    /**
     * While true, onTouchEvent passes events only to the double-tap detector and the panels cannot
     * be dragged. Typing "manual" as activation code sets it false, and the settings launch sets
     * it true again.
     */
    private boolean dragLocked = true;
    private boolean keyboardInputAllNumbers = false;
    /**
     * Restored in onCreate when the saved bundle holds these keys;
     * updateTextFieldsAndSetLoginFormLogic writes them into the login fields only when all three
     * are non-null.
     */
    private String savedUser = null;
    private String savedPassword = null;
    private String savedServer = null;
    /**
     * Activation code from the saved bundle, copied into the code field only while that field is
     * empty.
     */
    private String savedRegcode = "";
    /**
     * True when the launch intent's action is ACTION_VIEW; continueToRequestedScreen then forwards
     * the intent data as a protocol link after login.
     */
    private boolean wasLaunchedForDeepLink = false;
    /**
     * Keeps the openid extra from restarting the web login on every onEulaAgreedTo call of the
     * same instance.
     */
    private boolean processedOpenid = false;
    /**
     * Gates the handling of the com.garsavo.opmw.action extra in onEulaAgreedTo.
     */
    boolean performedAction = false;
    /**
     * True from doLogin until doFinalPartOfLogin or doLogout; onEulaAgreedTo leaves its
     * non-remembered branch alone while a login is running.
     */
    private boolean inProcessOfLoggingIn = false;
    /**
     * Set once a registration link or extra has started activation, and saved in
     * onSaveInstanceState so a recreated activity does not activate again from the same intent. It
     * also stops continueToRequestedScreen from forwarding that link.
     */
    private boolean ignoreActionViewIntent = false;
    /**
     * Expiry from the "expires" segment of an SSO reply; -1 means none was given, and
     * doFinalPartOfLogin stores it only when it is above -1.
     */
    private long expirationDate = -1;
    private FragmentActivity activity = null;

    /**
     * Posts the user login, phone number and device ID as JSON to the gateway's register endpoint.
     * It returns the status from sendUpdateRequest, or -1 when that call throws. The URL ends with
     * rec.getTempUK built from username and regcode, and selfRegister passes the password in the
     * regcode slot. A failing JSONObject.put is ignored, so the post is still sent with the fields
     * written before it.
     */
    public static int activateWidgetCompleteRegistration(String username, String regcode, String phoneNumber,
                                                         String deviceID, ApplicationState rec) {
        int         status  = -1;
        String      urlText = Converter.INSTANCE.removeProtocol(PrefsUtils.getServer(rec)) + "/opmgw/rst/register/" + rec.getTempUK(false, username, regcode);
        JSONObject  data    = new JSONObject();

        try {
            data.put("user_login", username);
            data.put("mtn", phoneNumber);
            data.put("esn", deviceID);
        } catch (JSONException ignored) {
        }

        try {
            status = rec.connector.sendUpdateRequest(urlText, data.toString(), 954582076);
        } catch (Exception ignored) {
            status = -1;
        }

        return status;
    }

    /**
     * Checks a new password against the static validation rules. When it conforms, the method
     * stores it, saves the credentials and user row, starts gateway validation and returns true.
     * The password comes from the dialog field, or from USER_ENTERED_PASSWORD when the field is
     * null. With userMustChangePasswordAfterActivation set, the password is first posted to the
     * change-password URL and kept only if that call reports status "200"; any other outcome
     * resets registration and returns false. It runs on a worker thread, so every widget change
     * goes through runOnUiThread.
     */
    private boolean activationCheckPassword(final EditText password, final ProgressBar progressBar, final TextView progressTxt, final Button registerBtn) {
        String passwordText = "";

        if (password != null) {
            passwordText = password.getText().toString().trim();
        } else {
            passwordText = USER_ENTERED_PASSWORD;
        }

        // A non-conforming password skips all network work and drops to the reset at the end,
        // which puts the activate button back and shows the rule phrase.
        if (ValidationUtils.doesPasswordConform(validation, passwordText, rec)) {
            runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    progressBar.setProgress(4);
                    progressTxt.setText(rec.phrases.getPhrase("activation_phase4"));
                }
            });
            int status = -1;

            if (userMustChangePasswordAfterActivation) {
                JSONObject postObject = new JSONObject();

                try {
                    postObject.put("user_login", PrefsUtils.getUsername(rec));
                    postObject.put("password", passwordText);
                } catch (JSONException ignored) {
                }

                String      postData     = postObject.toString();
                // Pre-set to 200 and read back after the download as the connection result; if
                // downloadString throws before changing it, the 200 stays and status takes
                // changeStatus.
                ValueHolder val          = new ValueHolder<>(200);
                int         action       = 0;
                JSONObject  result       = null;
                // Starts at 1 so that a swallowed failure while fetching or parsing the reply
                // leaves a value that is neither 0 nor -1. Status 1 then fails the check below and
                // registration is reset. Example: connection result 200 with a body that is not
                // JSON gives changeStatus 1, then status 1, then startRegistrationOverFailed.
                int         changeStatus = 1;

                try {
                    result = new JSONObject(rec.connector.downloadString(Request.getChangePasswordURL(rec), val,
                                                                      action, postData, true, true));
                    if (result.has("status") && result.getString("status").equals("200")) {
                        PrefsUtils.setPassword(rec, passwordText);
                        changeStatus = 0;
                    } else {
                        changeStatus = -1;
                    }
                } catch (Exception ignored) {
                }

                int value = (Integer) val.getValue();

                // Only a 200 connection result lets the server's answer count. Offline, SSL,
                // timeout and other results leave status at -1, and all but offline show a toast.
                if (value == 200) {
                    status = changeStatus;
                } else if (value == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                    // No message while offline
                } else if (value == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
                    Messenger.displayToast("connection_ssl_failed", value, rec);
                } else if (value == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
                    Messenger.displayToast("connection_timeout", value, rec);
                } else {
                    Messenger.displayToast("connection_failed", value, rec);
                }
            } else {
                PrefsUtils.setPassword(rec, passwordText);
                status = 0;
            }

            // Status 0 means the password is now in the preferences, either after a confirmed
            // change or directly, so the values below are all read back from the preferences.
            if (status == 0) {
                // saveCredentials writes the same values back and switches the application context
                // to them before the user row is saved into rec.db.
                saveCredentials(PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec),
                                PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec), PrefsUtils.getRememberMeStatus(rec), rec);
                rec.db.saveUser(PrefsUtils.getUserId(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec),
                                PrefsUtils.getUsername(rec), "", "", null, "", PrefsUtils.getPassword(rec), null, null, 0, 0, 0);
                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        progressBar.setProgress(5);
                        progressTxt.setText(rec.phrases.getPhrase("activation_phase5"));

                        if (userMustChangePasswordAfterActivation) {
                            removeDialog(REGISTRATION_PASSWORD_CHANGE_REQUIRED);
                        }
                    }
                });

                // newLogin is false, so a failed validation here only shows an error and counts
                // the attempt instead of calling doLogout.
                validateAgainstGateway(PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec),
                                       PrefsUtils.getRememberMeStatus(rec), PrefsUtils.getServer(rec), false);

                return true;
            } else {
                startRegistrationOverFailed();

                return false;
            }

        } else {
            // Non-conforming password: progress goes back to 0, the rule phrase is shown and the
            // activate button is usable again. The dialog stays open, and its caller re-enables
            // its OK button.
            runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    progressBar.setProgress(0);
                    progressTxt.setText(rec.phrases.getPhrase("password_change_menu"));
                    registerBtn.setText(rec.phrases.getPhrase("register"));
                    registerBtn.setEnabled(true);
                }
            });

            return false;
        }
    }

    /**
     * Flips the register button around its X axis, and also the code field container when
     * ActivityHelper.isHoneycomb is true. true turns the views from 0 to 270 degrees, false turns
     * them back from 270 to 0, each over 1000 ms with a bounce. When isHoneycomb is false no
     * animator starts. Callers pair a true call at activation start with a false call on each
     * failure or return to input.
     */
    @SuppressLint({"NewApi", "static-access"})
    private void animateRegAndRemove(boolean animate) {
        View[] views = null;

        if (animate) {
            if (ActivityHelper.isHoneycomb()) {
                views = new View[] {registerBtn, findViewById(R.id.regfieldContainer)};
            } else {
                views = new View[] {registerBtn};
            }

            for (int i = 0; i < views.length; i++) {
                View view = views[i];
                try {
                    if (ActivityHelper.isHoneycomb()) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotationX", 0, 270);
                        animator.setInterpolator(new BounceInterpolator());
                        animator.setDuration(1000);
                        animator.start();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            if (ActivityHelper.isHoneycomb()) {
                views = new View[] {registerBtn, findViewById(R.id.regfieldContainer)};
            } else {
                views = new View[] {registerBtn};
            }

            for (int i = 0; i < views.length; i++) {
                View view = views[i];
                try {
                    if (ActivityHelper.isHoneycomb()) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotationX", 270, 0);
                        animator.setInterpolator(new BounceInterpolator());
                        animator.setDuration(1000);
                        animator.start();
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Finishes a successful login: it restarts the session, shows the server on the app_server
     * button, starts syncing, forwards a pending deep link and opens the requested screen.
     * intent_action, data_uri and query are copied from the launch extras. It runs on the login
     * worker thread, so view work and navigation are posted to the UI thread, and any exception
     * ends it silently with the user still on this screen.
     */
    private void continueToRequestedScreen() {
        try {
            SessionUtils.restartSession(rec);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Button appServer = (Button) findViewById(R.id.app_server);
                    if (appServer != null) {
                        appServer.setText(PrefsUtils.getServer(rec));
                    }
                }
            });

            // With the user's auto-sync preference on (the default when unset) the sync engine is
            // started; otherwise SyncUtils.sync runs with false as its second argument.
            if (rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_auto_sync", true)) {
                rec.startSyncEngine();
            } else {
                SyncUtils.sync(rec, false);
            }

            // Only a launch through ACTION_VIEW whose link did not already start activation is
            // forwarded; ignoreActionViewIntent marks links consumed by the registration path.
            if (wasLaunchedForDeepLink && !ignoreActionViewIntent) {
                IntentUtils.handleCellCastProtocolLinks(getIntent().getData(), rec, self);
            }

            Bundle intentBundle = new Bundle();

            // The three extras are copied only when intent_action exists; a missing data_uri or
            // query is stored as null.
            if (getIntent().hasExtra("intent_action")) {
                intentBundle.putString("intent_action", getIntent().getStringExtra("intent_action"));
                intentBundle.putString("data_uri", getIntent().getStringExtra("data_uri"));
                intentBundle.putString("query", getIntent().getStringExtra("query"));
            }

            // the home screen's fragments need the main thread (login validation runs on its own thread)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NavigationUtils.INSTANCE.navigateToRequestedScreen(rec, activity, intentBundle);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the group user list in FullScreenFragmentActivity and finishes this screen. It is used
     * after a group activation and at startup when a group id is stored.
     */
    private void continueToUserList() {
        Intent userlistIntent = new Intent(activity, FullScreenFragmentActivity.class);

        userlistIntent.putExtra("fragment", "UserListFragment");
        userlistIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(userlistIntent);
        finish();
    }

    /**
     * Reports whether any stored username, password or server is empty after trimming; for
     * example, a username of two spaces counts as blank. If reading the preferences throws, for
     * instance on a null value, it answers false.
     */
    private boolean credentialsAreBlank() {
        try {
            String username = PrefsUtils.getUsername(rec);
            String password = PrefsUtils.getPassword(rec);
            String server   = PrefsUtils.getServer(rec);

            return (username.trim().length() < 1 || password.trim().length() < 1 || server.trim().length() < 1);
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Removes the SSO failure dialog by the tag showSSOFailedDialog uses.
     */
    private void dismissSSOFailedDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog28");

        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }
    }

    /**
     * Last step of a successful validation, run on the validateAgainstGateway thread. It clears
     * ssoIntent, stores the SSO expiry, toasts success, resets the failed-attempt count and sets
     * the session duration. It also turns off the SSO preference for users other than "openid",
     * then opens the requested screen unless the login was cancelled meanwhile.
     */
    private void doFinalPartOfLogin() {
        ssoIntent = null;

        // The expiry preference is written only when SyncUtils does not report the gateway
        // obsolete against "4.2.3" and an expiry was parsed. Failures are ignored, as the login
        // itself already succeeded.
        if (!(SyncUtils.isGatewayObsolete(rec, "4.2.3"))) {
            try {
                if (expirationDate > -1) {
                    rec.db.setEncryptedUserPreference(PrefsUtils.getUserId(rec), "user_pref_openid_expiration",
                                                      expirationDate, rec);
                }
            } catch (Exception ignored) {
            }
        }

        // The toast is posted to whatever activity rec reports as active, which may no longer be
        // this one.
        if ((rec != null) && (rec.getActiveActivity() != null)) {
            rec.getActiveActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Messenger.displayToast("logged_in_successfully", rec);
                }
            });
        }

        SessionUtils.resetFailedLoginAttemptCount();

        try {
            // A group device login takes the group's timeout as the session duration, and any
            // other login uses 30. If reading the group throws, including for a null group, no
            // duration is set at all.
            if (getIntent().hasExtra("com.garsavo.opmw.group_device_login") && getIntent().getBooleanExtra("com.garsavo.opmw.group_device_login", false)) {
                int         groupId = rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0);
                final Group group   = rec.db.getGroup(groupId);

                SessionUtils.setSessionDuration(group.getTimeout(), rec);
            } else {
                SessionUtils.setSessionDuration(30, rec);
            }
        } catch (Exception ignored) {
        }

        // A login under the username "openid" keeps cust_pref_use_sso on. Any other username turns
        // it off, so the next start shows the normal username and password fields.
        if (!(PrefsUtils.getUsername(rec).equals("openid"))) {
            if (rec.db != null) {
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso", false);
            }
        }

        // Cleared before the cancel check, so onEulaAgreedTo can run its non-remembered branch
        // again even when navigation is skipped.
        inProcessOfLoggingIn = false;

        // CANCEL_LOGIN is set by doLogout, doWipe or a "stop" reply. When it is set, the
        // credentials and user row saved by validate remain, but no screen is opened.
        if (!CANCEL_LOGIN) {
            continueToRequestedScreen();
        }
    }

    /**
     * Starts activation from the code field. The button is disabled and animated away on the UI
     * thread. A worker thread then reads the code, calls register and branches on the reply to
     * SSO, a password dialog, a group activation or registrationPhase2. The failure paths end in
     * startRegistrationOverFailed or a similar reset that brings the button back.
     */
    private void doRegister() {
        registerButtonClicked = true;
        // A fresh activation allows a fresh pair of SSO redirects.
        SSORedirectCount      = 0;
        registerBtn.setEnabled(false);
        animateRegAndRemove(true);      // disappear
        registerBtn.setText(rec.phrases.getPhrase("please_wait"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                String code       = "";
                String additional = "";

                // The word "manual" in any letter case is not a code: it unlocks dragging,
                // restores the button and switches to the manual login panel.
                if (registrationCodeTextField.getText().toString().trim().toLowerCase().equals("manual")) {
                    dragLocked = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            registerBtn.setText(rec.phrases.getPhrase("activate"));
                            registerBtn.setEnabled(true);
                            animateRegAndRemove(false);
                            registerButtonClicked = false;
                            topButtonBehavior(1);
                        }
                    });
                } else {
                    code = registrationCodeTextField.getText().toString().trim();

                    // A code starting with a tilde carries a prefix. "~abc~XY7" splits into "",
                    // "abc", "XY7", giving additional "abc" and code "XY7"; "~XY7" gives code
                    // "XY7" and additional "d"; a lone tilde leaves the code empty. additional
                    // becomes the server argument of register, which puts it in front of the
                    // registration host.
                    if (code.startsWith("~")) {
                        String[] result = code.split("~");

                        if (result.length > 2) {
                            additional = result[1];
                            code       = result[2];
                        } else {
                            code       = result.length > 1 ? result[1] : "";
                            additional = "d";
                        }
                    }

                    // An empty code fails locally, before any network call.
                    if (code.length() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(0);
                                txt.setText(rec.phrases.getPhrase("activation_failed_bad_code_or_password"));
                                registerBtn.setText(rec.phrases.getPhrase("activate"));
                                registerBtn.setEnabled(true);
                                animateRegAndRemove(false);
                                registerButtonClicked = false;
                            }
                        });

                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(1);
                            txt.setText(rec.phrases.getPhrase("activation_phase1"));
                        }
                    });
                    code = code.trim();
                    // The code is URI-encoded because register appends it to the URL as a path
                    // segment.
                    response = register(Uri.encode(code), additional, rec);

                    try {
                        // Only a reply with status "200" continues; a null reply or another status
                        // resets registration. Within it the checks run in order: a non-empty
                        // sso_redirect wins over a password request, which wins over a non-zero
                        // multiuser_group_id, and anything else goes to registrationPhase2.
                        if ((response != null) && response.getString("status")
                                        .equals("200")) {
                            if (response.has("sso_redirect") &&

                                            !response.getString("sso_redirect").equals("")) {
                                // The web view takes over from here, and its result comes back
                                // through onActivityResult and verifySSOResponse.
                                loadSSOUrl(response.getString("sso_redirect"));
                                return;
                            } else if (response.has("password") && response.getBoolean("password")) {
                                // The dialog shows pswd_phrase as its title and text; its OK
                                // button stores the password and calls registrationPhase2 with the
                                // kept response.
                                classArgs = new Bundle();
                                classArgs.putString("pswd_phrase",
                                        response.getString("pswd_phrase"));
                                runOnUiThread(new Runnable() {
                                    @SuppressWarnings("deprecation")
                                    @Override
                                    public void run() {
                                        showDialog(REGISTRATION_PASSWORD_REQUIRED);
                                    }
                                });
                            } else if (response.has("multiuser_group_id") &&

                                               (response.getInt("multiuser_group_id") != 0)) {
                                // Group activation: the customer id is reset to 0 and the context
                                // switched with user id -1 before the group is saved, so the group
                                // and its id are written to the database of the new gateway. A
                                // missing timeout is stored as -1.
                                int groupId = response.getInt("multiuser_group_id");
                                PrefsUtils.setCustId(rec, 0);
                                PrefsUtils.setServer(rec, response.getString("gateway_url"));
                                rec.switchApplicationContext(PrefsUtils.getServer(rec), -1, PrefsUtils.getCustId(rec));
                                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", groupId);

                                try {
                                    rec.db.saveGroup(groupId, response.getString("user_login"),
                                                     response.getString("user_login"), response.getString("pswd"),
                                                     response.has("timeout") ? response.getInt("timeout") : -1);
                                } catch (JSONException ignored) {
                                }

                                // The environment is fetched with the group's login. A reply with
                                // status "200" is parsed and rec.resetUK is called; other replies
                                // are skipped without stopping the activation.
                                JSONObject envObject = SessionUtils.registerGetEnvironment(rec,
                                                                                           response.getString("user_login"),
                                        response.getString("pswd"),
                                        PrefsUtils.getServer(rec));

                                if (envObject != null) {
                                    try {
                                        if (envObject.getString("status").equals("200")) {
                                            Parser.parseEnvironment(envObject.getJSONObject("environment"), rec);
                                            rec.resetUK();
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                }

                                // selfRegister answers 0 when self-registration is off, so only -1
                                // (an exception) and 404 stop the group flow here.
                                int selfRegisterStatus = selfRegister(true,
                                        response.getString("user_login"),
                                        response.getString("pswd"));

                                if ((selfRegisterStatus != -1) && (selfRegisterStatus != 404)) {
                                    Group       group = rec.db.getGroup(groupId);
                                    // The group password is read back from the database and passed
                                    // through Encryption.decryptString before the member list is
                                    // requested.
                                    JSONObject  users = getGroupMembers(rec, group.getUsername(), Encryption.decryptString(group.getPassword()));

                                    // getGroupMembers returns null when the reply body could not
                                    // be parsed; that case shows the conversion error and
                                    // re-enables activation.
                                    if (users != null) {
                                        Parser.parseUserList(users, rec);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setProgress(5);
                                                txt.setText(rec.phrases.getPhrase("activation_phase5"));
                                            }
                                        });
                                        // continueToUserList starts an activity and finishes this
                                        // one from the worker thread.
                                        continueToUserList();
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setProgress(0);
                                                txt.setText(rec.phrases.getPhrase("cannot_convert_server_response_to_json"));
                                                animateRegAndRemove(false);
                                                registerBtn.setText(rec.phrases.getPhrase("activate"));
                                                registerBtn.setEnabled(true);
                                            }
                                        });
                                    }
                                }
                            } else {
                                registrationPhase2(response);
                            }
                        } else {
                            startRegistrationOverFailed();
                        }
                    } catch (JSONException je) {
                        Logger.log(LOG_TAG, je);
                        startRegistrationOverFailed();
                    }
                }
            }
        }).start();
    }

    /**
     * Wipes user data. CANCEL_LOGIN stops any login still running, the EULA agreement is reset so
     * it is asked again, and UserDataWipe runs on a new thread with this screen and whether the
     * user asked for the wipe.
     */
    private void doWipe(boolean fromUserAction) {
        CANCEL_LOGIN = true;
        Eula.resetAgreed(rec.getActiveActivity());
        new Thread(new UserDataWipe(this, fromUserAction)).start();
    }

    /**
     * Static package-private access to animateRegAndRemove(false), the step that turns the
     * activation views back into view.
     */
    static void restoreRegistrationAnimation(LoginScreen s) { s.animateRegAndRemove(false); }

    /**
     * Static package-private setter for the private USER_ENTERED_PASSWORD field.
     */
    static void setUserEnteredPassword(LoginScreen s, String p) { s.USER_ENTERED_PASSWORD = p; }

    /**
     * Downloads the member list of a group with the given login and returns it as JSON. A
     * connection result other than 200 returns a new object whose status is 401, with a toast for
     * SSL, timeout and other failures but none when offline. A 200 result whose body is not JSON
     * returns null, as does any other exception. The status inside a parsed body is only logged
     * here.
     */
    public static JSONObject getGroupMembers(ApplicationState rec, String username, String password) {
        String url = Request.getGroupMembersURL(username, password, rec);

        com.google.android.datatransport.runtime.SharedHelpers.logJoined("Getting a list of the members of the current group... ", url, LOG_TAG);

        JSONObject result = null;

        try {
            ValueHolder val        = new ValueHolder<>(200);
            String      downloaded = rec.connector.downloadString(url, val, 0, true);
            int         value      = (Integer) val.getValue();

            if (value == 200) {

                // Normal
            } else if (value == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                return new JSONObject().put("status", 401);
            } else if (value == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
                Messenger.displayToast("connection_ssl_failed", value, rec);
                return new JSONObject().put("status", 401);
            } else if (value == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
                Messenger.displayToast("connection_timeout", value, rec);
                return new JSONObject().put("status", 401);
            } else {
                Messenger.displayToast("connection_failed", value, rec);
                return new JSONObject().put("status", 401);
            }

            result = new JSONObject(downloaded);

            if (result.has("status") && result.getString("status").equals("200")) {
                Logger.log(LOG_TAG, "getGroupMembers(): Success!");
            } else if (result.has("status")) {
                Logger.log(LOG_TAG, "getGroupMembers(): Failure code: " + result.getString("status"));
            } else {
                Logger.log(LOG_TAG, "getGroupMembers(): Hard failure!");
            }
        } catch (JSONException je) {
            Logger.log(LOG_TAG, je);
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        }

        return result;
    }

    /**
     * Applies localized texts to the title, the three top buttons and the version line, then
     * refreshes the login form through updateTextFieldsAndSetLoginFormLogic. Null buttons are
     * skipped, but any other exception, such as a missing version view, ends the method quietly
     * before the form refresh.
     */
    private void i18n() {
        try {
            setTitle(rec.phrases.getPhrase("login"));

            if (regBtn != null) {
                regBtn.setText(rec.phrases.getPhrase("use_activation_code"));
            }

            if (manualBtn != null) {
                manualBtn.setText(rec.phrases.getPhrase("manually_configure"));
            }

            if (demoBtn != null) {
                demoBtn.setText(rec.phrases.getPhrase("use_demo_login"));
            }

            ((TextView) findViewById(R.id.version_number)).setText(String.format(rec.phrases.getPhrase("app_version"),
                                InfoUtils.getVersionNumber(rec)));
            updateTextFieldsAndSetLoginFormLogic(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Slide-in from the left for the flipper: the panel moves from inSpeed parent widths left of
     * its place to its place, taking 350 × inSpeed ms. For example, inSpeed 0.4 starts 0.4 widths
     * to the left and runs 140 ms. When it ends, the neighbour pointers are recomputed, the
     * neighbours hidden, the UI thread pauses 120 ms and moveLayout places the current panel with
     * x 0.
     */
    private Animation inFromLeftAnimation(float inSpeed) {
        double  xFromDelta = -1.0f * inSpeed;
        double  yFromDelta = 0;
        double  yToDelta   = 0;
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (float)xFromDelta, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, (float)yFromDelta, Animation.RELATIVE_TO_PARENT, (float)yToDelta);

        inFromLeft.setDuration((int) (350f * inSpeed));
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        inFromLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                setScreenPointers(true);
                leftView.setVisibility(View.INVISIBLE);
                rightView.setVisibility(View.INVISIBLE);

                try {
                    Thread.sleep(120);
                } catch (InterruptedException ie) {
                }

                // With x 0, moveLayout puts the panel's left edge at minus oldTouchValue.
                moveLayout(currentView, leftView, rightView, 0);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });

        return inFromLeft;
    }

    /**
     * Mirror of inFromLeftAnimation: the panel enters from inSpeed parent widths to the right,
     * with the same duration rule and the same end handling.
     */
    private Animation inFromRightAnimation(float inSpeed) {
        double  xFromDelta = 1.0f * inSpeed;
        double  xToDelta   =   0.0f;
        double  yFromDelta = 0;
        double  yToDelta   = 0;

        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (float)xFromDelta, Animation.RELATIVE_TO_PARENT, (float)xToDelta,
                Animation.RELATIVE_TO_PARENT, (float)yFromDelta, Animation.RELATIVE_TO_PARENT, (float)yToDelta);

        inFromRight.setDuration((int) (350f * inSpeed));
        inFromRight.setInterpolator(new AccelerateInterpolator());
        inFromRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                setScreenPointers(true);
                leftView.setVisibility(View.INVISIBLE);
                rightView.setVisibility(View.INVISIBLE);

                try {
                    Thread.sleep(120);
                } catch (InterruptedException ie) {
                }

                moveLayout(currentView, leftView, rightView, 0);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });

        return inFromRight;
    }

    /**
     * Looks up the flipper, buttons and fields, reads the display metrics and wires the
     * registration button, the unregister link and the avatar. The username and password fields
     * are shown but disabled when the customer uses SSO, hidden when SessionUtils reports token
     * auth, and enabled otherwise. onEulaAgreedTo and onLanguageUpdate start with it because later
     * steps use these fields. It ends by loading the profile in UserProfileSync unless the launch
     * is a wipe.
     */
    private void initializeUIElements() {
        findViewById(R.id.registration).setVisibility(View.VISIBLE);
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        regBtn  = (Button) findViewById(R.id.registration_button);
        manualBtn = (Button) findViewById(R.id.manual_login_button);
        demoBtn = (Button) findViewById(R.id.demo_login_button);
        // The metrics supply scaledDensity for the 320-unit panel widths in moveLayout and
        // onTouchEvent.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topButtonBehavior(0);
            }
        });
        usernameEditText = (EditText) findViewById(R.id.login_user);
        ssoSubstitute = (TextView) findViewById(R.id.sso_substitute);
        passwordEditText = (EditText) findViewById(R.id.login_password);
        usernameEditText.setEnabled(true);
        passwordEditText.setEnabled(true);
        serverEditText = (EditText) findViewById(R.id.login_server);
        loginBtn       = (Button) findViewById(R.id.login_button);
        registerBtn    = (Button) findViewById(R.id.register);
        ((TextView) findViewById(R.id.other_options_text)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.wipe_device)).setText(rec.phrases.getPhrase("device_unregister"));
        ((TextView) findViewById(R.id.wipe_device)).setVisibility(View.VISIBLE);

        // Devices holding a group id cannot unregister from here; the link stays visible but
        // disabled.
        if ((rec.db != null) && (rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0) != 0)) {
            findViewById(R.id.wipe_device).setEnabled(false);
        }

        ((TextView) findViewById(R.id.wipe_device)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginScreen.this.showDialog(DialogID.DEVICE_UNREGISTER_CONFIRM);
            }
        });

        if ((rec.db != null) && rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso", false)) {
            usernameEditText.setEnabled(false);
            usernameEditText.setVisibility(View.VISIBLE);
            passwordEditText.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.login_user_text)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.login_password_text)).setVisibility(View.VISIBLE);
            passwordEditText.setEnabled(false);
        } else if (SessionUtils.isAuthUsingTokens(rec)) {
            usernameEditText.setVisibility(View.GONE);
            passwordEditText.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.login_user_text)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.login_password_text)).setVisibility(View.GONE);
        } else {
            usernameEditText.setEnabled(true);
            usernameEditText.setVisibility(View.VISIBLE);
            passwordEditText.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.login_user_text)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.login_password_text)).setVisibility(View.VISIBLE);
            passwordEditText.setEnabled(true);
        }

        findViewById(R.id.user_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();

                bundle.putString("com.garsavo.opmw.from", "forumAvatar");
                bundle.putString("title", rec.phrases.getPhrase("upload_avatar"));
                bundle.putString("description", rec.phrases.getPhrase("upload_avatar_description"));
                bundle.putBoolean("selfcontained", true);
                // The picture fragment is handed to rec before the activity starts, and the
                // activity is only told "fragmenttransaction"; its reply arrives in
                // onActivityResult under AVATAR_IMAGE_SELECTED.
                rec.setPendingFragment(MyPicturesFragment.newInstance(bundle), "mypictures");

                Intent i = new Intent(activity, FullScreenFragmentActivity.class);

                i.putExtra("fragment", "fragmenttransaction");
                startActivityForResult(i, AVATAR_IMAGE_SELECTED);
            }
        });

        // A wipe launch skips loading the stored profile.
        if (!getIntent().getBooleanExtra("com.garsavo.opmw.wipe", false)) {
            new UserProfileSync().execute();
        }
    }

    /**
     * Opens the SSO address from a registration reply in AuthWebView as OP_SSO. CANCEL_LOGIN is
     * cleared first so the nonce in the reply can log in, and no transition animation is played.
     */
    private void loadSSOUrl(String sso) {
        CANCEL_LOGIN = false;

        Intent intent = new Intent(rec.getActiveActivity(), AuthWebView.class);

        intent.putExtra("com.garsavo.opmw.openid.url", sso);
        intent.putExtra("ssoType", SSO.OP_SSO);
        startActivityForResult(intent, AVATAR_IMAGE_SELECTED);
        overridePendingTransition(0, 0);
    }

    /**
     * Offline fallback for validate: switches to the stored server and ids, then answers 0 when
     * rec.db.userExists matches the username and password, and -1 otherwise.
     */
    private static int loginLocally(String username, String password, ApplicationState rec) {
        rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));

        boolean userExistsOnDevice = rec.db.userExists(username, password);

        if (userExistsOnDevice) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Places the dragged panel and its neighbours. The current panel's left edge goes to x -
     * oldTouchValue while its right edge stays, and the left neighbour fills the 320 ×
     * scaledDensity pixels just left of it. A distinct right neighbour starts one flipper width to
     * the right. Example: oldTouchValue 200, x 260 and scaledDensity 2 put the panel's left at 60
     * and the left neighbour from -580 to 60.
     */
    private void moveLayout(View current, View leftLayout, View rightLayout, float x) {
        current.setVisibility(View.VISIBLE);
        current.layout((int) (x - oldTouchValue), current.getTop(), current.getRight(), current.getBottom());

        if (leftLayout != null) {
            leftLayout.layout(current.getLeft() - (int) (320f * metrics.scaledDensity), leftLayout.getTop(), current.getLeft(),
                          leftLayout.getBottom());
        }

        // setScreenPointers gives both sides the same panel, so with the two panels only the left
        // placement runs; this branch places a right neighbour only when it differs from the left
        // one.
        if (leftLayout != rightLayout) {
            if (rightLayout != null) {
                int width = flipper.getWidth();

                rightLayout.layout(current.getLeft() + width, rightLayout.getTop(),
                               current.getLeft() + width + (int) (320f * metrics.scaledDensity),
                               rightLayout.getBottom());
            }
        }
    }

    /**
     * Starts a plain OpenID web login with the fixed OpenID address as OPEN_ID, clearing
     * CANCEL_LOGIN first so the returned nonce can log in.
     */
    private void openId() {
        CANCEL_LOGIN = false;

        Intent intent = new Intent(rec.getActiveActivity(), AuthWebView.class);

        intent.putExtra("com.garsavo.opmw.openid.url", "https://development.service.example/opmgw/openid?op=y");
        intent.putExtra("ssoType", SSO.OPEN_ID);
        startActivityForResult(intent, AVATAR_IMAGE_SELECTED);
        overridePendingTransition(0, 0);
    }

    /**
     * Restarts the web login after an SSO failure. The static counter is raised first; from the
     * second call on (count above 1) the failure dialog and the reset activation UI are shown, and
     * the web view is started again in every case. The address is the stored encrypted
     * cust_pref_sso_url as OP_SSO, or the fixed OpenID address as OPEN_ID when none is stored.
     */
    private void openIdUponError() {
        if ((++SSORedirectCount) > 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissSigningInDialog();
                    } catch (Exception ignored) {
                    }

                    showSSOFailedDialog();
                    progressBar.setProgress(0);
                    txt.setText(rec.phrases.getPhrase("activation_failed_bad_code_or_password"));
                    animateRegAndRemove(false);
                    registerBtn.setText(rec.phrases.getPhrase("activate"));
                    registerBtn.setEnabled(true);
                }
            });
        }

        Intent intent     = new Intent(rec.getActiveActivity(), AuthWebView.class);
        String ssoURLString = rec.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", "",
                                  rec);

        if ((ssoURLString == null) || ssoURLString.equals("")) {
            intent.putExtra("com.garsavo.opmw.openid.url", "https://development.service.example/opmgw/openid?op=y");
            intent.putExtra("ssoType", SSO.OPEN_ID);
        } else {
            intent.putExtra("com.garsavo.opmw.openid.url", ssoURLString);
            intent.putExtra("ssoType", SSO.OP_SSO);
        }

        startActivityForResult(intent, AVATAR_IMAGE_SELECTED);
        overridePendingTransition(0, 0);
    }

    /**
     * Slide-out to the left: from the panel's place to one parent width left, taking 350 ×
     * outSpeed ms; unlike the slide-ins it has no end listener.
     */
    private Animation outToLeftAnimation(float outSpeed) {
        double  xFromDelta = 0.0f;
        double  xToDelta   = -1.0f;
        double  yFromDelta = 0;
        double  yToDelta   = 0;
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (float)xFromDelta, Animation.RELATIVE_TO_PARENT, (float)xToDelta,
                Animation.RELATIVE_TO_PARENT, (float)yFromDelta, Animation.RELATIVE_TO_PARENT, (float)yToDelta);

        outtoLeft.setDuration((int) (350f * outSpeed));
        outtoLeft.setInterpolator(new AccelerateInterpolator());

        return outtoLeft;
    }

    /**
     * Slide-out to the right, the counterpart of outToLeftAnimation: to one parent width right,
     * taking 350 × outSpeed ms.
     */
    private Animation outToRightAnimation(float outSpeed) {
        double  xFromDelta = 0;
        double  xToDelta   =   1.0f;
        double  yFromDelta = 0;
        double  yToDelta   = 0;
        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, (float)xFromDelta, Animation.RELATIVE_TO_PARENT, (float)xToDelta,
                Animation.RELATIVE_TO_PARENT, (float)yFromDelta, Animation.RELATIVE_TO_PARENT, (float)yToDelta);

        outtoRight.setDuration((int) (350f * outSpeed));
        outtoRight.setInterpolator(new AccelerateInterpolator());

        return outtoRight;
    }

    /**
     * Handles validation code 7 by asking ValidationUtils.vCode7. A result of 0 logs in with the
     * stored credentials, VCODE7_USER_MUST_ENTER_NEW_PASSWORD opens the session PIN dialog for a
     * new password, and -2 logs out. The dialog's listener calls this method again with
     * userEnteredPassword true. A typed password is therefore first checked against the rules
     * built for code 7, and when it fails the dialog opens again with the same listener.
     */
    private void processVCode7(boolean userEnteredPassword, String userMessage) {
        Validation validationObject = null;

        validationObject = ValidationUtils.constructValidationObject(7, userMessage, rec);

        if (userEnteredPassword) {
            if (!ValidationUtils.doesPasswordConform(validationObject, userMessage, rec)) {
                Messenger.displayToast("password_change_menu", rec);
                SessionUtils.subscribeToPasswordEntryEvent(new PasswordEntryListener() {
                    @Override
                    public void onPasswordEntry(String newPassword) {
                        processVCode7(true, newPassword);
                    }
                });
                classArgs = new Bundle();
                classArgs.putString("dialog_title", rec.phrases.getPhrase("registration_new_password"));
                classArgs.putString("dialog_msg", rec.phrases.getPhrase("registration_new_password_description"));
                showDialog(DialogID.SESSION_PIN);

                return;
            }
        }

        int vcode = ValidationUtils.vCode7(userMessage, rec);

        if (vcode == 0) {
            doLogin(true);
        } else if (vcode == ValidationUtils.VCODE7_USER_MUST_ENTER_NEW_PASSWORD) {
            SessionUtils.subscribeToPasswordEntryEvent(new PasswordEntryListener() {
                @Override
                public void onPasswordEntry(String newPassword) {
                    processVCode7(true, newPassword);
                }
            });
            classArgs = new Bundle();
            classArgs.putString("dialog_title", rec.phrases.getPhrase("registration_new_password"));
            classArgs.putString("dialog_msg", rec.phrases.getPhrase("registration_new_password_description"));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(DialogID.SESSION_PIN);
                }
            });
        } else if (vcode == -2) {
            doLogout();
        }
    }

    /**
     * Fetches registration info for a code. A non-empty server is put in front of the registration
     * host path; doRegister passes its tilde prefix here. An empty server uses the default
     * registration host and adds a slash before the code. Errors are handled as in
     * getGroupMembers: connection failures give a new object with status 401, an unparsable body
     * or other exception gives null, and a parsed body's status is only logged.
     */
    public static JSONObject register(String regCode, String server, ApplicationState rec) {
        String url;

        if (!server.equals("")) {
            url = Converter.INSTANCE.removeProtocol(server + ".service.example/opregister/rst/getreginfo/") + regCode;
        } else {
            url = Converter.INSTANCE.removeProtocol("register.service.example/opregister/rst/getreginfo/") + "/" + regCode;
        }

        com.google.android.datatransport.runtime.SharedHelpers.logJoined("Activating app... ", url, LOG_TAG);

        JSONObject result   = null;

        try {
            ValueHolder val        = new ValueHolder<>(200);
            String      downloaded = rec.connector.downloadString(url, val, 0, true);
            int         value      = (Integer) val.getValue();

            if (value == 200) {

                // Normal
            } else if (value == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                return new JSONObject().put("status", 401);
            } else if (value == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
                Messenger.displayToast("connection_ssl_failed", value, rec);
                return new JSONObject().put("status", 401);
            } else if (value == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
                Messenger.displayToast("connection_timeout", value, rec);
                return new JSONObject().put("status", 401);
            } else {
                Messenger.displayToast("connection_failed", value, rec);
                return new JSONObject().put("status", 401);
            }

            result = new JSONObject(downloaded);

            if (result.has("status") && result.getString("status").equals("200")) {
                Logger.log(LOG_TAG, "Activation success!");
            } else if (result.has("status")) {
                Logger.log(LOG_TAG, "Activation failure code: " + result.getString("status"));
            } else {
                Logger.log(LOG_TAG, "Activation hard failure!");
            }
        } catch (JSONException je) {
            Logger.log(LOG_TAG, je);
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        }

        return result;
    }

    /**
     * Repeats the registration lookup with a password. The URL is built from the default
     * registration path, the code and the password through StringHelpers.appendToString. Results
     * are handled like register, and the log counts success only for status "200" without a
     * "password" key, the same test registrationPhase2 applies.
     */
    public static JSONObject registerWithPassword(String registrationCode, String password, ApplicationState rec) {
        String urlString = androidx.activity.StringHelpers.appendToString(new StringBuilder()
                .append(Converter.INSTANCE.removeProtocol("register.service.example/opregister/rst/getreginfo/"))
                .append("/").append(registrationCode), "/", password);

        com.google.android.datatransport.runtime.SharedHelpers.logJoined("Activating widget... ", urlString, LOG_TAG);

        JSONObject result   = null;

        try {
            ValueHolder val        = new ValueHolder<>(200);
            String      downloaded = rec.connector.downloadString(urlString, val, 0, true);
            int         value      = (Integer) val.getValue();

            if (value == 200) {

                // Normal
            } else if (value == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                return new JSONObject().put("status", 401);
            } else if (value == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
                Messenger.displayToast("connection_ssl_failed", value, rec);
                return new JSONObject().put("status", 401);
            } else if (value == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
                Messenger.displayToast("connection_timeout", value, rec);
                return new JSONObject().put("status", 401);
            } else {
                Messenger.displayToast("connection_failed", value, rec);
                return new JSONObject().put("status", 401);
            }

            result = new JSONObject(downloaded);

            if (result.has("status") && result.getString("status").equals("200") && (result.has("password") == false)) {
                Logger.log(LOG_TAG, "Activation with password successful!");
            } else if (result.has("status")) {
                Logger.log(LOG_TAG, "Activation with password failure code: " + result.getString("status"));
            } else {
                Logger.log(LOG_TAG, "Activation with password hard failure!");
            }
        } catch (JSONException je) {
            Logger.log(LOG_TAG, je);
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        }

        return result;
    }

    /**
     * Second activation stage, run on a worker thread with the reply from register. It fetches the
     * reply again with the typed password when the server asked for one, rebuilds the password
     * rules, stores username, gateway and password, loads the environment and self-registers. It
     * then either asks for a new password or saves the user and starts gateway validation. When no
     * password is known yet it shows the password dialog and returns, and that dialog calls this
     * method again with the same reply.
     */
    private void registrationPhase2(JSONObject jsonObj) {
        CANCEL_LOGIN                       = false;
        userMustChangePasswordAfterActivation = false;

        // The typed password is captured here. Later steps may overwrite USER_ENTERED_PASSWORD
        // with the server's pswd, but the rule check and the fallback below keep using this copy.
        final String password = USER_ENTERED_PASSWORD;

        // A reply still holding "password" needs a second lookup with the typed password; a null
        // result of that lookup resets registration.
        if (jsonObj.has("password")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(2);
                    txt.setText(rec.phrases.getPhrase("activation_phase2"));
                }
            });
            jsonObj = registerWithPassword(registrationCodeTextField.getText().toString().trim(), password, rec);

            if (jsonObj == null) {
                startRegistrationOverFailed();

                return;
            }
        }

        try {
            // The rules come from pswd_length and pswd_type ("strong" or "complex"), plus vmsg
            // when present. A missing key throws and is logged, leaving the earlier static
            // validation in place, and the steps below still run.
            if (jsonObj.has("vmsg")) {
                validation = new Validation(200, 0, jsonObj.getString("vmsg"), jsonObj.getInt("pswd_length"),
                                            jsonObj.getString("pswd_type").equals("strong"), jsonObj.getString("pswd_type").equals("complex"),
                                            PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getServer(rec), "");
            } else {
                validation = new Validation(200, 0, "", jsonObj.getInt("pswd_length"), jsonObj.getString("pswd_type").equals("strong"),
                                            jsonObj.getString("pswd_type").equals("complex"), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec),
                                            PrefsUtils.getServer(rec), "");
            }

            // A typed password that breaks the rules is kept for now but forces a change after
            // activation.
            if (!password.equals("")) {
                if (!ValidationUtils.doesPasswordConform(validation, password, rec)) {
                    userMustChangePasswordAfterActivation = true;
                }
            }
        } catch (JSONException je) {
            Logger.log(LOG_TAG, je);
        }

        try {
            // Success needs status "200" and no "password" key, the same test as
            // registerWithPassword. The username, remember-me flag and gateway are stored and the
            // context switched before any password is chosen.
            if (jsonObj.has("status") && jsonObj.getString("status").equals("200") && (jsonObj.has("password") == false)) {
                PrefsUtils.setUsername(rec, jsonObj.getString("user_login"));
                PrefsUtils.setRememberMeStatus(rec, true);
                PrefsUtils.setServer(rec, jsonObj.getString("gateway_url"));
                rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));

                // Password choice order: a non-empty pswd from the server, then the typed
                // password. Only when neither exists is the password dialog shown, after which
                // this call returns without saving.
                if (jsonObj.has("pswd") && !jsonObj.getString("pswd").equals("")) {
                    PrefsUtils.setPassword(rec, jsonObj.getString("pswd"));
                    USER_ENTERED_PASSWORD = jsonObj.getString("pswd");
                } else if (USER_ENTERED_PASSWORD.equals("") == false) {
                    PrefsUtils.setPassword(rec, password);
                } else {
                    classArgs = new Bundle();
                    classArgs.putString("pswd_phrase", jsonObj.getString("pswd_phrase"));
                    runOnUiThread(new Runnable() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void run() {
                            LoginScreen.this.showDialog(REGISTRATION_PASSWORD_REQUIRED);
                        }
                    });

                    return;
                }

                // If password in the database is the activation code, user has to change password
                if (jsonObj.has("pswd") && jsonObj.getString("pswd").equals(registrationCodeTextField.getText()
                                .toString().trim())) {
                    userMustChangePasswordAfterActivation = true;
                } else {
                    // Credentials are saved with user and customer ids 1 and 1, the server's
                    // pswd_allow_change becomes cust_pref_change_password, and the user row is
                    // saved. After self-registration the ids are written again from the
                    // preferences.
                    saveCredentials(1, 1, PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec),
                                    PrefsUtils.getServer(rec), PrefsUtils.getRememberMeStatus(rec), rec);
                    rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_change_password",
                                                 jsonObj.getBoolean("pswd_allow_change"));
                    rec.db.saveUser(PrefsUtils.getUserId(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec),
                                    PrefsUtils.getUsername(rec), "", "", null, "", PrefsUtils.getPassword(rec), null, null, 0, 0, 0);
                }
            } else {
                // A failure reply with a status resets registration; one without any status is
                // treated as a timeout and shown as such.
                if (jsonObj.has("status")) {
                    startRegistrationOverFailed();

                    return;
                } else {
                    runOnUiThread(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            progressBar.setProgress(0);
                            txt.setText(rec.phrases.getPhrase("activation_timeout"));
                            animateRegAndRemove(false);
                            registerBtn.setText(rec.phrases.getPhrase("activate"));
                            registerBtn.setEnabled(true);
                        }
                    });

                    return;
                }
            }
        } catch (JSONException je) {
        }

        // Progress 3 is reached even when the block above hit a JSON error, because that error is
        // swallowed.
        runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                progressBar.setProgress(3);
                txt.setText(rec.phrases.getPhrase("activation_phase3"));
            }
        });

        // The environment is fetched with the credentials now in the preferences. Only a reply
        // with status "200" goes on; any other result, a null reply or a JSON error resets
        // registration.
        JSONObject envObject = SessionUtils.registerGetEnvironment(rec, PrefsUtils.getUsername(rec),
                                   PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec));

        try {
            if ((envObject != null) && envObject.getString("status").equals("200")) {
                Parser.parseEnvironment(envObject.getJSONObject("environment"), rec);
                rec.resetUK();

                // selfRegister(false) sends the stored username and password. As in the group
                // flow, 0 (self-registration off) counts as success and only -1 and 404 fail.
                int selfRegisterStatus = selfRegister(false);

                if ((selfRegisterStatus != -1) && (selfRegisterStatus != 404)) {
                    // When a new password is needed, the REGISTRATION_PASSWORD_CHANGE_REQUIRED
                    // dialog takes over and activationCheckPassword finishes the activation; the
                    // user is not saved here.
                    if (userMustChangePasswordAfterActivation) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoginScreen.this.showDialog(REGISTRATION_PASSWORD_CHANGE_REQUIRED);
                            }
                        });
                    } else {
                        saveCredentials(PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec),
                                        PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec), PrefsUtils.getRememberMeStatus(rec), rec);
                        rec.db.saveUser(PrefsUtils.getUserId(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec),
                                        PrefsUtils.getUsername(rec), "", "", null, "", PrefsUtils.getPassword(rec), null, null, 0, 0, 0);
                        runOnUiThread(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                progressBar.setProgress(5);
                                txt.setText(rec.phrases.getPhrase("activation_phase5"));
                            }
                        });
                        validateAgainstGateway(PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec),
                                               PrefsUtils.getRememberMeStatus(rec), PrefsUtils.getServer(rec), false);
                    }
                } else {
                    startRegistrationOverFailed();
                }
            } else {
                startRegistrationOverFailed();
            }
        } catch (JSONException je) {
            startRegistrationOverFailed();
        }
    }

    /**
     * Stores the login in the preferences and switches the application context to it. A user id of
     * -1 is stored as 0, and the server is saved through Converter.removeProtocol. The switch
     * reads the values back from the preferences, so it must come last.
     */
    private static void saveCredentials(int userId, int custId, String username, String password, String server,
                                        boolean rememberMe, ApplicationState rec) {
        PrefsUtils.setUserId(rec, (userId != -1) ? userId : 0);
        PrefsUtils.setCustId(rec, custId);
        PrefsUtils.setUsername(rec, username);
        PrefsUtils.setPassword(rec, password);
        PrefsUtils.setServer(rec, Converter.INSTANCE.removeProtocol(server));
        PrefsUtils.setRememberMeStatus(rec, rememberMe);
        rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
    }

    /**
     * A new user sends empty credentials; otherwise the stored username and password are sent.
     */
    private int selfRegister(boolean newUser) {
        String username;
        String password;

        if (!newUser) {
            username = PrefsUtils.getUsername(rec);
            password = PrefsUtils.getPassword(rec);
        } else {
            username = "";
            password = "";
        }

        return selfRegister(newUser, username, password);
    }

    private int selfRegister(boolean newUser, String username, String password) {
        return selfRegister(this, rec, username, password);
    }

    /** Registers this phone with the customer when it allows self-registration; StartActivity uses it too. */
    static int selfRegister(Context context, ApplicationState rec, String username, String password) {
        // Answers 0 when rec.db is null or the customer's cust_pref_self_register is off, -1 when
        // anything throws, and otherwise the status of activateWidgetCompleteRegistration.
        int message = 0;

        try {
            if (rec.db == null) {
                return message;
            }

            if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_self_register", false)) {
                String phoneNumber = "null";
                String deviceID    = "null";

                // Any one of the three phone permissions is enough to read the line number and a
                // device identifier: phone type 2 or 0 takes getDeviceId, any other type takes
                // getSubscriberId. Without them, the phone number stays the text "null" and the
                // device ID a fixed marker string.
                if ((ContextCompat.checkSelfPermission(context, "android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED)

                                    || (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_NUMBERS")
                                                == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(context,
                                    "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)) {
                    phoneNumber = rec.tm.getLine1Number();

                    if ((rec.tm.getPhoneType() == 2) || (rec.tm.getPhoneType() == 0)) {
                        deviceID = rec.tm.getDeviceId();
                    } else {
                        deviceID = rec.tm.getSubscriberId();
                    }
                } else {
                    deviceID = "permission-not-granted";
                }

                // A missing or empty line number is sent as the text "null", the same as when no
                // permission is granted.
                if (null == phoneNumber || "".equals(phoneNumber)) {
                    phoneNumber = "null";
                }

                // Debug builds send fixed test values instead of the device's own.
                if (Settings.DEBUG) {
                    phoneNumber = "2345551212";
                    deviceID    = "A0001234567891";
                }

                message = activateWidgetCompleteRegistration(username, password, phoneNumber, deviceID, rec);
            }
        } catch (Exception ignored) {
            message = -1;
        }

        return message;
    }

    /**
     * Points leftView and rightView at the panel that is not current; with panels first and
     * second, each is the other's neighbour on both sides. With current true, the current view is
     * read from the flipper first. Any other view clears both pointers and is logged.
     */
    private void setScreenPointers(boolean current) {
        if (current) {
            currentView = flipper.getCurrentView();
        }

        if (currentView == findViewById(R.id.first)) {
            leftView  = findViewById(R.id.second);
            rightView = findViewById(R.id.second);
        } else if (currentView == findViewById(R.id.second)) {
            leftView  = findViewById(R.id.first);
            rightView = findViewById(R.id.first);
        } else {

            Logger.log(LOG_TAG, "Current view does not match any of the three first panels");
            leftView  = null;
            rightView = null;

        }
    }

    /**
     * Shows the password-change dialog as a CustomDialogFragment tagged "dialog19"; null args
     * become an empty bundle and button clicks are ignored here. It is static and takes the
     * activity whose fragment manager shows it. A failure to show, for example after the state was
     * saved, is swallowed.
     */
    public static void showDialogPasswordChangePrompt(Bundle args, FragmentActivity activity) {
        Bundle dialogArgs = (args == null) ? new Bundle() : args;

        try {
            CustomDialogFragment passwordChangeDialog = CustomDialogFragment.newInstance(DialogID.PASSWORD_CHANGE_PROMPT, dialogArgs);

            passwordChangeDialog.subscribeToDialogEvents(new DialogEventListener() {
                @Override
                public void onButtonClicked(int rc, final Bundle bundle) {
                }
            });
            passwordChangeDialog.show(activity.getSupportFragmentManager(), "dialog19");
        } catch (Exception e) {
        }
    }

    /**
     * Shows the generic SSO failure message tagged "dialog28", the tag dismissSSOFailedDialog
     * looks for.
     */
    private void showSSOFailedDialog() {
        Bundle args = new Bundle();

        args.putString("message", rec.phrases.getPhrase("sso_failed"));
        args.putString("ok", rec.phrases.getPhrase("ok"));

        CustomDialogFragment ssoFailedDialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args);

        ssoFailedDialog.show(getSupportFragmentManager(), "dialog28");
    }

    /**
     * Shows the image at path as the avatar, or the default profile picture when the file is empty
     * or missing, since File.length returns 0 for a missing file. A null path makes new File
     * throw, which onActivityResult swallows.
     */
    private void updateUserAvatar(String path) {
        ImageView avatarView = (ImageView) findViewById(R.id.user_avatar);
        File   file    = new File(path);

        if (file.length() > 0) {
            Drawable avatarDrawable = new BitmapDrawable(path);

            avatarView.setImageDrawable(avatarDrawable);
        } else {
            avatarView.setImageResource(R.drawable.profile);
        }
    }

    /**
     * Fills the name and title views from currentUser, which must be non-null; UserProfileSync
     * calls it only after that check.
     */
    private void updateUserDetails() {
        TextView name  = (TextView) findViewById(R.id.user_name);

        name.setText(currentUser.getName());
        name = (TextView) findViewById(R.id.user_title);
        name.setText(currentUser.getTitle());
    }

    /**
     * Validates credentials against the gateway. It returns 0 for success, 401 for rejected
     * credentials, -1 for errors, or the validation code the server sent, and falls back to
     * loginLocally when offline. On status 200 it cancels transfers, saves the credentials and the
     * user, resets the failed-attempt count and marks a sync. With code 0 it also stores the SSO
     * settings from ssoIntent. Any exception returns -1.
     */
    public static int validate(String username, String password, boolean rememberMe, String server, ApplicationState rec) {
        try {
            JSONObject           parsedObject        = null;
            String               url                 = Request.getValidateUserURL(username, password, server, rec);
            ValueHolder val                 = new ValueHolder<>(200);
            String               downloadedString    = rec.connector.downloadString(url, val, 0, true);
            int                  downloadStringValue = (Integer) val.getValue();

            // The connection result decides first. Offline goes to the local check (0 with an
            // offline toast, or -1); an SSL failure or timeout gives -1 with a toast; HTTP 401
            // gives 401 without a toast; anything else gives -1 with a toast.
            if (downloadStringValue == 200) {

                // Normal
            } else if (downloadStringValue == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                int loginStatus = 0;

                loginStatus = loginLocally(username, password, rec);

                if (loginStatus == 0) {
                    Messenger.displayToast("offline_mode", rec);
                }

                return loginStatus;
            } else if (downloadStringValue == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
                Messenger.displayToast("connection_ssl_failed", downloadStringValue, rec);

                return (-1);
            } else if (downloadStringValue == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
                Messenger.displayToast("connection_timeout", downloadStringValue, rec);

                return (-1);
            } else if (downloadStringValue == 401) {
                return (401);
            } else {
                Messenger.displayToast("connection_failed", downloadStringValue, rec);

                return (-1);
            }

            try {
                parsedObject = new JSONObject(downloadedString);
            } catch (Exception j) {
                Messenger.displayToast("cannot_convert_server_response_to_json", ErrorCode.STRING_CANNOT_CONVERT_TO_JSON, rec);

                return (-1);
            }

            int userId   = 0;
            int custId   = 0;
            // Parser.parseValidationInfo replaces the static validation. Its status 401 means
            // wrong credentials, and a status other than 200 or 401 is a generic login error.
            validation = Parser.parseValidationInfo(username, parsedObject, rec);

            if (validation.getStatus() == 401) {
                return (401);
            } else if (validation.getStatus() == 200) {
                // Running file and assignment transfers are cancelled, only when both pools exist,
                // before the account switch below.
                if ((rec.filePool != null) && (rec.assignmentPool != null)) {
                    rec.filePool.cancelAllFileTransfers();
                    rec.assignmentPool.cancelAllAssignmentDownloads();
                }

                userId = validation.getUserId();
                custId = validation.getCustId();
                saveCredentials(userId, custId, username, password, Converter.INSTANCE.removeProtocol(server), rememberMe, rec);

                // Read after saveCredentials, so it is the row for the newly stored user id.
                User current = rec.db.getUserById(PrefsUtils.getUserId(rec));

                // Name choice: an empty userReadableName keeps the stored user's non-empty name,
                // or saves "" when there is none, while a non-empty one set by an SSO reply
                // replaces it. Example: a password login with no SSO name and a stored name keeps
                // that name.
                rec.db.saveUser(userId, userId, custId, username, ((userReadableName != null) && userReadableName.equals("")) ?
                                (((current != null) && (current.getName() != null) && !(current.getName().equals("")))
                                 ? current.getName() : "")
                                : userReadableName, "", null, "", password, null, null, 0, 0, 0);
                SessionUtils.resetFailedLoginAttemptCount();
                rec.db.updateSyncCount(userId, true);

                // Non-zero codes are returned as they are, for validateAgainstGateway to act on
                // (it handles 1, 2, 3, 6 and 7); SSO settings are stored only with code 0.
                if (validation.getCode() == 0) {
                    SSORedirectCount = 0;

                    if (ssoIntent != null) {
                        int ssoType = ssoIntent.getIntExtra("ssoType", SSO.OP_SSO);

                        // Only OP_SSO logins store the display name, its display flag, the SSO
                        // switch and the non-empty web address used; an OPEN_ID reply stores none
                        // of them.
                        if (ssoType == SSO.OP_SSO) {
                            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_name", userReadableName);
                            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_should_display_name",
                                                         displayUserReadableName);
                            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso", true);

                            if (ssoIntent.hasExtra("com.garsavo.opmw.openid.url") &&!(ssoIntent.getStringExtra("com.garsavo.opmw.openid.url").equals(""))) {
                                rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url",
                                                                      ssoIntent.getStringExtra("com.garsavo.opmw.openid.url"), rec);
                            }
                        }
                    }

                    return (0);
                } else {
                    return validation.getCode();
                }
            } else {
                Messenger.displayToast("login_error", rec);

                return (-1);
            }
        } catch (Exception ex) {
            return (-1);
        }
    }

    /**
     * Runs the whole validation on a new thread and acts on its result; synchronized covers only
     * starting that thread. It first switches the context to the server and fetches the
     * environment, clearing USER_ENTERED_PASSWORD when no local database exists for the server.
     * newLogin true makes a 401 or negative result also call doLogout. Exceptions are swallowed.
     */
    private synchronized void validateAgainstGateway(final String username, final String password,
            final boolean rememberMe, final String server,
            final boolean newLogin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DB.databaseExists(server, rec)) {
                        rec.switchApplicationContext(server, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                        SessionUtils.getEnv(rec, username, password, server);
                    } else {
                        USER_ENTERED_PASSWORD = "";
                        rec.switchApplicationContext(server, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                        SessionUtils.getEnv(rec, username, password, server);
                    }

                    // An SSO login started from the activation button repeats self-registration
                    // with the stored credentials.
                    if (registerButtonClicked && (ssoIntent != null)) {
                        selfRegister(false);
                    }

                    int loginValue = validate(username, password, rememberMe, server, rec);

                    // Result dispatch: 0 finishes the login; 401 and negative values show a login
                    // error and count the attempt; positive codes are server requests handled
                    // below.
                    if (loginValue == 0) {
                        doFinalPartOfLogin();
                    } else if (loginValue == 401) {
                        // A rejected SSO session restarts the web login through openIdUponError
                        // instead of showing an error. This needs the SSO preference on and both
                        // the stored and the given username equal to "openid".
                        if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso",
                                                                false) && PrefsUtils.getUsername(rec).equals("openid") && username.equals("openid")) {
                            openIdUponError();

                            return;
                        }

                        rec.getActiveActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Messenger.displayToast("login_error", rec);
                            }
                        });

                        // hasExceededNumberOfLoginAttempts is called for its effect; its answer is
                        // ignored here.
                        SessionUtils.hasExceededNumberOfLoginAttempts(rec);

                        if (newLogin) {
                            doLogout();
                        }
                    } else if (loginValue < 0) {
                        rec.getActiveActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Messenger.displayToast("login_error", rec);
                            }
                        });

                        SessionUtils.hasExceededNumberOfLoginAttempts(rec);

                        if (newLogin) {
                            doLogout();
                        }
                    } else {
                        // For an "openid" user, every positive code other than 2, 3 and 6 counts
                        // as success; code 1 or 7, for example, completes the login without a
                        // password prompt. This matches onValidationUpdate, which ignores 1 and 7
                        // for such users.
                        if (((rec != null) && PrefsUtils.getUsername(rec).equals("openid")) &&!(loginValue == 2) &&!(loginValue == 6) &&
                                    !(loginValue == 3)) {
                            doFinalPartOfLogin();

                            return;
                        }

                        // Codes: 1 shows the password-change prompt, 6 wipes without user action,
                        // 3 shuts the application down, 2 logs out and 7 runs processVCode7 with
                        // the message from validation; other positive codes do nothing.
                        if (loginValue == 1) {
                            classArgs = new Bundle();
                            classArgs.putInt("vcode", loginValue);
                            classArgs.putString("vmsg", "");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDialogPasswordChangePrompt(null, activity);
                                }
                            });
                        } else if (loginValue == 6) {
                            doWipe(false);
                        } else if (loginValue == 3) {
                            ValidationUtils.shutdownApplication();
                        } else if (loginValue == 2) {
                            doLogout();
                        } else if (loginValue == 7) {
                            processVCode7(false, validation.getVMsg());
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Handles results from the QR scanner, the avatar picker and the SSO web view.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes four kinds of replies in this order: a scanner result, a "stop" from the web view,
        // an avatar file path and an SSO "url". The avatar step is tried for every reply that gets
        // past the stop check.
        super.onActivityResult(requestCode, resultCode, data);

        // IntentIntegrator.parseActivityResult returns null for request codes other than its own,
        // so only scanner replies enter here. A scanned text in the app's link scheme is handled
        // like a tapped link.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            if (result.getContents() != null) {
                if (result.getContents().startsWith("cellcast://")) {
                    IntentUtils.handleCellCastProtocolLinks(Uri.parse(result.getContents()), rec, self);
                }
            }
        }

        if (requestCode == AVATAR_IMAGE_SELECTED) {
            if (data != null) {
                // The web view asked to stop: the login is cancelled, and the redirect count is
                // raised so a further reply is refused sooner.
                if (data.hasExtra("stop") && data.getBooleanExtra("stop", false)) {
                    CANCEL_LOGIN = true;
                    SSORedirectCount++;

                    return;
                }
            }
        }

        // A reply with no intent or no file path makes this step throw, and the exception is
        // ignored.
        try {
            Logger.log(LOG_TAG, "Updating avatar image");
            updateUserAvatar(data.getStringExtra("com.garsavo.opmw.file"));
        } catch (Exception e) {
        }

        if ((requestCode == AVATAR_IMAGE_SELECTED) && (data != null)) {
            if (data.hasExtra("url")) {
                // The reply is kept for validate and validateAgainstGateway before deciding
                // whether to use it.
                ssoIntent = data;

                // Because of the short-circuit, the counter is raised only when the login is not
                // cancelled, and the reply is verified while the count read here is below 2.
                // Example: with no nonce found, replies at counts 0 and 1 are verified, and the
                // third reply, at count 2, shows the failure dialog. A nonce found by
                // verifySSOResponse resets the count to 0.
                if (((CANCEL_LOGIN == true) || (SSORedirectCount++ >= 2)) == false) {
                    try {
                        // The signing-in dialog is posted 500 ms later on the main thread's
                        // looper, while verification starts right away.
                        Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showSigningInDialog();
                                } catch (Exception ignored) {
                                }
                            }
                        }, 500);
                    } catch (Exception ignored) {
                    }

                    verifySSOResponse(data.getStringExtra("url"), data);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dismissSigningInDialog();
                            } catch (Exception ignored) {
                            }

                            showSSOFailedDialog();
                            progressBar.setProgress(0);
                            txt.setText(rec.phrases.getPhrase("activation_failed_bad_code_or_password"));

                            if (usernameEditText != null) {
                                usernameEditText.setVisibility(View.VISIBLE);
                            }

                            animateRegAndRemove(false);
                            registerBtn.setText(rec.phrases.getPhrase("activate"));
                            registerBtn.setEnabled(true);
                        }
                    });
                }
            }
        }
    }

    //-------------------------------- Menu ------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Switches between the production and staging servers chosen in the context menu, matching
        // the item by its localized title. Each address comes from a customer preference that
        // defaults to the current server, and every slash is removed from what removeProtocol
        // returns, so "host/app/" there becomes "hostapp". Choosing the current server shows
        // ALREADY_ON_SELECTED_SERVER when a session is active; otherwise it shows the login panel
        // and logs in if remember-me is on. Choosing the other server switches context, reloads
        // the environment and logs in with the stored credentials.
        if (item.getTitle().equals(rec.phrases.getPhrase("settings_server_production"))) {
            String production = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_production_url",
                                                                      PrefsUtils.getServer(rec))).replaceAll("/", "");

            if (PrefsUtils.getServer(rec).equals(production)) {
                if (SessionUtils.isSessionActive(rec)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(DialogID.ALREADY_ON_SELECTED_SERVER);
                        }
                    });
                } else {
                    if (PrefsUtils.getRememberMeStatus(rec)) {
                        topButtonBehavior(1);
                        self.doLogin(true);
                    } else {
                        topButtonBehavior(1);
                    }
                }
            } else {
                PrefsUtils.setServer(rec, production);
                rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                SessionUtils.getEnv(rec, PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec));
                topButtonBehavior(1);
                self.doLogin(true);
                Messenger.displayToast("Server is now " + item.getTitle(), rec);
            }
        } else if (item.getTitle().equals(rec.phrases.getPhrase("settings_server_staging"))) {
            // Staging differs in two ways: when remember-me is off it also refreshes the form
            // fields, and a switch logs in without first selecting the login panel.
            String staging    = Converter.INSTANCE.removeProtocol(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url",
                                                                      PrefsUtils.getServer(rec))).replaceAll("/", "");

            if (PrefsUtils.getServer(rec).equals(staging)) {
                if (SessionUtils.isSessionActive(rec)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(DialogID.ALREADY_ON_SELECTED_SERVER);
                        }
                    });
                } else {
                    if (PrefsUtils.getRememberMeStatus(rec)) {
                        topButtonBehavior(1);
                        self.doLogin(true);
                    } else {
                        topButtonBehavior(1);
                        updateTextFieldsAndSetLoginFormLogic(true);
                    }
                }
            } else {
                PrefsUtils.setServer(rec, staging);
                rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                SessionUtils.getEnv(rec, PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec));
                self.doLogin(true);
                Messenger.displayToast("Server is now " + item.getTitle(), rec);
            }
        }

        return false;
    }

    /**
     * Sets up only what does not depend on the EULA: the application state, the layout, the hidden
     * soft keyboard, the active-activity registration, the restored field values and the
     * double-tap detector. The panels are wired later in onEulaAgreedTo, reached from onResume.
     * handleActionBar sits in finally so the action bar is set even when this setup throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            this.rec = (ApplicationState) getApplication();
            setContentView(R.layout.login_screen);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            rec.setActiveActivity(this);
            activity = self;
            CANCEL_LOGIN   = false;

            if ((savedInstanceState != null) && savedInstanceState.containsKey("username")) {
                savedUser     = savedInstanceState.getString("username");
                savedPassword = savedInstanceState.getString("password");
                savedServer   = savedInstanceState.getString("server");
            }

            if ((savedInstanceState != null) && savedInstanceState.containsKey("regcode")) {
                savedRegcode = savedInstanceState.getString("regcode");
            }

            if ((savedInstanceState != null) && savedInstanceState.getBoolean("ignoreActionViewIntent", false)) {
                ignoreActionViewIntent = true;
            }

            gestureDetector = new GestureDetector(this, new DoubleTapGestureDetector());
        } catch (Exception e) {
        } finally {
            handleActionBar();
        }
    }

    /**
     * Builds the server menu only while a session is active. An item is added when its preference
     * is non-empty; both default to the current server, so both appear whenever a server is
     * stored.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!SessionUtils.isSessionActive(rec)) {
            return;
        }

        menu.setHeaderTitle(rec.phrases.getPhrase("choose_server"));
        setTheme(R.style.DarkText);

        if (rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_production_url", PrefsUtils.getServer(rec)).length() > 0) {
            menu.add(rec.phrases.getPhrase("settings_server_production"));
        }

        if (rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_staging_url", PrefsUtils.getServer(rec)).length() > 0) {
            menu.add(rec.phrases.getPhrase("settings_server_staging"));
        }
    }

    /**
     * Without an explicit bundle, the shared classArgs feeds the dialog.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        return onCreateDialog(id, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(int id, Bundle res) {
        // An explicit bundle wins over classArgs. The platform caches dialogs made with showDialog
        // until removeDialog is called, so each custom dialog below calls removeDialog when done
        // and is rebuilt with current arguments the next time it is shown.
        Bundle userBundle = (res != null) ? res : classArgs;

        // Password for an activation code: cancelling resets registration. OK stores the trimmed
        // text in USER_ENTERED_PASSWORD and runs registrationPhase2 with the kept response on a
        // worker thread, because that method makes network calls.
        if (id == REGISTRATION_PASSWORD_REQUIRED) {
            Dialog dialog = new Dialog(self);

            dialog.setContentView(R.layout.password_dialog);
            dialog.setTitle((userBundle != null) && userBundle.containsKey("pswd_phrase")
                            ? userBundle.getString("pswd_phrase")
                            : rec.phrases.getPhrase("activation_code"));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    startRegistrationOverFailed();
                }
            });

            ((TextView) dialog.findViewById(R.id.text)).setText((userBundle != null) && userBundle.containsKey("pswd_phrase")
                    ? userBundle.getString("pswd_phrase")
                    : rec.phrases.getPhrase("activation_code"));

            final EditText password = ((EditText) dialog.findViewById(R.id.password));
            Button ok = ((Button) dialog.findViewById(R.id.ok));

            ok.setText(rec.phrases.getPhrase("ok"));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    USER_ENTERED_PASSWORD = password.getText().toString().trim();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            registrationPhase2(response);
                        }
                    }).start();
                    removeDialog(REGISTRATION_PASSWORD_REQUIRED);
                }
            });

            return dialog;
        } else if (id == DialogID.SESSION_PIN) {
            return SessionUtils.getSessionDialog(id, userBundle, rec);
        } else if (id == PASSWORD_PROMPT) {
            Dialog dialog = new Dialog(self);

            dialog.setContentView(R.layout.password_dialog);
            dialog.setTitle(rec.phrases.getPhrase("password_prompt_header"));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    SessionUtils.exitApp(rec, true);
                }
            });
            ((TextView) dialog.findViewById(R.id.text)).setText(rec.phrases.getPhrase("password_message"));

            final EditText password = ((EditText) dialog.findViewById(R.id.password));
            Button         ok       = ((Button) dialog.findViewById(R.id.ok));

            ok.setText(rec.phrases.getPhrase("ok"));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PrefsUtils.getPassword(rec).equals(password.getText().toString().trim())) {
                        validateAgainstGateway(PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec),
                                               PrefsUtils.getRememberMeStatus(rec), PrefsUtils.getServer(rec), false);
                        removeDialog(PASSWORD_PROMPT);
                    } else {
                        Messenger.displayToast("password_incorrect", rec);
                    }
                }
            });

            return dialog;
        } else if (id == DialogID.REMOVING_FILES) {
            return SessionUtils.getSessionDialog(id, null, rec);
        } else if (id == DialogID.ALREADY_ON_SELECTED_SERVER) {
            return SessionUtils.getSessionDialog(id, null, rec);
        } else if (id == REGISTRATION_PASSWORD_CHANGE_REQUIRED) {
            Dialog dialog = new Dialog(self);

            dialog.setContentView(R.layout.password_dialog);
            dialog.setTitle(rec.phrases.getPhrase("registration_new_password"));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    SessionUtils.exitApp(rec, true);
                }
            });
            ((TextView) dialog.findViewById(R.id.text)).setText(rec.phrases.getPhrase("registration_new_password_description"));

            final EditText password = ((EditText) dialog.findViewById(R.id.password));
            Button         ok       = ((Button) dialog.findViewById(R.id.ok));

            ok.setText(rec.phrases.getPhrase("registration_set_password"));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setEnabled(false);
                    new Thread(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            if (activationCheckPassword(password, progressBar, txt, registerBtn)) {
                                removeDialog(REGISTRATION_PASSWORD_CHANGE_REQUIRED);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Messenger.displayToast("password_change_menu", rec);
                                        v.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });

            return dialog;
        }

        // Every other id, such as DEVICE_UNREGISTER_CONFIRM from the unregister link, is built by
        // SessionUtils.
        return SessionUtils.getSessionDialog(id, userBundle, rec);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Main start-up dispatcher, called from onResume each time the EULA is agreed and again from
     * onValidationUpdate for code 2. After building the UI, it takes the first matching path and
     * returns: a handed-over SSO reply, a pending action extra, a registration link or extra, an
     * openid login, a wipe, a code 7 password change, or a stored group going to the user list.
     * Otherwise it schedules the server menu when asked, then logs in or prefills the form
     * according to remember-me.
     */
    @Override
    public void onEulaAgreedTo() {
        try {
            initializeUIElements();
            setScreenPointers(true);
            leftView.setVisibility(View.INVISIBLE);
            rightView.setVisibility(View.INVISIBLE);
            moveLayout(currentView, leftView, rightView, 0);

            boolean isRemembered     = PrefsUtils.getRememberMeStatus(rec);
            boolean isSettings       = getIntent().getBooleanExtra("com.garsavo.opmw.settings", false);
            boolean isWipe           = getIntent().getBooleanExtra("com.garsavo.opmw.wipe", false);
            boolean isUserActionWipe = getIntent().getBooleanExtra("com.garsavo.opmw.useraction", false);
            boolean isPasswordChange = getIntent().getBooleanExtra("com.garsavo.opmw.vcode7", false);
            boolean isChangeServer   = getIntent().getBooleanExtra("com.garsavo.opmw.changeserver", false);
            boolean openIdLogin      = getIntent().getBooleanExtra("com.garsavo.opmw.openid", false);
            boolean isRegister       = getIntent().getBooleanExtra("com.garsavo.opmw.register", false);

            // The copy keeps "url" while the extra is removed from the launch intent, so a later
            // onResume does not hand the same reply over again.
            if (getIntent().hasExtra("url")) {
                // An SSO result handed over by RegistrationFragment is handled as if AuthWebView returned here.
                Intent ssoResult = new Intent(getIntent());

                getIntent().removeExtra("url");
                onActivityResult(AVATAR_IMAGE_SELECTED, RESULT_OK, ssoResult);

                return;
            }

            // The action extra is dispatched only while performedAction is false. A dispatch
            // returns before the flag is set, and the code 2 path of onValidationUpdate sets it
            // before calling back in here.
            if (!(performedAction)) {
                try {
                    Intent intent = getIntent();

                    if (intent.hasExtra("com.garsavo.opmw.action")) {
                        int     action           = intent.getIntExtra("com.garsavo.opmw.action", 0);
                        String  actionMessage    = intent.getStringExtra("com.garsavo.opmw.actionmsg");
                        boolean fromUserAction = intent.getBooleanExtra("com.garsavo.opmw.useraction", false);

                        // Action and message come from the caller's extras; fromUserAction is
                        // passed on and reaches the wipe restart for code 6.
                        topButtonBehavior(1);
                        onValidationUpdate(action, actionMessage, fromUserAction);

                        return;
                    }
                } catch (Exception e) {
                }

                performedAction = true;
            }

            // Activation starts from the register extra, or from an ACTION_VIEW link whose host is
            // "register", unless ignoreActionViewIntent says this intent already did so. The flag
            // is set first and survives recreation through onSaveInstanceState.
            if (!(ignoreActionViewIntent) && (isRegister || ((getIntent() != null) && (getIntent().getAction() != null) &&
                    getIntent().getAction().equals(Intent.ACTION_VIEW) && getIntent().getData().getHost().equals("register")))) {
                getIntent().getExtras().putBoolean("com.garsavo.opmw.register", false);
                ignoreActionViewIntent = true;

                // Start the activation with the code from the link or from the extras
                try {
                    registrationCodeTextField = ((EditText) findViewById(R.id.activation_code));

                    if ((getIntent().getAction() != null) && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                        // A link supplies its first path segment as the code; for example, a path
                        // of /AB12 gives "AB12". The extra variant reads
                        // com.garsavo.opmw.registercode. Any failure here is swallowed, and the
                        // method returns without i18n.
                        registrationCodeTextField.setText(getIntent().getData().getPathSegments().get(0));
                    } else {
                        registrationCodeTextField.setText(getIntent().getStringExtra("com.garsavo.opmw.registercode"));
                    }

                    doRegister();
                } catch (Exception ignored) {
                }

                return;
            }

            try {
                // A null action throws before SSORedirectCount is reset, leaving both values
                // unchanged.
                wasLaunchedForDeepLink = getIntent().getAction().equals(Intent.ACTION_VIEW);
                SSORedirectCount = 0;
            } catch (Exception ignored) {
            }

            // An openid launch restarts the web login once per instance, with the login panel
            // showing behind it.
            if (openIdLogin && (processedOpenid == false)) {
                topButtonBehavior(1);
                openIdUponError();
                processedOpenid = true;

                return;
            }

            // The settings variant keeps dragging locked and shows the up arrow, whose home item
            // finishes this screen.
            if (isSettings) {
                dragLocked = true;
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            }

            if (isWipe) {
                topButtonBehavior(1);
                doWipe(isUserActionWipe);

                return;
            }

            if (isPasswordChange) {
                topButtonBehavior(1);
                processVCode7(false, getIntent().getStringExtra("com.garsavo.opmw.vmsg"));

                return;
            }

            // A device with a stored group goes to the user list unless it is showing settings or
            // the launch marks a group device login.
            if (((rec.db != null) && (rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0) != 0))
                                    && !isSettings
                                    && !(getIntent().hasExtra("com.garsavo.opmw.group_device_login"))
                                    && !(getIntent().getBooleanExtra("com.garsavo.opmw.group_device_login", false))) {
                continueToUserList();

                return;
            }

            // The server menu is opened on the header one second later; onCreateContextMenu leaves
            // it empty without an active session.
            if (isChangeServer) {
                final View header = findViewById(R.id.header);
                Handler    handler      = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoginScreen.this.openContextMenu(header);
                    }
                }, 1000);
            }

            boolean isDatabaseAccessible = DB.databaseExists(rec);
            boolean credentialsAreBlank  = credentialsAreBlank();

            // The context is switched to the stored account only when all three credentials are
            // present and the database exists, so the branches below read that account's
            // preferences.
            if (!credentialsAreBlank && isDatabaseAccessible) {
                rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
            }

            // Remembered users with full credentials outside settings: an active session (not
            // cancelled, with no pending SSO reply) goes straight on. With
            // cust_pref_prompt_password off, the stored credentials log in; otherwise the session
            // password is asked for first.
            if (isRemembered) {
                if (!credentialsAreBlank && !isSettings) {
                    topButtonBehavior(1);

                    if (isDatabaseAccessible && SessionUtils.isSessionActive(rec) && !CANCEL_LOGIN && (ssoIntent == null)) {
                        continueToRequestedScreen();
                    } else if ((rec.db != null) && !(rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec),
                            "cust_pref_prompt_password", false))) {
                        if (!CANCEL_LOGIN && (ssoIntent == null)) {
                            doLogin(true);
                        }
                    } else {
                        promptUserForSessionPassword();
                    }
                } else if (isDatabaseAccessible) {
                    topButtonBehavior(1);

                    if (((rec != null) && (rec.db != null)) && (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso",
                                    false)) && PrefsUtils.getUsername(rec).equals("openid") && rec.db.getBooleanCustomerPreference(
                                    PrefsUtils.getCustId(rec),
                                    "cust_pref_sso_should_display_name", true)) {
                        usernameEditText.setVisibility(View.GONE);
                        findViewById(R.id.change_password).setVisibility(View.GONE);
                        findViewById(R.id.login_password_text).setVisibility(View.GONE);
                        findViewById(R.id.login_password).setVisibility(View.GONE);
                        serverEditText.setEnabled(false);

                        if (ssoSubstitute != null) {
                            ssoSubstitute.setVisibility(View.VISIBLE);
                            ssoSubstitute.setText(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_name", ""));
                        }
                    } else if (SessionUtils.isAuthUsingTokens(rec)) {
                        usernameEditText.setVisibility(View.GONE);
                        passwordEditText.setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.change_password).setVisibility(View.VISIBLE);
                        findViewById(R.id.login_password_text).setVisibility(View.VISIBLE);
                        findViewById(R.id.login_password).setVisibility(View.VISIBLE);
                        serverEditText.setEnabled(true);
                        usernameEditText.setVisibility(View.VISIBLE);
                        usernameEditText.setText(PrefsUtils.getUsername(rec));
                    }

                    // The stored password is filled in only when no password prompt is configured
                    // or a session is already active in settings, and never on a device with a
                    // group id.
                    if (((rec != null) && (rec.db != null) && !(rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec),
                            "cust_pref_prompt_password", false))) || (isSettings && SessionUtils.isSessionActive(rec))) {
                        if (rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0) == 0) {
                            passwordEditText.setText(PrefsUtils.getPassword(rec));
                        }
                    }

                    serverEditText.setText(PrefsUtils.getServer(rec));
                }
            } else {
                // Not remembered: unless a login is already running, the form logs in with its
                // fields if credentials exist and remember-me now reads true; otherwise doLogout
                // cancels anything pending. Either way the activation panel is selected.
                if (!(inProcessOfLoggingIn)) {
                    if (!credentialsAreBlank() && PrefsUtils.getRememberMeStatus(rec)) {
                        updateTextFieldsAndSetLoginFormLogic(false);
                        doLogin(false);
                    } else {
                        doLogout();
                    }

                    topButtonBehavior(0);
                }
            }
        } catch (Exception ignored) {
        }

        // Reached after every path that does not return early, including a swallowed exception, so
        // labels are set even when dispatching failed.
        i18n();
    }

    @Override
    public synchronized void onLanguageUpdate() {
        // A language change can arrive before onCreate has set rec; then there is nothing to
        // relabel.
        if (rec == null) {
            return;
        }

        // The UI is rebuilt before relabelling, and initializeUIElements also starts another
        // profile load.
        try {
            initializeUIElements();
            i18n();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The manual_login item toggles between the login panel and the activation panel; the home
        // item closes this screen.
        if (item.getItemId() == R.id.manual_login) {
            if ((flipper != null) && (flipper.getDisplayedChild() != 1)) {
                topButtonBehavior(1);
            } else {
                topButtonBehavior(0);
            }

            return true;
        } else if (itemId == android.R.id.home) {
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();

        // Only a finishing activity gives up its active-activity slot; a paused one stays
        // registered in rec.
        if (isFinishing()) {
            rec.resetActiveActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // rec is read again and this screen registered as active, since another screen may
            // have taken the slot while this one was paused.
            rec = (ApplicationState) getApplication();
            rec.setActiveActivity(this);
            rec.useUsersPreferedLanguagePhrases(PrefsUtils.getUserId(rec));
            Eula.show(this, rec);

            // Once the EULA is agreed, the whole start-up dispatch runs on every resume. i18n runs
            // again afterwards to label the paths that return early and skip it.
            if (Eula.hasAgreed(this)) {
                onEulaAgreedTo();
                i18n();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Only the code field and the link flag are saved here; the flag keeps a recreated screen
        // from activating again from the same link.
        if (registrationCodeTextField != null) {
            out.putString("regcode", registrationCodeTextField.getText().toString());
        }

        out.putBoolean("ignoreActionViewIntent", ignoreActionViewIntent);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onStateUpdate(final int newState, final Bundle extras) {
        // A status update hands control to the initial screen and closes this one; other states
        // are ignored.
        if (newState == ApplicationEventListener.STATE_UPDATE_STATUS) {
            NavigationUtils.INSTANCE.navigateToInitialScreen(rec, activity, null);
            finish();
        }
    }

    public void onThumbnailDownload(final String gui, final int retcode) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Locked panels, and customers with cust_pref_change_password off, get only the double-tap
        // detector, and the drag logic below is skipped.
        if (dragLocked) {
            return gestureDetector.onTouchEvent(event);
        }

        if ((rec.db != null) &&!(rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_change_password", true))) {
            return (gestureDetector.onTouchEvent(event));
        }

        setScreenPointers(true);

        float x = event.getX();

        // Neighbours are hidden while the finger is within 25 pixels of the touch-down point.
        if (!(Math.abs(x - oldTouchValue) > 25f)) {
            if (leftView != null) {
                leftView.setVisibility(View.INVISIBLE);
            }

            if (rightView != null) {
                rightView.setVisibility(View.INVISIBLE);
            }
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            oldTouchValue = event.getX();
            moveLayout(currentView, leftView, rightView, event.getX());

            break;

        case MotionEvent.ACTION_MOVE:
            // A move of more than 5 pixels shows the neighbours, and the panels follow the finger
            // on every move.
            if (Math.abs(x - oldTouchValue) > 5f) {
                if (leftView != null) {
                    leftView.setVisibility(View.VISIBLE);
                }

                if (rightView != null) {
                    rightView.setVisibility(View.VISIBLE);
                }
            }

            moveLayout(currentView, leftView, rightView, event.getX());

            break;

        case MotionEvent.ACTION_UP:
            // Release after a drag to the right. The speed factor is the share of the flipper
            // still to travel: width 1000 and panel left 600 give 0.4, so the slide lasts 140 ms.
            // A drag shorter than 40 % of the width (under 400 here) snaps the panel back to width
            // 320 × scaledDensity; a longer one shows the previous panel.
            if (oldTouchValue < x) {
                float inSpeed = Math.abs(((float) (flipper.getWidth() - currentView.getLeft())) / ((float) (flipper.getWidth() * 1.0f)));

                flipper.setInAnimation(inFromLeftAnimation(inSpeed));
                flipper.setOutAnimation(outToRightAnimation(inSpeed));

                float delta = Math.abs(event.getX() - oldTouchValue);

                if (delta < (flipper.getWidth() * 0.40)) {
                    currentView.layout(0, currentView.getTop(),
                                      ((int) (320f * metrics.scaledDensity)), currentView.getBottom());
                    leftView.setVisibility(View.INVISIBLE);
                    rightView.setVisibility(View.INVISIBLE);
                } else {
                    flipper.showPrevious();
                    updateTextFieldsAndSetLoginFormLogic(true);
                }
            }

            // Release after a drag to the left, mirrored: panel left -600 on width 1000 gives 0.4,
            // and a drag long enough shows the next panel.
            if (oldTouchValue > x) {
                int width = flipper.getWidth();
                float outSpeed = Math.abs(((float) (width + currentView.getLeft()))
                                          / ((float) (flipper.getWidth() * 1.0f)));

                flipper.setInAnimation(inFromRightAnimation(outSpeed));
                flipper.setOutAnimation(outToLeftAnimation(outSpeed));

                float delta = Math.abs(event.getX() - oldTouchValue);

                if (delta < (flipper.getWidth() * 0.40)) {
                    currentView.layout(0, currentView.getTop(),
                                      ((int) (320f * metrics.scaledDensity)), currentView.getBottom());
                    leftView.setVisibility(View.INVISIBLE);
                    rightView.setVisibility(View.INVISIBLE);
                } else {
                    flipper.showNext();
                    updateTextFieldsAndSetLoginFormLogic(true);
                }
            }

            // The top buttons are re-highlighted for whichever panel is now current, with gray
            // marking the selected one.
            currentView = flipper.getCurrentView();

            if (currentView == findViewById(R.id.first)) {
                regBtn.setBackgroundColor(Color.GRAY);
                manualBtn.setBackgroundColor(Color.WHITE);
                demoBtn.setBackgroundColor(Color.WHITE);
            } else if (currentView == findViewById(R.id.second)) {
                regBtn.setBackgroundColor(Color.WHITE);
                manualBtn.setBackgroundColor(Color.GRAY);
                demoBtn.setBackgroundColor(Color.WHITE);
            }

            break;
        }

        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public synchronized void onValidationUpdate(int rc, String msg) {
        onValidationUpdate(rc, msg, false);
    }

    @Deprecated
    public void onValidationUpdate(final int rc, final String msg, final boolean FROM_USER_ACTION) {
        // An "openid" user ignores codes 1 and 7 while the SSO preference is on, read here with
        // default true. This matches validateAgainstGateway, which treats those codes as success
        // for such users.
        if ((rec != null) && (rec.db != null) && rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso", true)) {
            if (PrefsUtils.getUsername(rec).equals("openid") && ((rc == 1) || (rc == 7))) {
                return;
            }
        }

        // 1 shows the password-change prompt with the code and message in its arguments.
        if (rc == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    classArgs = new Bundle();
                    classArgs.putInt("vcode", rc);
                    classArgs.putString("vmsg", msg);
                    showDialogPasswordChangePrompt(classArgs, activity);
                }
            });
        }
        else if (rc == 6) {
            if (rec != null) {
                if (rec.filePool != null) {
                    rec.filePool.cancelAllFileTransfers();
                }
            }

            if (rec != null) {
                if (rec.assignmentPool != null) {
                    rec.assignmentPool.cancelAllAssignmentDownloads();
                }
            }

            if (rec.syncEngine != null) {
                rec.syncEngine.stopSyncing(true);
                rec.syncEngine.stopSelf();
            }

            SessionUtils.deleteCookies(rec);

            Intent intent = new Intent(rec.getActiveActivity(), LoginScreen.class);

            intent.putExtra("com.garsavo.opmw.wipe", true);
            intent.putExtra("com.garsavo.opmw.useraction", FROM_USER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (rc == 3) {
            if (rec != null) {
                if (rec.filePool != null) {
                    rec.filePool.cancelAllFileTransfers();
                }
            }

            if (rec != null) {
                if (rec.assignmentPool != null) {
                    rec.assignmentPool.cancelAllAssignmentDownloads();
                }
            }

            if (rec.syncEngine != null) {
                rec.syncEngine.stopSyncing(true);
            }

            finish();
        } else if (rc == 2) {
            if (rec != null) {
                if (rec.filePool != null) {
                    rec.filePool.cancelAllFileTransfers();
                }
            }

            if (rec != null) {
                if (rec.assignmentPool != null) {
                    rec.assignmentPool.cancelAllAssignmentDownloads();
                }
            }

            if (rec.syncEngine != null) {
                rec.syncEngine.stopSyncing(true);
            }

            try {
                long       wait      = Long.parseLong(msg) * 60000L;
                final long checkMins = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_period",
                                          Settings.SYNC_PERIODS[7]) * 60000;
                AlarmManager alarm = ((AlarmManager) getSystemService(ALARM_SERVICE));

                alarm.cancel(rec.syncManagerPendingIntent);
                alarm.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + wait, checkMins, rec.syncManagerPendingIntent);
            } catch (Exception e) {
            }

            performedAction = true;
            onEulaAgreedTo();
        } else if (rc == 7) {
            Intent intent = new Intent(rec.getActiveActivity(), LoginScreen.class);

            intent.putExtra("com.garsavo.opmw.vcode7", true);
            intent.putExtra("com.garsavo.opmw.vmsg", msg);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (rc == 9) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomDialogFragment removingFilesDialog = CustomDialogFragment.newInstance(DialogID.REMOVING_FILES, null);

                    removingFilesDialog.subscribeToDialogEvents(new DialogEventListener() {
                        @Override
                        public void onButtonClicked(int rc, final Bundle args) {}
                    });
                    removingFilesDialog.show(getSupportFragmentManager(), "dialog20");
                }
            });

            if (rec != null) {
                if (rec.filePool != null) {
                    rec.filePool.cancelAllFileTransfers();
                }
            }

            if (rec != null) {
                if (rec.assignmentPool != null) {
                    rec.assignmentPool.cancelAllAssignmentDownloads();
                }
            }

            if ((rec != null) && (rec.syncEngine != null)) {
                rec.syncEngine.stopSelf();
                rec.syncEngine.stopSyncing(true);
            }

            // Keep the SSO and token settings across the database reset
            String  sso = "";
            boolean useTokens = false;
            boolean useSSO = false;

            // The three settings are read before the database is closed and deleted, and written
            // back after switchApplicationContext, which must leave a new rec.db in place for
            // those writes.
            if ((rec != null) && (rec.db != null)) {
                sso       = rec.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", "", rec);
                useTokens = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_tokens", false);
                useSSO    = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso", false);
                rec.db.close();
                DB.deleteDatabase(PrefsUtils.getServer(rec), rec);
                rec.db = null;
            }

            if (rec != null) {
                rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", sso, rec);
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_tokens", useTokens);
                rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso", useSSO);
            }

            FileUtils.deleteSCORMAPIJavaScriptFiles();
            Downloader.downloadScormJavascriptFiles(rec);
            runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    String  fragmentTag = "dialog20";
                    Fragment prev        = getSupportFragmentManager().findFragmentByTag(fragmentTag);

                    if (prev != null) {
                        getSupportFragmentManager().beginTransaction().remove(prev).commit();
                    }
                }
            });

            // Token accounts re-authenticate through SessionUtils.tokenReauth; others log in with
            // the stored credentials.
            if (SessionUtils.isAuthUsingTokens(rec)) {
                SessionUtils.tokenReauth(0, 0, 0, null, SyncUtils.isManualSync(), rec);
            } else {
                doLogin(true);
            }
        } else if (rc == 10) {
            // 10: the same reset as 9 on a new thread, with the work directory also deleted while
            // the dialog shows.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (rec != null) {
                        if (rec.filePool != null) {
                            rec.filePool.cancelAllFileTransfers();
                        }
                    }

                    if (rec != null) {
                        if (rec.assignmentPool != null) {
                            rec.assignmentPool.cancelAllAssignmentDownloads();
                        }
                    }

                    if ((rec != null) && (rec.syncEngine != null)) {
                        rec.syncEngine.stopSelf();
                        rec.syncEngine.stopSyncing(true);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomDialogFragment removingFilesDialog = CustomDialogFragment.newInstance(DialogID.REMOVING_FILES, null);

                            removingFilesDialog.subscribeToDialogEvents(new DialogEventListener() {
                                @Override
                                public void onButtonClicked(int rc, final Bundle args) {}
                            });
                            removingFilesDialog.show(getSupportFragmentManager(), "dialog20");
                        }
                    });

                    FileUtils.deleteWorkDirectory(rec);
                    runOnUiThread(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            String  fragmentTag = "dialog20";
                            Fragment prev        = getSupportFragmentManager().findFragmentByTag(fragmentTag);

                            if (prev != null) {
                                getSupportFragmentManager().beginTransaction().remove(prev).commit();
                            }
                        }
                    });

                    // Keep the SSO and token settings across the database reset
                    String  sso = "";
                    boolean useTokens = false;
                    boolean useSSO = false;

                    if ((rec != null) && (rec.db != null)) {
                        sso       = rec.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", "", rec);
                        useTokens = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_tokens", false);
                        useSSO    = rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso", false);
                        rec.db.close();
                        DB.deleteDatabase(PrefsUtils.getServer(rec), rec);
                        rec.db = null;
                    }

                    if (rec != null) {
                        rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                        rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", sso, rec);
                        rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_tokens", useTokens);
                        rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso", useSSO);
                    }

                    FileUtils.deleteSCORMAPIJavaScriptFiles();
                    Downloader.downloadScormJavascriptFiles(rec);

                    if (SessionUtils.isAuthUsingTokens(rec)) {
                        SessionUtils.tokenReauth(0, 0, 0, null, SyncUtils.isManualSync(), rec);
                    } else {
                        doLogin(true);
                    }
                }
            }).start();
        }
    }

    /**
     * Asks for the session password with the SESSION_PIN dialog and marks that doLogin needs it
     * from now on. A wrong entry logs out and, unless SessionUtils reports too many attempts,
     * reopens the dialog a second later; the Timer thread posts the reopening to the UI thread. A
     * matching entry is kept in USER_ENTERED_PASSWORD, where doLogin reads it, and the
     * failed-attempt count is reset.
     */
    public void promptUserForSessionPassword() {
        USER_MUST_ENTER_PASSWORD = true;
        SessionUtils.subscribeToPasswordEntryEvent(new PasswordEntryListener() {
            @Override
            public void onPasswordEntry(String userPassword) {
                if (!(userPassword.trim().equals(PrefsUtils.getPassword(rec)))) {
                    if (!SessionUtils.hasExceededNumberOfLoginAttempts(rec)) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @SuppressWarnings("deprecation")
                                    @Override
                                    public void run() {
                                        LoginScreen.this.showDialog(DialogID.SESSION_PIN);
                                    }
                                });
                            }
                        }, 1000);       // 1 second
                    }

                    doLogout();
                } else {
                    USER_ENTERED_PASSWORD = userPassword;
                    doLogin(true);
                    SessionUtils.resetFailedLoginAttemptCount();
                }
            }
        });
        showDialog(DialogID.SESSION_PIN);
    }

    /**
     * Removes the signing-in dialog by the tag showSigningInDialog uses; nothing happens when it
     * is not shown.
     */
    public void dismissSigningInDialog() {
        String  fragmentTag = "dialog13";
        Fragment prev        = getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
        }
    }

    /**
     * Starts a login, choosing among token start-up, an SSO session with the stored nonce, a
     * pending session password prompt and a plain credential login. fromWidget true takes the
     * stored credentials, and false takes the form fields. The network work runs on a worker
     * thread through validateAgainstGateway, while the signing-in dialog and its cancel listener
     * are set up on the UI thread.
     */
    public void doLogin(final boolean fromWidget) {
        inProcessOfLoggingIn = true;
        CANCEL_LOGIN         = false;

        // Token accounts leave for StartActivity at once and this screen finishes.
        if (SessionUtils.isAuthUsingTokens(rec)) {
            Intent intent = new Intent(this, StartActivity.class);

            startActivity(intent);
            finish();

            return;
        }

        if (SessionUtils.isAuthUsingTokens(rec)) {
            Intent intent = new Intent(this, StartActivity.class);

            intent.putExtra("isRegistration", true);
            SessionUtils.tokenReauth(1, 0, 200, intent, SyncUtils.isManualSync(), rec);
        }

        // SSO session: the stored username is "openid" and the field is empty or also says
        // "openid"; the stored nonce is sent in the password slot.
        if (PrefsUtils.getUsername(rec).equals("openid") && (usernameEditText.getText().toString().trim().equals("")
                            || usernameEditText.getText().toString().trim().equals("openid"))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SessionUtils.subscribeToUserEvent(new UserEventListener() {
                        @Override
                        public synchronized void onUserEvent(String eventAction) {
                            if (eventAction.equals("cancel")) {
                                doLogout();
                            }
                        }

                        @Override
                        public void onDataReady(String msg) {}
                    });

                    showSigningInDialog();
                }
            });
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    validateAgainstGateway(PrefsUtils.getUsername(rec), PrefsUtils.getNonce(rec), PrefsUtils.getRememberMeStatus(rec),
                                          PrefsUtils.getServer(rec), true);
                }
            })).start();
        } else if (USER_MUST_ENTER_PASSWORD && USER_ENTERED_PASSWORD.equals("")) {
            promptUserForSessionPassword();
        } else {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    String  username;
                    String  password;
                    String  server;
                    boolean rememberMe;

                    if (fromWidget) {
                        username   = PrefsUtils.getUsername(rec);
                        // When the session password is required the typed one is used; otherwise
                        // the stored one is used.
                        password   = (USER_MUST_ENTER_PASSWORD ? USER_ENTERED_PASSWORD.trim()
                                                         : PrefsUtils.getPassword(rec));
                        server     = PrefsUtils.getServer(rec);
                        rememberMe = PrefsUtils.getRememberMeStatus(rec);
                        validateAgainstGateway(username, password, rememberMe, server, true);
                    } else {
                        username   = usernameEditText.getText().toString().trim();
                        password   = passwordEditText.getText().toString().trim();
                        // Every slash is removed from what removeProtocol returns for the typed
                        // server, so "host/app/" there becomes "hostapp", as with the menu
                        // addresses.
                        server     = Converter.INSTANCE.removeProtocol(serverEditText.getText().toString()).replaceAll("/", "");
                        rememberMe = PrefsUtils.getRememberMeStatus(rec);
                        validateAgainstGateway(username, password, rememberMe, server, true);

                        try {
                            if (!(fromWidget)) {
                                // A form login outside a group device login clears any stored
                                // group id. This runs right after validateAgainstGateway has
                                // started its thread, not after validation ends.
                                if (!getIntent().hasExtra("com.garsavo.opmw.group_device_login") || !getIntent().getBooleanExtra(
                                                "com.garsavo.opmw.group_device_login", false)) {
                                    SessionUtils.resetGroupId(rec);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topButtonBehavior(1);
                            }
                        });
                    }
                }
            })).start();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SessionUtils.subscribeToUserEvent(new UserEventListener() {
                        @Override
                        public synchronized void onUserEvent(String eventAction) {
                            if (eventAction.equals("cancel")) {
                                doLogout();
                            }
                        }

                        @Override
                        public void onDataReady(String msg) {}
                    });

                    try {
                        showSigningInDialog();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Cancels any login in progress without touching the stored credentials. CANCEL_LOGIN stops
     * the navigation at the end of validation, and the last access time is updated with an empty
     * value while a session is active. Any group id is reset, and the signing-in dialog is removed
     * on the UI thread.
     */
    public void doLogout() {
        inProcessOfLoggingIn = false;
        CANCEL_LOGIN = true;

        if ((rec.db != null) && SessionUtils.isSessionActive(rec)) {
            rec.db.updateLastAccessTime(PrefsUtils.getUserId(rec), "");
        }

        SessionUtils.resetGroupId(rec);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissSigningInDialog();
            }
        });
    }

    /**
     * Shows the signing-in dialog tagged "dialog13"; its button with code 0 and a true "cancel"
     * argument logs out. A failure to show is ignored.
     */
    public void showSigningInDialog() {
        try {
            CustomDialogFragment signingInDialog = CustomDialogFragment.newInstance(DialogID.SIGNING_IN, null);

            signingInDialog.subscribeToDialogEvents(new DialogEventListener() {
                @Override
                public void onButtonClicked(int rc, final Bundle args) {
                    if (rc == 0) {
                        if (args.containsKey("cancel") && args.getBoolean("cancel")) {
                            doLogout();
                        }
                    }
                }
            });
            signingInDialog.show(getSupportFragmentManager(), "dialog13");
        } catch (Exception e) {
        }
    }

    /**
     * Puts the activation panel back after a failure: progress 0, the failure phrase, the views
     * turned back and the button enabled, all on the UI thread. The typed password is cleared, so
     * registrationPhase2 asks for it again on the next attempt.
     */
    public void startRegistrationOverFailed() {
        runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                progressBar.setProgress(0);
                txt.setText(rec.phrases.getPhrase("activation_failed"));
                animateRegAndRemove(false);
                registerBtn.setText(rec.phrases.getPhrase("activate"));
                registerBtn.setEnabled(true);
            }
        });
        USER_ENTERED_PASSWORD = "";
    }

    /**
     * Selects panel 0 (activation), 1 (manual login) or 2 (demo), setting the flipper's slide
     * direction and graying the matching top button. Any other index changes nothing but the form
     * refresh at the end.
     */
    public void topButtonBehavior(int index) {
        switch (index) {
        case 0:
            flipper.setInAnimation(inFromLeftAnimation(1.0f));
            flipper.setOutAnimation(outToRightAnimation(1.0f));

            if (flipper.getDisplayedChild() != 0) {
                flipper.setDisplayedChild(0);
            }

            regBtn.setBackgroundColor(Color.GRAY);
            manualBtn.setBackgroundColor(Color.WHITE);
            demoBtn.setBackgroundColor(Color.WHITE);

            break;

        case 1:
            // Coming from panel 0, the login panel slides in from the right; from a later panel,
            // it comes from the left.
            if (flipper.getDisplayedChild() < 1) {
                flipper.setInAnimation(inFromRightAnimation(1.0f));
                flipper.setOutAnimation(outToLeftAnimation(1.0f));
            } else {
                flipper.setInAnimation(inFromLeftAnimation(1.0f));
                flipper.setOutAnimation(outToRightAnimation(1.0f));
            }

            if (flipper.getDisplayedChild() != 1) {
                flipper.setDisplayedChild(1);
            }

            regBtn.setBackgroundColor(Color.WHITE);
            manualBtn.setBackgroundColor(Color.GRAY);
            demoBtn.setBackgroundColor(Color.WHITE);

            break;

        case 2:
            flipper.setInAnimation(inFromRightAnimation(1.0f));
            flipper.setOutAnimation(outToLeftAnimation(1.0f));

            if (flipper.getDisplayedChild() != 2) {
                flipper.setDisplayedChild(2);
            }

            regBtn.setBackgroundColor(Color.WHITE);
            manualBtn.setBackgroundColor(Color.WHITE);
            demoBtn.setBackgroundColor(Color.GRAY);

            break;
        }

        updateTextFieldsAndSetLoginFormLogic(false);
    }

    /**
     * Sets up the form in four passes, each swallowing its own exceptions. First come extra
     * options (unregister, erase, language) while a session is active. Next come the editability
     * of the username, password and server fields, their labels and the change-password link. Then
     * the login button handler is chosen, and last the activation panel's progress, code field and
     * QR button are set.
     */
    public void updateTextFieldsAndSetLoginFormLogic(boolean checkIfValueCanBeChanged) {
        if (SessionUtils.isSessionActive(rec)) {
            try {
                if ((rec.db != null) && rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_change_password", true) &&!(rec.db.getBooleanCustomerPreference(
                                PrefsUtils.getCustId(rec),
                                "cust_pref_use_sso", false))) {
                    ((TextView) findViewById(R.id.other_options_text)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.wipe_device)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.wipe_device)).setText(rec.phrases.getPhrase("device_unregister"));

                    if ((rec.db != null) && (rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id",
                            0) != 0)) {
                        findViewById(R.id.wipe_device).setEnabled(false);
                    }

                    ((TextView) findViewById(R.id.wipe_device)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoginScreen.this.showDialog(DialogID.DEVICE_UNREGISTER_CONFIRM);
                        }
                    });
                } else {
                    ((TextView) findViewById(R.id.other_options_text)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.wipe_device)).setText(rec.phrases.getPhrase("device_unregister"));
                    ((TextView) findViewById(R.id.wipe_device)).setVisibility(View.VISIBLE);

                    if ((rec.db != null) && (rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id",
                            0) != 0)) {
                        findViewById(R.id.wipe_device).setEnabled(false);
                    }

                    ((TextView) findViewById(R.id.wipe_device)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LoginScreen.this.showDialog(DialogID.DEVICE_UNREGISTER_CONFIRM);
                        }
                    });
                }

                ((TextView) findViewById(R.id.other_options_text)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.resync)).setText(rec.phrases.getPhrase("settings_erase"));
                ((TextView) findViewById(R.id.resync)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.resync)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Erase asks ValidationUtils to process code 10 for this activity with an
                        // empty message.
                        ValidationUtils.processActivityValidationRequest(activity, 10, "", true, rec);
                    }
                });
                ((TextView) findViewById(R.id.other_options_text)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.select_language)).setText(rec.phrases.getPhrase("general_select_language"));
                ((TextView) findViewById(R.id.select_language)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.select_language)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Language choice leaves for StartActivity with overrideAction
                        // "select_language" and finishes this screen.
                        Intent intent = new Intent(activity, StartActivity.class);

                        intent.putExtra("overrideAction", "select_language");
                        startActivity(intent);
                        finish();
                    }
                });
            } catch (Exception e) {
            }
        }

        try {
            // Fields are locked when the customer forbids password changes or the user is
            // "openid". Otherwise they are enabled, and the server field's send action logs in
            // with the typed values.
            if ((rec.db != null) && (!(rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_change_password",
                    true)) || PrefsUtils.getUsername(rec).equals("openid"))) {
                usernameEditText.setEnabled(false);
                passwordEditText.setEnabled(false);
                serverEditText.setEnabled(false);
            } else {
                if (usernameEditText != null) {
                    usernameEditText.setEnabled(true);
                }

                if (passwordEditText != null) {
                    passwordEditText.setEnabled(true);
                }

                if (serverEditText != null) {
                    serverEditText.setEnabled(true);
                    serverEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_SEND) {
                                doLogin(false);
                            }

                            return false;
                        }
                    });
                }
            }

            if (findViewById(R.id.login_user_text) != null) {
                ((TextView) findViewById(R.id.login_user_text)).setText(rec.phrases.getPhrase("login_user_username"));
                (usernameEditText).setHint(rec.phrases.getPhrase("login_user_username_summary"));
            }

            if (findViewById(R.id.login_password_text) != null) {
                ((TextView) findViewById(R.id.login_password_text)).setText(rec.phrases.getPhrase("login_user_password"));
                (passwordEditText).setHint(rec.phrases.getPhrase("login_user_password_summary"));
            }

            if (findViewById(R.id.login_server_text) != null) {
                ((TextView) findViewById(R.id.login_server_text)).setText(rec.phrases.getPhrase("login_server_address"));
                (serverEditText).setHint(rec.phrases.getPhrase("login_server_address_dialog"));
            }

            TextView changePassword = ((TextView) findViewById(R.id.change_password));

            // The change-password link shows only for non-token accounts whose customer allows
            // changes, a preference read here with default false.
            if ((changePassword != null) && (rec != null) && (rec.db != null) &&!(SessionUtils.isAuthUsingTokens(rec))

                                                && rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec),
                                                        "cust_pref_change_password", false)) {
                changePassword.setVisibility(View.VISIBLE);
                changePassword.setText(rec.phrases.getPhrase("password_change_menu"));
                changePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialogPasswordChangePrompt(null, activity);
                            }
                        });
                    }
                });
            } else {
                changePassword.setVisibility(View.GONE);
            }

            // Values restored in onCreate are written back into the form, replacing what was
            // prefilled.
            if ((savedUser != null) && (savedPassword != null) && (savedServer != null)) {
                usernameEditText.setVisibility(View.VISIBLE);
                usernameEditText.setText(savedUser);
                passwordEditText.setText(savedPassword);
                serverEditText.setText(savedServer);
            }
        } catch (Exception e) {
        }

        try {
            // A customer that forbids password changes gets the unregister link here too. Its
            // login button, shown only without an active session, logs in with the stored
            // credentials. In every other case the button logs in with the form fields, and token
            // accounts re-authenticate through tokenReauth in both cases.
            if ((rec.db != null) && DB.databaseExists(rec) &&!(rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec),
                    "cust_pref_change_password", true))) {
                ((TextView) findViewById(R.id.other_options_text)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.wipe_device)).setText(rec.phrases.getPhrase("device_unregister"));
                ((TextView) findViewById(R.id.wipe_device)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.wipe_device)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginScreen.this.showDialog(DialogID.DEVICE_UNREGISTER_CONFIRM);
                    }
                });

                if (SessionUtils.isSessionActive(rec) == false) {
                    loginBtn.setVisibility(View.VISIBLE);
                    loginBtn.setText(rec.phrases.getPhrase("login"));
                    loginBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SSORedirectCount = 0;

                            if (SessionUtils.isAuthUsingTokens(rec)) {
                                SessionUtils.tokenReauth(0, 12, 0, null, SyncUtils.isManualSync(), rec);
                            } else {
                                doLogin(true);
                            }
                        }
                    });
                } else {
                    loginBtn.setVisibility(View.GONE);
                }
            } else {
                if (loginBtn != null) {
                    loginBtn.setVisibility(View.VISIBLE);
                    loginBtn.setText(rec.phrases.getPhrase("login"));
                    loginBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SSORedirectCount = 0;

                            if (SessionUtils.isAuthUsingTokens(rec)) {
                                SessionUtils.tokenReauth(0, 12, 0, null, SyncUtils.isManualSync(), rec);
                            } else {
                                doLogin(false);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }

        try {
            ((TextView) findViewById(R.id.text)).setText(rec.phrases.getPhrase("activation_message"));
            progressBar = ((ProgressBar) findViewById(R.id.progress_bar));
            txt            = ((TextView) findViewById(R.id.progress_detail));
            registrationCodeTextField = ((EditText) findViewById(R.id.activation_code));
            scanQRbtn      = ((Button) findViewById(R.id.scanQRbtn));

            if (!SessionUtils.isKindleFire()) {
                scanQRbtn.setVisibility(View.VISIBLE);
            }

            // Progress runs from 0 to 5, one step per activation phase set by doRegister,
            // registrationPhase2 and activationCheckPassword.
            progressBar.setMax(5);
            progressBar.setProgress(0);
            txt.setText(rec.phrases.getPhrase("activation_phase0"));
            registrationCodeTextField.setHint(rec.phrases.getPhrase("activation_code_hint"));

            // The saved code is put back only into an empty field, so a code typed since is kept.
            if (registrationCodeTextField.getText().length() == 0) {
                registrationCodeTextField.setText(savedRegcode);
            }

            registerBtn.setText(rec.phrases.getPhrase("activate"));
            // Both the editor send action and a click start doRegister; the editor listener
            // consumes every action.
            registerBtn.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        doRegister();
                    }

                    return true;
                }
            });

            registerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doRegister();
                }
            });

            // Scanning starts only when the same SessionUtils check that shows the button passes;
            // results reach onActivityResult.
            scanQRbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!SessionUtils.isKindleFire()) {
                        IntentIntegrator qrIntegrator = new IntentIntegrator(rec.getActiveActivity());

                        qrIntegrator.initiateScan();
                    }
                }
            });

            TextView trialText = ((TextView) findViewById(R.id.trial_text));

            if (trialText != null) {
                trialText.setText(rec.phrases.getPhrase("use_demo_description"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses an SSO reply address and logs in with it; an address without "nonce/" shows the
     * activation failure. The address is split at slashes, and the segment after each marker is
     * read: nonce (stored with username "openid" and remember-me on), gateway, expires, name and
     * display. Gateway and name are URL-decoded, and a changed name marks a sync. Example:
     * ".../nonce/N1/gateway/h%2Fx/name/A%20B" gives nonce "N1", server from "h/x" and name "A B".
     * A marker as the last segment throws, which is swallowed before the context switch and login.
     */
    public void verifySSOResponse(final String responseURL, final Intent data) {
        try {
            int pos = responseURL.lastIndexOf("nonce/");

            if (pos != -1) {
                SSORedirectCount = 0;

                String server = "";
                String[]   components = responseURL.split("/");

                for (int i = 0; i < components.length; i++) {
                    if (components[i].equals("nonce")) {
                        PrefsUtils.setUsername(rec, "openid");
                        PrefsUtils.setNonce(rec, components[i + 1]);
                        PrefsUtils.setRememberMeStatus(rec, true);
                    }

                    if (components[i].equals("gateway")) {
                        server = Converter.INSTANCE.removeProtocol(URLDecoder.decode(components[i + 1]));
                        PrefsUtils.setServer(rec, server);
                    }

                    if (components[i].equals("expires")) {
                        expirationDate = Long.parseLong(components[i + 1]);
                    }

                    if (components[i].equals("name")) {
                        userReadableName = URLDecoder.decode(components[i + 1]);

                        if (userReadableName != null) {
                            if (rec.db != null) {
                                if (!(userReadableName.equals(rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_name",
                                        "")))) {
                                    rec.db.updateSyncCount(PrefsUtils.getUserId(rec), true);
                                }
                            }
                        }
                    }

                    if (components[i].equals("display")) {
                        displayUserReadableName = Boolean.parseBoolean(components[i + 1]);
                    }
                }

                // Without a gateway segment, this switch uses an empty server, while the stored
                // server preference keeps its old value.
                rec.switchApplicationContext(server, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                // Runs on the UI thread as called from onActivityResult. The form then shows only
                // the SSO name, and the login starts unless it was cancelled.
                ssoSubstitute.setVisibility(View.VISIBLE);
                ssoSubstitute.setText(userReadableName);
                usernameEditText.setVisibility(View.GONE);
                findViewById(R.id.change_password).setVisibility(View.GONE);
                findViewById(R.id.login_password_text).setVisibility(View.GONE);
                findViewById(R.id.login_password).setVisibility(View.GONE);
                serverEditText.setEnabled(false);

                if (CANCEL_LOGIN == false) {
                    doLogin(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        progressBar.setProgress(0);
                        txt.setText(rec.phrases.getPhrase("activation_failed_bad_code_or_password"));
                        animateRegAndRemove(false);
                        registerBtn.setText(rec.phrases.getPhrase("activate"));
                        registerBtn.setEnabled(true);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Double-tap listener for the login screen. A double tap in the bottom-right zone, at least 70
     * % of the width across and 70 % of the height down, switches the activation code field
     * between phone-digit and text input. Example: on 1080 × 1920 pixels the zone starts at x 756
     * and y 1344. Other taps return false, so normal handling continues.
     */
    public class DoubleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            try {
                // Metrics are created here when initializeUIElements has not run yet.
                if (metrics == null) {
                    metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                }

                int width     = metrics.widthPixels;
                int height    = metrics.heightPixels;
                int leftEdge  = (int) (width * 0.30);
                int rightEdge = (int) (width * 0.70);
                int bottom    = (int) (height * 0.70);

                // A double tap in the bottom right corner toggles the keyboard type of the activation code field
                if ((event.getX() >= rightEdge) && (event.getY() >= bottom)) {
                    keyboardInputAllNumbers = !(keyboardInputAllNumbers);
                    ((EditText) findViewById(R.id.activation_code)).setInputType(keyboardInputAllNumbers
                            ? InputType.TYPE_CLASS_PHONE
                            : InputType.TYPE_CLASS_TEXT);
                    Messenger.displayToast("Keyboard input is " + (keyboardInputAllNumbers ? "all numbers" : "all text"), rec);

                    return true;
                }

                if (event.getX() <= leftEdge) {
                    event.getY();
                }
            } catch (Exception ignored) {
            }

            return false;
        }
    }

    /**
     * Loads the current user's profile for the header. The background step reads the user;
     * onPostExecute reads it again on the UI thread, then shows the name, title and avatar from
     * FileUtils.getUserGravatar, or hides the name views, and relabels the screen.
     */
    public class UserProfileSync extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... arg0) {
            try {
                currentUser = rec.db.getUserById(PrefsUtils.getUserId(rec));

                if (clearProfileCache || (currentUser != null) && ((currentUser.getName() == null)
                        || (currentUser.getName().equals("")))) {
                    clearProfileCache = false;
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                currentUser = rec.db.getUserById(PrefsUtils.getUserId(rec));

                if (currentUser != null) {
                    ((TextView) findViewById(R.id.user_name)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.user_title)).setVisibility(View.VISIBLE);
                    updateUserDetails();

                    File   file = FileUtils.getUserGravatar(rec, 0, currentUser.getOplsID(), "avatar" + currentUser.getUserID(),
                                                         currentUser.getAvatarSize(), false);
                    String path = null;

                    if (file != null) {
                        path = file.getAbsolutePath();
                        updateUserAvatar(path);
                    }
                } else {
                    ((TextView) findViewById(R.id.user_name)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.user_title)).setVisibility(View.GONE);
                }

                // i18n here also refreshes the form, because it ends with
                // updateTextFieldsAndSetLoginFormLogic.
                i18n();
            } catch (Exception ignored) {
            }
        }
    }
}
