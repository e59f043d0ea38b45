/*
 * Decides the app's first screen at launch, then steps the user through registration, token or PIN
 * sign-in, language choice, UI selection and loading until it reaches home. route() runs once per
 * intent and picks one of these: onboarding, the EULA, registration, SSO token sign-in, the PIN
 * prompt, the user list, the login screen or a silent password validation. The hosted fragments
 * post NextStepAfterFinishingEvent when they finish, and onEvent maps each step number to the next
 * screen. Push tokens are fetched through PushTokenListener into a static field that the
 * forwarding helpers read. Network calls run on new threads or the shared executor, and screen
 * changes are posted back with runOnUiThread.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.connection.SyncCompleteEvent;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.KeyDownListener;
import com.garsavo.opmw.containers.Languages;
import com.garsavo.opmw.containers.NextStepAfterFinishingEvent;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.Validation;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.security.Encryption;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.Eula;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.InitialChecks;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.NavigationUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;

/**
 * The launcher. A new install goes to the onboarding slides (registration), a registered one to
 * the loading screen and then home. Hosts the registration, token, PIN, language, UI selection and
 * loading fragments and moves between them on NextStepAfterFinishingEvent.
 */
public class StartActivity extends OnPointFragmentActivity implements ResultsInterface, Eula.OnEulaAgreedTo {
    private static final boolean DBG = false;
    private static final String LOG_TAG = "StartActivity";
    /**
     * Request code for the onboarding activity; onActivityResult routes only results carrying this
     * code, though it records the result code of every request.
     */
    private static final int ONBOARDING_REQUEST = 13;
    /**
     * Static, so every instance and PushTokenListener share it; it stays empty until a token fetch
     * succeeds.
     */
    private static String registrationToken = "";
    public static Validation validation;
    public boolean registerButtonClicked = false;
    /**
     * Read by the background validation thread just before it posts the loading screen. When true,
     * a successful login still starts the session but no loading screen is shown.
     */
    public boolean CANCEL_LOGIN = false;
    /**
     * Set wherever routing enters a registration flow, and passed on as
     * "isregistration"/"isRegistration" to the loading and token screens.
     */
    private boolean isPartOfRegistration = false;
    /**
     * Makes route() run once per intent even though both onResume and onEulaAgreedTo call it;
     * onNewIntent resets it, and so does route() itself while the EULA is still pending.
     */
    private boolean routed = false;
    /**
     * Steps 4 and 7 and the SyncCompleteEvent re-post can each reach navigateHome, so this flag
     * lets only the first of them navigate for a given intent.
     */
    private boolean navigated = false;
    /** A registration's loading screen goes home only after its first sync, which brings the languages, GDPR and UI. */
    private boolean awaitingSync = false;
    private ApplicationState rec;
    private View splash;
    /**
     * The last activity result received, whatever its request code, exposed through
     * ResultsInterface together with resultIntent.
     */
    private int resultCode = 0;
    private Intent resultIntent = null;
    /**
     * Held only for ResultsInterface callers; nothing in this class sets it except the setter.
     */
    private int myMediaRequestCode = 0;

    /**
     * Handles a successful push token fetch. It stores the token and, when updateServer is set,
     * forwards it to the gateway on the executor instead of the callback thread.
     */
    static class PushTokenListener implements OnSuccessListener<String> {

        /**
         * When false, a fetched token is only stored, as happens on an install that is not yet
         * registered.
         */
        final boolean updateServer;
        final ExecutorService executor;
        final ApplicationState rec;

        public PushTokenListener(boolean updateServer, ExecutorService executor, ApplicationState rec) {
            this.updateServer = updateServer;
            this.executor = executor;
            this.rec = rec;
        }

        /**
         * Forwards the currently stored token on the caller's own thread, not on the executor, so
         * callers must already be off the main thread.
         */
        public static void sendTokenToGateway(ApplicationState rec) {
            sendToken(rec);
        }

        private static void sendToken(ApplicationState rec) {
            // A forwarding failure is swallowed; the stored token stays in place.
            try {
                // Reads the static token rather than taking a parameter, so it forwards whatever
                // token the last successful fetch stored.
                StartActivity.forwardPushIdToGateway(rec, StartActivity.getRegistrationToken());
                Logger.log("StartActivity", "Token sent to gateway: " + StartActivity.getRegistrationToken());
            } catch (Exception e) {

            }

        }

        /**
         * Stores the token before any forwarding, so sendToken, which reads the static field,
         * sends this new value.
         */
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
                        // Play services task listeners added without an executor run on the main
                        // thread, so the network call is handed to the executor.
                        sendToken(rec);
                    }

                });
            }

        }
    }

    /**
     * Requests the current push token asynchronously; the listener stores it later, when the fetch
     * succeeds. Synchronous failures, such as an uninitialised messaging instance, are only
     * logged.
     */
    public static void GCMInit(Activity activity, boolean updateServer, ApplicationState rec) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new PushTokenListener(updateServer, rec.executorPool, rec));
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        }
    }

    /**
     * The token travels inside the URL built by Request; the request body is empty.
     */
    public static void forwardPushIdToGateway(ApplicationState rec, String token) {
        rec.connector.sendUpdateRequest(Request.getPostSerialNumberURL(token, rec), "", 0);
    }

    public static String getRegistrationToken() {
        return registrationToken;
    }

    public static void setRegistrationToken(String token) {
        registrationToken = token;
    }

    /**
     * A userId of -1 is stored as 0, and the server is stored with its protocol removed. The
     * application context is then switched using the values read back from prefs, so it matches
     * exactly what was saved.
     */
    public static void saveCredentials(int userId, int custId, String username, String password, String server,
                                       boolean rememberMe, ApplicationState rec) {
        PrefsUtils.setUserId(rec, (userId != -1) ? userId : 0);
        PrefsUtils.setCustId(rec, custId);
        PrefsUtils.setUsername(rec, username);
        PrefsUtils.setPassword(rec, password);
        PrefsUtils.setServer(rec, Converter.INSTANCE.removeProtocol(server));
        PrefsUtils.setRememberMeStatus(rec, rememberMe);
        rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
    }

    public static JSONObject getGroupMembers(ApplicationState rec, String username, String password) {
        return downloadJSON(Request.getGroupMembersURL(username, password, rec), rec);
    }

    /**
     * The group password is stored encrypted; it is decrypted and URL-encoded before being placed
     * in the shared-group URL.
     */
    public static JSONObject getGroupMembersWithTokens(Group group, ApplicationState rec) {
        return downloadJSON(Request.getSharedGroupMembersURL("" + group.getID(), Uri.encode(Encryption.decryptString(group.getPassword())), rec), rec);
    }

    /**
     * The code and password are URL-encoded as two path segments appended after the
     * protocol-stripped base address.
     */
    public JSONObject registerWithPassword(String code, String password, ApplicationState rec) {
        return downloadJSON(Converter.INSTANCE.removeProtocol("register.regservice.example/opregister/rst/getreginfo/") + "/" + Uri.encode(code) + "/" + Uri.encode(password), rec);
    }

    /**
     * Connection failures come back as a status 401 object, like the registration lookups do.
     */
    private static JSONObject downloadJSON(String url, ApplicationState rec) {
        try {
            // The connector reports its outcome code through val, which starts at 200. Any other
            // value shows a toast, except the no-internet code, which is silent. Example: a
            // timeout shows "connection_timeout" and the caller receives {"status":401}.
            ValueHolder<Integer> val = new ValueHolder<>(200);
            String downloaded = rec.connector.downloadString(url, val, 0, true);
            int value = val.getValue();

            if (value != 200) {
                if (value == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
                    Messenger.displayToast("connection_ssl_failed", value, rec);
                } else if (value == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
                    Messenger.displayToast("connection_timeout", value, rec);
                } else if (value != ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                    Messenger.displayToast("connection_failed", value, rec);
                }
                return new JSONObject().put("status", 401);
            }
            JSONObject result = new JSONObject(downloaded);
            Logger.log(LOG_TAG, "Response status: " + result.optString("status", "none"));
            return result;
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        }
        // Reached when the download or the JSON parsing throws, so callers must handle null as
        // well as status 401.
        return null;
    }

    /**
     * A new user signs up with empty credentials; an existing one reuses the stored username and
     * password.
     */
    public int selfRegister(boolean newUser) {
        return LoginScreen.selfRegister(this, rec, newUser ? "" : PrefsUtils.getUsername(rec), newUser ? "" : PrefsUtils.getPassword(rec));
    }

    /**
     * Validates on a new thread; success starts the session and shows the loading screen.
     */
    public synchronized void validateAgainstGateway(final String username, final String password, final boolean rememberMe,
                                                    final String server, final boolean newLogin, final boolean eraseAndResync) {
        // synchronized covers only the creation of the thread; the validation itself runs
        // unsynchronized on the new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The context must point at the target server before the environment fetch and
                    // the validation use it.
                    rec.switchApplicationContext(server, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                    SessionUtils.getEnv(rec, username, password, server);

                    int loginValue = LoginScreen.validate(username, password, rememberMe, server, rec);

                    // 0 means success; 401 or any negative value is a login failure; any other
                    // code is passed to ValidationUtils to show its matching prompt.
                    if (loginValue == 0) {
                        startSession();
                        final Bundle args = new Bundle();
                        args.putBoolean("isregistration", isPartOfRegistration);
                        args.putBoolean("eraseandresync", eraseAndResync);
                        if (!CANCEL_LOGIN) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Fragment transactions must run on the main thread, hence
                                    // runOnUiThread.
                                    showLoading(args);
                                }
                            });
                        }
                    } else if (loginValue == 401 || loginValue < 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Messenger.displayToast("login_error", rec);
                            }
                        });
                        SessionUtils.hasExceededNumberOfLoginAttempts(rec);
                        // Only an automatic login from route() (newLogin true) falls back to the
                        // login screen; in other cases the user stays where they are after the
                        // toast.
                        if (newLogin) {
                            startActivity(new Intent(StartActivity.this, LoginScreen.class));
                            finish();
                        }
                    } else {
                        ValidationUtils.processActivityValidationRequest(StartActivity.this, loginValue, "", rec);
                    }
                } catch (Exception ex) {
                    Logger.log(LOG_TAG, ex);
                }
            }
        }).start();
    }

    /**
     * CLEAR_TASK removes this activity from the back stack, so Back from the user list does not
     * return here.
     */
    public void continueToUserList() {
        Intent userlistIntent = new Intent(this, FullScreenFragmentActivity.class);

        userlistIntent.putExtra("fragment", "UserListFragment");
        userlistIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(userlistIntent);
        finish();
    }

    public void showSSOFailedDialog() {
        Bundle args = new Bundle();

        args.putString("message", rec.phrases.getPhrase("sso_failed"));
        args.putString("ok", rec.phrases.getPhrase("ok"));

        CustomDialogFragment ssoFailedDialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, args);

        ssoFailedDialog.show(getSupportFragmentManager(), "dialog28");
    }

    public void setIsPartOfRegistration(boolean isPartOfRegistration) {
        this.isPartOfRegistration = isPartOfRegistration;
    }

    /**
     * With a PIN, or with automatic re-authentication, a new token is fetched from the server;
     * otherwise the user signs in again in the web view. Success posts step 10.
     */
    public void tokenAuthentication(String pin, boolean isRegistration, boolean eraseAndResync) {
        // Registration always uses the web sign-in. Otherwise, example: pin "1234" triggers a
        // server reauth, while pin "" with a non-automatic reauth setting opens the web view. pin
        // must not be null, because equals is called on it.
        if (!isRegistration && (!pin.equals("") || PrefsUtils.getTokenReauth(rec).equals(SessionUtils.TOKEN_REAUTH_AUTOMATIC))) {
            SessionUtils.tokenReauth(SessionUtils.TOKEN_REAUTH_NO_LOCAL_USER, 12, 0, null, true, rec);
        } else {
            showTokenAuthentication(isRegistration, eraseAndResync);
        }
    }

    /**
     * Passes the customer's stored SSO URL (empty if none) and the current shared group to the
     * token screen.
     */
    private void showTokenAuthentication(boolean isRegistration, boolean eraseAndResync) {
        Bundle args = new Bundle();
        args.putString("com.garsavo.opmw.openid.url", rec.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", "", rec));
        args.putBoolean("isRegistration", isRegistration);
        args.putBoolean("eraseandresync", eraseAndResync);
        args.putInt("sharedGroup", groupId());
        showFragment(TokenAuthenticationFragment.newInstance(args));
    }

    /**
     * 0 when the database is not open or no shared group is selected; a non-zero value marks a
     * shared group device.
     */
    private int groupId() {
        return rec.db == null ? 0 : rec.db.getIntCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_current_group_id", 0);
    }

    private void startSession() {
        SessionUtils.resetFailedLoginAttemptCount();
        try {
            // The group's timeout applies only to a group-device login whose group exists; every
            // other case gets 30. If reading the group throws, no duration is set, but the session
            // still restarts.
            Group group = rec.db.getGroup(groupId());
            if (getIntent().getBooleanExtra("com.garsavo.opmw.group_device_login", false) && group != null) {
                SessionUtils.setSessionDuration(group.getTimeout(), rec);
            } else {
                SessionUtils.setSessionDuration(30, rec);
            }
        } catch (Exception ignored) {
        }
        SessionUtils.restartSession(rec);
    }

    private void showFragment(Fragment fragment) {
        try {
            // commitAllowingStateLoss lets transactions issued from late callbacks go through
            // after state is saved instead of throwing, though such a transaction can be lost on
            // restore.
            splash.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        }
    }

    private void showLoading(final Bundle args) {
        // Only registration arguments set awaitingSync; null args, as passed from route(), clear
        // it.
        awaitingSync = args != null && args.getBoolean("isregistration", false);
        if (awaitingSync && PrefsUtils.getRegistrationLanguageCode(rec).equals("")) {
            // A code or link registration chose no registration language: the device's, when the sign-up
            // service offers it (Parser.parseRegistrationLanguages), before the loading screen checks it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SyncUtils.genericDownloadAndParse(rec, Request.getRegistrationLanguageURL(rec, null), json -> Parser.parseRegistrationLanguages(json, rec));
                    } catch (Exception e) {
                        Logger.log(LOG_TAG, e);
                    }
                    // The loading screen is shown whether or not the language download succeeded.
                    runOnUiThread(() -> showFragment(LoadingFragment.newInstance(args)));
                }
            }).start();
            return;
        }
        showFragment(LoadingFragment.newInstance(args));
    }

    private void showLanguageSelection(boolean useRegistrationPhrases, Bundle data) {
        // Copies data, so the caller's bundle is not modified.
        Bundle args = (data == null) ? new Bundle() : new Bundle(data);
        args.putBoolean("useRegistrationPhrases", useRegistrationPhrases);
        showFragment(LanguageSelectionFragment.newInstance(args));
    }

    private void showPin(boolean setPin) {
        Bundle args = new Bundle();
        // true asks the user to set a new PIN (after a forgotten PIN, step 10); false asks for the
        // existing one.
        args.putBoolean("setpin", setPin);
        PinFragment.newInstance(args).show(getSupportFragmentManager(), "dialog39");
    }

    private boolean isRegistered() {
        // Both a stored server and an existing database are needed; either alone counts as
        // unregistered.
        return !PrefsUtils.getServer(rec).equals("") && DB.databaseExists(rec);
    }

    /**
     * Chooses the first screen from the install state and the launch intent.
     */
    private void route() {
        Intent intent = getIntent();
        // Registration is requested either by a boolean extra or by a VIEW intent whose data host
        // is "register".
        String overrideAction = intent.hasExtra("overrideAction") ? intent.getStringExtra("overrideAction") : "";
        boolean isRegister = intent.getBooleanExtra("com.garsavo.opmw.register", false)
                || (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && "register".equals(intent.getData().getHost()));

        // A validation code sent back here is handled by the login screen
        if (intent.hasExtra("com.garsavo.opmw.action")) {
            Intent login = new Intent(this, LoginScreen.class);
            login.putExtras(intent);
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
            finish();
            return;
        }

        // Example: a new install started from the launcher with no extras goes to onboarding. An
        // install that is unregistered but has agreed to the EULA skips onboarding only when it
        // has a register request, an SSO URL or a language override.
        if (!isRegistered() && !(Eula.hasAgreed(this) && (isRegister || intent.hasExtra("ssoURL") || overrideAction.equals("select_language")))) {
            startActivityForResult(new Intent(this, OnPointOnboarding.class), ONBOARDING_REQUEST);
            return;
        }

        // Nothing goes on before the EULA is agreed; onEulaAgreedTo routes again
        if (!Eula.show(this, rec)) {
            // Cleared so that onEulaAgreedTo can route once the user agrees.
            routed = false;
            return;
        }

        if (overrideAction.equals("select_language")) {
            showLanguageSelection(true, null);
            return;
        }

        if (isRegister) {
            // The link's first path segment becomes the registration code read later by the
            // registration screen.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && !intent.getData().getPathSegments().isEmpty()) {
                intent.putExtra("com.garsavo.opmw.registercode", intent.getData().getPathSegments().get(0));
            }
            // The register markers are removed so that a later route() on this same intent does
            // not restart registration.
            intent.removeExtra("com.garsavo.opmw.register");
            intent.setData(null);
            isPartOfRegistration = true;
            showFragment(RegistrationFragment.newInstance(null));
            return;
        }

        // An SSO launch on an unregistered install: a custId that is missing or unparseable leaves
        // the stored one unchanged. Tokens are enabled and the SSO URL is saved before the token
        // sign-in starts as a registration.
        if (intent.hasExtra("ssoURL") && !isRegistered()) {
            if (intent.getStringExtra("serverURL") != null) {
                PrefsUtils.setServer(rec, intent.getStringExtra("serverURL"));
            }
            try {
                PrefsUtils.setCustId(rec, Integer.parseInt(intent.getStringExtra("custId")));
            } catch (Exception ignored) {
            }
            rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), false);
            rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", intent.getStringExtra("ssoURL"), rec);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_tokens", true);
            intent.removeExtra("ssoURL");
            isPartOfRegistration = true;
            showTokenAuthentication(true, false);
            return;
        }

        SessionUtils.handleNewAppVersionUpdates(this, rec, getSupportFragmentManager());
        isPartOfRegistration = intent.getBooleanExtra("isRegistration", false);

        if (overrideAction.equals("multi_ui")) {
            showFragment(MultiUiSelectionFragment.newInstance(null));
        } else if (overrideAction.equals("tokenAuth")) {
            showTokenAuthentication(isPartOfRegistration, false);
        } else if (groupId() != 0 && !intent.getBooleanExtra("com.garsavo.opmw.group_device_login", false)) {
            continueToUserList();
        } else if (SessionUtils.isAuthUsingTokens(rec)) {
            // With tokens: an active session goes straight to loading, and registration goes to
            // token sign-in. Otherwise the PIN prompt or a direct reauth follows, but only when
            // pinPromptSetCorrectly returns true; if it returns false, this method shows nothing.
            if (!isPartOfRegistration && SessionUtils.isSessionActive(rec)) {
                showLoading(null);
            } else if (isPartOfRegistration) {
                showTokenAuthentication(true, false);
            } else if (SessionUtils.pinPromptSetCorrectly(rec, this)) {
                if (rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_prompt_password", false)
                        || (groupId() > 0 && rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_shared_device_reauth", "auto").equalsIgnoreCase("pin"))) {
                    showPin(false);
                } else {
                    tokenAuthentication("", false, false);
                }
            }
        } else if (SessionUtils.isSessionActive(rec)) {
            showLoading(null);
        } else if (PrefsUtils.getUsername(rec).equals("") || PrefsUtils.getUsername(rec).equals("openid") || PrefsUtils.getPassword(rec).equals("")
                || rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_prompt_password", false)) {
            startActivity(new Intent(this, LoginScreen.class));
            finish();
        } else {
            // Stored credentials are validated silently, with newLogin true so that a failure
            // falls back to the login screen.
            validateAgainstGateway(PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getRememberMeStatus(rec), PrefsUtils.getServer(rec), true, false);
        }
    }

    /**
     * Runs at most once per intent. After navigating, a launch link with the checked scheme is
     * handed to IntentUtils.
     */
    private void navigateHome(Bundle extras) {
        if (navigated) {
            return;
        }
        navigated = true;
        NavigationUtils.INSTANCE.navigateToInitialScreen(rec, this, extras);
        Uri data = getIntent().getData();
        if (data != null && data.toString().startsWith("cellcast://")) {
            IntentUtils.handleCellCastProtocolLinks(data, rec, this, (com.garsavo.opmw.containers.UserEventListener) null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NextStepAfterFinishingEvent event) {
        // params is never null, but the raw getOptionalParams() is still checked below to tell
        // apart a step 4 with no parameters.
        Bundle params = event.getOptionalParams() == null ? new Bundle() : event.getOptionalParams();
        Logger.log(LOG_TAG, "Step completed: " + event.getStepJustCompleted());

        try {
            switch (event.getStepJustCompleted()) {
                case 1:
                    // registration language chosen
                    showFragment(RegistrationFragment.newInstance(null));
                    break;
                case 3: {
                    // token renewed, the pending launch goes on
                    Bundle args = new Bundle();
                    // Step 3: the token was renewed, so loading resumes, flagged as a registration
                    // only if the sender said so.
                    args.putBoolean("isregistration", params.getBoolean("isRegistration", false));
                    showLoading(args);
                    break;
                }
                case 4:
                // Step 4 is the loading screen finishing; step 7 is a UI choice, whose id (-1 when
                // absent) becomes the user's shortcut.
                case 7: {
                    Fragment frame = getSupportFragmentManager().findFragmentById(R.id.frame);
                    if (event.getStepJustCompleted() == 7) {
                        rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", params.getInt("opui_id", -1));
                    }
                    // Home comes last, in the loading screen's order: a registration language the customer
                    // lacks is chosen first (step 5), and an open GDPR affirmation or initial assignment holds it.
                    if (frame instanceof LoadingFragment) {
                        // While a registration waits for its first sync, a step 4 without
                        // parameters is ignored. The SyncCompleteEvent re-post also has null
                        // parameters, but it clears awaitingSync first, so it passes.
                        if (awaitingSync && event.getOptionalParams() == null) {
                            break;
                        }
                        Languages langs = rec.db.getCustomerLanguages(PrefsUtils.getCustId(rec));
                        // Step 6 sets skipLanguageCheck to avoid asking again. Missing customer
                        // languages skip the check.
                        if (!frame.getArguments().getBoolean("skipLanguageCheck") && langs != null
                                && langs.getLanguageByCode(PrefsUtils.getRegistrationLanguageCode(rec)) == null) {
                            showLanguageSelection(false, params);
                            break;
                        }
                        String gdpr = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_accepted", "Pending");
                        // Example: GDPR "On" with acceptance "Pending" keeps the user on the
                        // loading screen; "Off", or an accepted value outside "", "Pending" and
                        // "Decline", lets the flow continue to the assignment check.
                        if ((rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_enabled", "Off").equals("On")
                                && (gdpr.equals("") || gdpr.equals("Pending") || gdpr.equals("Decline")))
                                || !InitialChecks.canProceedAfterInitialAssignmentLaunch(rec, this)) {
                            break;
                        }
                    } else if (event.getStepJustCompleted() == 4) {
                        break;
                    }
                    // Only step 4 forwards its extras to the home screen.
                    navigateHome(event.getStepJustCompleted() == 4 ? event.getOptionalParams() : null);
                    break;
                }
                case 5:
                    showLanguageSelection(false, params);
                    break;
                // After the language is chosen, loading starts again with the language check
                // skipped, so the flow does not loop back to step 5.
                case 6: {
                    Bundle args = new Bundle();
                    args.putBoolean("skipLanguageCheck", true);
                    showLoading(args);
                    break;
                }
                case 9:
                    // token registration is ready, or the PIN was forgotten and a new one follows
                    if (!isPartOfRegistration) {
                        getIntent().putExtra("forgotPIN", true);
                    }
                    showTokenAuthentication(isPartOfRegistration, false);
                    break;
                case 10: {
                    // signed in with a token
                    if (rec.db.getUserById(PrefsUtils.getUserId(rec)) == null) {
                        rec.db.saveUser(PrefsUtils.getUserId(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec), "", "", null, "", PrefsUtils.getPassword(rec), null, null, 0, 0, 0);
                        rec.db.updateUserToken(PrefsUtils.getUserId(rec), PrefsUtils.getToken(rec));
                    }
                    startSession();
                    // The flag is consumed here, so only one PIN-setting prompt follows a
                    // forgotten PIN.
                    if (getIntent().getBooleanExtra("forgotPIN", false)) {
                        getIntent().removeExtra("forgotPIN");
                        showPin(true);
                        break;
                    }
                    Bundle args = new Bundle();
                    // When the sender gave no isRegistration value, the activity's own
                    // registration state is used.
                    args.putBoolean("isregistration", params.getBoolean("isRegistration", isPartOfRegistration));
                    args.putBoolean("eraseandresync", params.getBoolean("eraseandresync", false));
                    if (getIntent().getBooleanExtra("com.garsavo.opmw.group_device_login", false)) {
                        args.putInt("sharedGroup", groupId());
                    }
                    showLoading(args);
                    break;
                }
                case 12:
                    // PIN correct
                    tokenAuthentication(params.getString("pin", ""), false, false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncCompleteEvent event) {
        // Only the first sync after a registration's loading screen acts. The flag is cleared
        // before re-posting step 4, so that step is not discarded again.
        if (awaitingSync) {
            awaitingSync = false;
            onEvent(new NextStepAfterFinishingEvent(4, null));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            rec = (ApplicationState) getApplication();
            setContentView(R.layout.start_screen);
            splash = findViewById(R.id.splash_layout);
            rec.setActiveActivity(this);
            ((TextView) findViewById(R.id.version_number)).setText(String.format(rec.phrases.getPhrase("app_version"), InfoUtils.getVersionNumber(rec)));

            // Forwarding to the server happens only on a registered install; otherwise the token
            // is just stored.
            if (PrefsUtils.isPushEnabled(rec)) {
                GCMInit(this, isRegistered(), rec);
            }
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        } finally {
            // In finally, so the action bar is set up even if the setup above throws.
            handleActionBar();
        }
    }

    @Override
    public void onEulaAgreedTo() {
        // route() runs only if routing has not already happened for this intent.
        if (!routed) {
            routed = true;
            route();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        try {
            rec.setActiveActivity(this);
            // The activity registers for events before routing, so fragments created by route()
            // can already reach onEvent; the check avoids EventBus's error on registering twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            if (!routed) {
                routed = true;
                route();
            }
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();

        try {
            // Unregistering means step events are delivered only while this activity is resumed.
            EventBus.getDefault().unregister(this);
            if (isFinishing()) {
                // The active-activity reference is released only when the activity is finishing,
                // not on every pause.
                rec.resetActiveActivity(this);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Resetting both flags makes the following onResume route the new intent and allows
        // navigation home once more.
        setIntent(intent);
        routed = false;
        navigated = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.resultCode = resultCode;
        this.resultIntent = data;

        if (requestCode != ONBOARDING_REQUEST) {
            return;
        }
        // Leaving the onboarding without agreeing to the EULA ends the app
        if (!Eula.hasAgreed(this)) {
            finish();
            return;
        }

        // A missing result intent or step defaults to 0, which leads to registration.
        int step = (data == null) ? 0 : data.getIntExtra("step", 0);

        // Step 9 leads to token sign-in, step 13 to the user list, and any other result to
        // registration, carrying an optional "regcode" into the intent for the registration
        // screen.
        if (resultCode == RESULT_OK && step == 9) {
            isPartOfRegistration = true;
            showTokenAuthentication(true, false);
        } else if (resultCode == RESULT_OK && step == 13) {
            continueToUserList();
        } else {
            if (data != null && data.hasExtra("regcode")) {
                getIntent().putExtra("com.garsavo.opmw.registercode", data.getStringExtra("regcode"));
            }
            isPartOfRegistration = true;
            showFragment(RegistrationFragment.newInstance(null));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);

        // The visible fragment handles the key first; only when it declines does the default
        // handling apply.
        if (fragment instanceof KeyDownListener && ((KeyDownListener) fragment).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getMyMediaRequestCode() {
        return myMediaRequestCode;
    }

    @Override
    public void setMyMediaRequestCode(int requestCode) {
        this.myMediaRequestCode = requestCode;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public Intent getResultIntent() {
        return resultIntent;
    }

    @Override
    public void setResultIntent(Intent data) {
        this.resultIntent = data;
    }
}
