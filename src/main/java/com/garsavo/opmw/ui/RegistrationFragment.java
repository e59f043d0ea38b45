/*
 * Registers the device from a code that is typed into a field or scanned as a QR code. doRegister
 * reads and parses the code and looks it up at the registration server through register on a
 * worker thread. By the fields of the reply it then picks one path: token registration, an SSO web
 * view, a registration password prompt, a multi-user group setup, or registrationPhase2, which
 * saves credentials, downloads the environment and self-registers the device. Worker threads post
 * their view updates back with runOnUiThread, and a progress bar counts the stages from 0 to 5.
 * The fields registrationObject, regCode, USER_ENTERED_PASSWORD and
 * userMustChangePasswordAfterActivation carry state between these steps and the dialogs, and
 * startRegistrationOverFailed returns the screen to its idle register state after a failure.
 */
package com.garsavo.opmw.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.NextStepAfterFinishingEvent;
import com.garsavo.opmw.containers.ResultsInterface;
import com.garsavo.opmw.containers.Validation;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.security.Encryption;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.Converter;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that registers the device with a registration code, either typed in or scanned from a QR code.
 */
public class RegistrationFragment extends OnPointFragment implements ApplicationEventListener {

    /**
     * Listens on the registration code field for a double tap, which flips keyboardInputAllNumbers
     * and switches the field's input type to match, then announces the new mode in a toast. Any
     * exception makes onDoubleTap return false, so the touch is then left unconsumed.
     */
    public class DoubleTapGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(
         * android.view.MotionEvent)
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            try {
                // do double tap here: toggle between numeric and text keyboard input
                setKeyboardInputAllNumbers(RegistrationFragment.this, !isKeyboardInputAllNumbers(RegistrationFragment.this));
                // With the flag now true the field takes decimal numbers (TYPE_CLASS_NUMBER
                // combined with TYPE_NUMBER_FLAG_DECIMAL), and with it false it takes plain text.
                // The flag starts false, so the first double tap switches the field to numbers.
                getRegistrationCodeField(RegistrationFragment.this).setInputType(isKeyboardInputAllNumbers(RegistrationFragment.this) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
                Messenger.displayToast("Keyboard input is " + (isKeyboardInputAllNumbers(RegistrationFragment.this) ? "all numbers" : "all text"), rec);
                // Returning true consumes the double tap, and the touch listener set in
                // onCreateView hands this result on as the field's touch result.
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    private static final String LOG_TAG = "RegistrationFragment";

    private static final boolean DBG = false;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * 
     * @return A new instance of fragment RegistrationFragment.
     */
    public static RegistrationFragment newInstance(Bundle args) {
        // Arguments are always set, to an empty Bundle when none is given, because the QR scan
        // click handler in i18n writes requestCode into getArguments() without a null check.
        RegistrationFragment fragment = new RegistrationFragment();
        if (args != null) {
            fragment.setArguments(args);
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    /**
     * Method that checks the password entered by the user and sets it.
     * 
     * @param fragment RegistrationFragment instance.
     * @param password password
     * @param pb progress bar instance
     * @param txt text view
     * @param bOk Reg button.
     * @return true/false
     */
    public static boolean checkActivationPassword(RegistrationFragment fragment, String password, ProgressBar pb, TextView txt, Button bOk) {
        // Static bridge so the change-password AsyncTask can run activationCheckPassword. That
        // method may call the change-password service, so it belongs off the UI thread.
        return fragment.activationCheckPassword(password, pb, txt, bOk);
    }

    /**
     * Method that return GestureDetector.
     * 
     * @param fragment RegistrationFragment instance.
     * @return GestureDetector
     */
    public static GestureDetector getGestureDetector(RegistrationFragment fragment) {
        return fragment.gestureDetector;
    }

    /**
     * Method that sets whether the keyboard input is all numbers.
     * 
     * @param fragment Current registration fragment
     * @param newValue new value.
     */
    public static void setKeyboardInputAllNumbers(RegistrationFragment fragment, boolean newValue) {
        fragment.keyboardInputAllNumbers = newValue;
    }

    /**
     * Method that return whether the keyboard input is all numbers.
     * 
     * @param fragment RegistrationFragment instance.
     * @return boolean instance
     */
    public static boolean isKeyboardInputAllNumbers(RegistrationFragment fragment) {
        return fragment.keyboardInputAllNumbers;
    }

    /**
     * Method that return active instance.
     * 
     * @param fragment RegistrationFragment instance.
     * @return ApplicationState
     */
    public static ApplicationState getApplicationState(RegistrationFragment fragment) {
        // rec stays null until onCreateView, onActivityCreated or onResume fills it from the
        // application object.
        return fragment.rec;
    }

    /**
     * Method that return Progress Bar instance.
     *
     * @param fragment RegistrationFragment instance.
     * @return Progress bar.
     */
    public static ProgressBar getProgressBar(RegistrationFragment fragment) {
        return fragment.progressBar;
    }

    /**
     * Method that return TextView instance.
     * 
     * @param fragment RegistrationFragment instance.
     * @return TextView
     */
    public static TextView getProgressDetail(RegistrationFragment fragment) {
        return fragment.txt;
    }

    /**
     * Method that return Reg code entered by the user.
     * 
     * @param fragment RegistrationFragment instance.
     * @return String
     */
    public static String getRegCode(RegistrationFragment fragment) {
        return fragment.regCode;
    }

    /**
     * Method that sets the Reg code.
     * 
     * @param fragment RegistrationFragment instance.
     * @param regCode registration code.
     */
    public static void setRegCode(RegistrationFragment fragment, String regCode) {
        fragment.regCode = regCode;
    }

    /**
     * Method that return register button.
     * 
     * @param fragment RegistrationFragment instance.
     * @return Button
     */
    public static Button getRegisterButton(RegistrationFragment fragment) {
        return fragment.registerBtn;
    }

    /**
     * Method that return EditText element.
     * 
     * @param fragment RegistrationFragment instance.
     * @return EditText
     */
    public static EditText getRegistrationCodeField(RegistrationFragment fragment) {
        // Returns null until i18n has bound the views, and the field is rebound on each i18n call.
        return fragment.editText;
    }

    /**
     * Method that return JSONObject instance.
     * 
     * @param fragment RegistrationFragment instance.
     * @return JSONObject
     */
    public static JSONObject getRegistrationObject(RegistrationFragment fragment) {
        return fragment.registrationObject;
    }

    /**
     * Method that sets password entered by user.
     * 
     * @param fragment RegistrationFragment instance.
     * @param password Password entered by user.
     */
    public static void setUserEnteredPassword(RegistrationFragment fragment, String password) {
        // registrationPhase2 reads this value as the password to send with the code, and
        // startRegistrationOverFailed empties it again.
        fragment.USER_ENTERED_PASSWORD = password;
    }

    /**
     * Method that stores the response from the registration service.
     * 
     * @param fragment RegistrationFragment instance.
     * @param newValue Response from service.
     */
    public static void setRegistrationObject(RegistrationFragment fragment, JSONObject newValue) {
        fragment.registrationObject = newValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garsavo.opmw.connection.ApplicationEventListener#onStateUpdate(
     * int, android.os.Bundle)
     */
    @Override
    public void onStateUpdate(int newState, Bundle bundle) {

    }

    /**
     * Holds the latest reply from the registration server. doRegister's worker thread sets it, and
     * the registration password dialog reads it later when it restarts phase 2. It stays null
     * until a lookup finishes, or when register returned null.
     */
    private JSONObject registrationObject = null;

    /**
     * Application state that supplies phrases, the connector, the database and the active
     * activity. It is filled lazily in onCreateView, onActivityCreated and onResume, and
     * onValidationUpdate ignores calls while it is still null.
     */
    private ApplicationState rec;
    /**
     * registrationPhase2 sets this when a typed password breaks the password rules or the server
     * password equals the registration code. When it is true, phase 2 ends with the
     * change-password prompt, and activationCheckPassword sends the new password to the server
     * instead of only storing it locally.
     */
    private boolean userMustChangePasswordAfterActivation = false;
    /**
     * Password typed into the registration password dialog, or the server's pswd copied over it in
     * phase 2. When it is empty and the server sends no pswd, phase 2 asks the user through the
     * dialog.
     */
    private String USER_ENTERED_PASSWORD = "";

    /**
     * i18n gives the bar a maximum of 5. Lookup sets 1, server contact 2, environment download 3,
     * setting a new password 4 and success 5, and the failure paths return it to 0.
     */
    private ProgressBar progressBar = null;
    private TextView txt = null;
    private TextView text = null;
    private EditText editText = null;
    private Button scanQRbtn = null;
    private Button registerBtn = null;

    /**
     * Registration code taken from a saved instance state or from the launching intent. i18n
     * copies it into the field only while the field is empty.
     */
    private String savedRegcode = "";

    private GestureDetector gestureDetector;
    /**
     * Current keyboard mode of the code field, toggled by double tap. It is false (text) until the
     * first toggle.
     */
    private boolean keyboardInputAllNumbers = false;
    private DisplayMetrics metrics;

    /**
     * Code actually sent to the server, after doRegister strips any leading ~account~ part. Phase
     * 2 compares the server password against it.
     */
    private String regCode = "";

    private boolean activationCheckPassword(String password, ProgressBar pb, TextView txt, Button bOk) {
        boolean returnValue = true;

        StartActivity activity = (StartActivity) getActivity();
        // StartActivity.validation holds the rules that registrationPhase2 built from the server's
        // pswd_length and pswd_type. The method returns true only when the password conforms and
        // its local save or server change succeeds. Each false return has already reset the
        // screen.
        if (ValidationUtils.doesPasswordConform(StartActivity.validation, password, rec)) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Stage 4 is shown before any network call is made.
                    pb.setProgress(4);
                    txt.setText(rec.phrases.getPhrase("registration_setting_password"));
                }
            });
            // Starts at 1 (failure) and becomes 0 only on success. -1 marks an HTTP-level error.
            int changePasswordReturnValue = 1;

            if (userMustChangePasswordAfterActivation) {
                JSONObject jsonResponse = null;
                // The JSON body is built by hand. JSONObject.quote adds the surrounding quotes and
                // escapes the content, so a quote inside the password is escaped rather than
                // ending the string.
                String jsonString = "{" + "\"user_login\": " + JSONObject.quote(PrefsUtils.getUsername(rec)) + "," + "\"password\": " + JSONObject.quote(password) + "}";

                // web request
                ValueHolder<Integer> responseReturn = new ValueHolder<Integer>(200);
                // The holder starts at 200 and downloadString overwrites it with the HTTP status
                // or a connector error code. If an exception fires before that, it stays 200, and
                // only changePasswordReturnValue, still 1, marks the failure.
                try {
                    String passwordResetUrl = Request.getChangePasswordURL(rec);
                    jsonResponse = new JSONObject(rec.connector.downloadString(passwordResetUrl, responseReturn, 0, jsonString, true, true));

                    // Success needs the reply body's own status field to be the string 200. An
                    // HTTP 200 carrying any other status leaves the value at 1, so the password is
                    // not stored.
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equals("200")) {
                        PrefsUtils.setPassword(rec, password);
                        changePasswordReturnValue = 0;
                    }
                } catch (Exception e) {
                    // changePasswordReturnValue remains 1.
                }

                int responseCode = responseReturn.getValue();
                // A non-200 HTTP code overrides everything above with -1. A lost connection shows
                // no toast, while SSL failure, timeout and other codes each show their own toast.
                if (responseCode != 200) {
                    if (responseCode != ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                        if (responseCode == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
                            Messenger.displayToast("connection_ssl_failed", responseCode, rec);
                        } else if (responseCode == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
                            Messenger.displayToast("connection_timeout", responseCode, rec);
                        } else {
                            Messenger.displayToast("connection_failed", responseCode, rec);
                        }
                    }
                    changePasswordReturnValue = -1;
                }

            } else {
                // Without a forced change, the password is only stored locally and counts as
                // success.
                PrefsUtils.setPassword(rec, password);

                changePasswordReturnValue = 0;
            }

            if (changePasswordReturnValue == 0) {
                // save the credentials
                StartActivity activity2 = (StartActivity) getActivity();
                // Credentials are saved and the user row is written only after the new password is
                // in the preferences, so both carry it.
                StartActivity.saveCredentials(PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec),
                        PrefsUtils.getRememberMeStatus(rec), rec);

                rec.db.saveUser(PrefsUtils.getUserId(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec), "", "", null, "", PrefsUtils.getPassword(rec), null, null, 0, 0, 0);

                // and then set the password and do the normal validate again
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        pb.setProgress(5);
                        txt.setText(rec.phrases.getPhrase("registration_successful"));
                        checkPasswordChangeRequired(RegistrationFragment.this);
                    }
                });

                StartActivity activity3 = (StartActivity) getActivity();
                // Continues to the normal gateway login with the saved username, password,
                // remember-me flag and server. This runs on the background thread that called the
                // method.
                activity3.validateAgainstGateway(PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getRememberMeStatus(rec), PrefsUtils.getServer(rec), false, false);
            } else {
                // clear user name, password and server
                PrefsUtils.setUsername(rec, "");
                // A failed save or server change wipes the username, password and server, so the
                // next attempt starts from a fresh registration.
                PrefsUtils.setPassword(rec, "");
                PrefsUtils.setServer(rec, "");
                startRegistrationOverFailed();
                returnValue = false;
            }

        } else {
            // Non-conforming password: the screen goes back to the idle register state, and the
            // caller shows the password problem dialog when it sees false.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    pb.setProgress(0);
                    txt.setText(rec.phrases.getPhrase("registration_new_password"));
                    bOk.setText(rec.phrases.getPhrase("register"));
                    bOk.setEnabled(true);
                }
            });
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Method that flips the register button and the registration field around their x axis.
     *
     * @param remove true to flip them away, false to restore them
     */
    @SuppressLint("NewApi")
    private void animateRegAndRemove(boolean remove) {
        // Flips the register button and the code field container together. remove=true rotates
        // them from 0 to 270 degrees around the x axis, which leaves them edge-on. remove=false
        // rotates them from 270 back to 0 with a bouncing finish over 1000 ms.
        View[] views = new View[] { registerBtn, getView().findViewById(R.id.regfieldContainer) };

        int start = 270;
        int end = 0;
        if (!remove) {
            // restore to normal
            start = 270;
            end = 0;
        } else {
            // remove.
            start = 0;
            end = 270;
        }
        for (View v : views) {
            try {
                // Animates only when ActivityHelper.isHoneycomb() is true, and otherwise leaves
                // the views as they are. Each view has its own try, so a failure on one does not
                // stop the other.
                if (ActivityHelper.isHoneycomb()) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(v, "rotationX", new float[] { start, end });
                    anim.setInterpolator(new BounceInterpolator());
                    anim.setDuration(1000);
                    anim.start();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Method that starts sequence of token registration.
     *
     * @param response response of the registration server.
     */
    private void beginTokenRegistration(JSONObject response) {
        // Stores the token registration reply and hands control on. A JSONException, such as one
        // from a missing gateway_url, is swallowed and stops every step after it, including the
        // event post.
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getProgressBar(RegistrationFragment.this).setProgress(2);
                    getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registration_content_server"));
                }
            });

            // gateway_url becomes the server. switchApplicationContext is then called with the
            // stored user and customer ids before the customer preferences below are written.
            PrefsUtils.setServer(rec, response.getString("gateway_url"));

            PrefsUtils.setRememberMeStatus(rec, true);
            rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), false);
            rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_tokens", true);

            /*
             * SAVE THE TOKEN AND RE-AUTH
             */
            if (response.has("token")) {
                // token, password_type and token_reauth are each optional and stored only when
                // present. The SSO redirect goes into an encrypted customer preference.
                PrefsUtils.setToken(response.getString("token"), rec);
            }
            if (response.has("password_type")) {
                PrefsUtils.setPasswordType(response.getString("password_type"), rec);
            }
            if (response.has("token_reauth")) {
                PrefsUtils.setTokenReauth(response.getString("token_reauth"), rec);
            }
            if (response.has("sso_redirect")) {
                rec.db.setEncryptedCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_url", response.getString("sso_redirect"), rec);
            }

            // Posts NextStepAfterFinishingEvent with 9 and no payload on the default EventBus.
            // Whichever subscriber handles that event takes the next step.
            EventBus.getDefault().post(new NextStepAfterFinishingEvent(9, null));

        } catch (Exception e) {
        }
    }

    /**
     * Method that starts the token registration.
     *
     * @param fragment registration fragment
     * @param response response of the registration server.
     */
    public static void startTokenRegistration(RegistrationFragment fragment, JSONObject response) {
        fragment.beginTokenRegistration(response);
    }

    /**
     * Method that resets position of registration button.
     *
     * @param fragment registration fragment
     */
    public static void resetRegAnimation(RegistrationFragment fragment) {
        // Restores the flipped register button and field. The failure paths call it from their
        // UI-thread runnables.
        fragment.animateRegAndRemove(false);
    }

    /**
     * Method that starts registration process with the code entered by the user.
     */
    private void doRegister() {
        // Runs on the UI thread, from a click, the IME send action, the delayed intent trigger or
        // a QR scan. It disables the button and flips it away, then does the lookup on a new
        // thread so the network call stays off the UI thread. The outer catch covers only this
        // setup, because the thread's body runs later.
        try {
            ((StartActivity) getActivity()).setIsPartOfRegistration(true);
            ((StartActivity) getActivity()).registerButtonClicked = true;
            registerBtn.setEnabled(false);
            animateRegAndRemove(true);
            registerBtn.setText(rec.phrases.getPhrase("please_wait"));
            Thread t = new Thread(new Runnable() {
                public void run() {

                    // Typing manual in any case, with or without surrounding spaces, opens
                    // LoginScreen with the settings extra instead of registering. For example, "
                    // Manual " trims and lowercases to manual.
                    if ( getRegistrationCodeField(RegistrationFragment.this).getText().toString().trim().toLowerCase().equals("manual")) {
                        Intent manualServerIntent = new Intent(getActivity(), LoginScreen.class);
                        manualServerIntent.putExtra("com.garsavo.opmw.settings", true);
                        startActivity(manualServerIntent);
                        return;
                    }


                    String account = "";



                    setRegCode(RegistrationFragment.this, getRegistrationCodeField(RegistrationFragment.this).getText().toString().trim());
                    // A leading ~ selects the registration account, and the code is split on ~.
                    // ~acme~AB12 gives ["", "acme", "AB12"], so the account is acme and the code
                    // AB12. ~AB12 gives ["", "AB12"], so the code is AB12 with account d. A bare ~
                    // splits to an empty array, leaving an empty code that the length check below
                    // rejects.
                    if (getRegCode(RegistrationFragment.this).startsWith("~")) {
                        // ways to trigger account swap: ~account~CODE registers with the given account, ~CODE with account "d"
                        String[] regCodeParts = getRegCode(RegistrationFragment.this).split("~");
                        // checking for account ID
                        if (regCodeParts.length > 2) {
                            // Parts after the third are dropped, so ~acme~AB12~x still uses
                            // account acme and code AB12.
                            account = regCodeParts[1];
                            setRegCode(RegistrationFragment.this, regCodeParts[2]);
                        } else {
                            setRegCode(RegistrationFragment.this, regCodeParts.length > 1 ? regCodeParts[1] : "");
                            account = "d";
                        }
                    }
                    // An empty code skips the network and shows the wrong-code message instead.
                    if (getRegCode(RegistrationFragment.this).length() > 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                getProgressBar(RegistrationFragment.this).setProgress(1);
                                getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registration_reg_server"));
                            }
                        });

                        String arg = getRegCode(RegistrationFragment.this).trim();

                        // Uri.encode makes the code safe as a URL path segment. Trimming removed
                        // outer spaces only, so AB 12 becomes AB%2012.
                        arg = Uri.encode(arg);

                        // register blocks on the network. Its result, which may be null or a
                        // status 401 object, is kept in registrationObject for the dialogs and
                        // phase 2.
                        setRegistrationObject(RegistrationFragment.this, register(arg, account, getApplicationState(RegistrationFragment.this)));
                        try {
                            // A null reply or any status other than 200, including register's
                            // synthetic 401 objects, ends in startRegistrationOverFailed. The
                            // token branch needs a non-empty token, a token_reauth key, a
                            // non-empty sso_redirect, multiuser_group_id 0, and typed text that
                            // does not end in ~.
                            if (getRegistrationObject(RegistrationFragment.this) != null && getRegistrationObject(RegistrationFragment.this).getString("status").equals("200")) {
                                // check if this is a sso registration and start the device registration accordingly
                                if (getRegistrationObject(RegistrationFragment.this).has("token") && !getRegistrationObject(RegistrationFragment.this).getString("token").equals("")
                                        && getRegistrationObject(RegistrationFragment.this).has("token_reauth")
                                        && getRegistrationObject(RegistrationFragment.this).has("sso_redirect") && getRegistrationObject(RegistrationFragment.this).getString("sso_redirect").length() > 0
                                        && getRegistrationObject(RegistrationFragment.this).has("multiuser_group_id") && getRegistrationObject(RegistrationFragment.this).getInt("multiuser_group_id") == 0 && !getRegistrationCodeField(RegistrationFragment.this).getText().toString().trim().endsWith("~")) {
                                    // creates user with auth token
                                    startTokenRegistration(RegistrationFragment.this, getRegistrationObject(RegistrationFragment.this));
                                } else if (getRegistrationObject(RegistrationFragment.this).has("sso_redirect") && !getRegistrationObject(RegistrationFragment.this).getString("sso_redirect").equals("")
                                        && getRegistrationObject(RegistrationFragment.this).has("multiuser_group_id") && getRegistrationObject(RegistrationFragment.this).getInt("multiuser_group_id") == 0 && !getRegistrationCodeField(RegistrationFragment.this).getText().toString().trim().endsWith("~")) {
                                    // Reached when the token parts are missing but the reply
                                    // carries a non-empty sso_redirect with multiuser_group_id 0,
                                    // and the typed text does not end in ~. The redirect opens in
                                    // the SSO web view, whose result comes back through
                                    // onActivityResult with request code 1.
                                    startSsoUrl(RegistrationFragment.this, getRegistrationObject(RegistrationFragment.this).getString("sso_redirect"));
                                } else {
                                    // Reached when neither SSO branch applies: the group id is
                                    // missing or non-zero, the redirect is empty, or the typed
                                    // text ends in ~. A true password flag asks for the
                                    // registration password first. Otherwise a non-zero group id
                                    // sets up a multi-user group, and anything else goes straight
                                    // to phase 2.
                                    boolean passwordRequired = false;
                                    if (getRegistrationObject(RegistrationFragment.this).has("password") && getRegistrationObject(RegistrationFragment.this).getBoolean("password")) {
                                        passwordRequired = true;
                                    }

                                    if (passwordRequired) {
                                        final Bundle bundle = new Bundle();
                                        {
                                            bundle.putString("pswd_phrase", getRegistrationObject(RegistrationFragment.this).getString("pswd_phrase"));
                                        }

                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                // The dialog's OK button restarts phase 2 on a new
                                                // thread with registrationObject.
                                                showDialogForRegistrationPassword();
                                            }
                                        });

                                    } else if (getRegistrationObject(RegistrationFragment.this).has("multiuser_group_id") && getRegistrationObject(RegistrationFragment.this).getInt("multiuser_group_id") != 0) {
                                        int groupId = getRegistrationObject(RegistrationFragment.this).getInt("multiuser_group_id");

                                        // Group registration resets the customer id to 0 and makes
                                        // the reply's gateway_url the server. It then switches the
                                        // context with user id -1 before storing the current group
                                        // id for that customer.
                                        PrefsUtils.setCustId(getApplicationState(RegistrationFragment.this), 0);
                                        PrefsUtils.setServer(getApplicationState(RegistrationFragment.this), getRegistrationObject(RegistrationFragment.this).getString("gateway_url"));
                                        getApplicationState(RegistrationFragment.this).switchApplicationContext(PrefsUtils.getServer(getApplicationState(RegistrationFragment.this)), -1, PrefsUtils.getCustId(getApplicationState(RegistrationFragment.this)), false);

                                        // set the group to appropriate value
                                        getApplicationState(RegistrationFragment.this).db.setCustomerPreference(PrefsUtils.getCustId(getApplicationState(RegistrationFragment.this)), "cust_pref_current_group_id", groupId);

                                        // add the group
                                        try {
                                            // The group row uses user_login for both of its name
                                            // fields and keeps pswd encrypted. timeout falls back
                                            // to -1 when it is absent, and a JSONException here
                                            // skips only this save.
                                            getApplicationState(RegistrationFragment.this).db.saveGroup(groupId, getRegistrationObject(RegistrationFragment.this).getString("user_login"), getRegistrationObject(RegistrationFragment.this).getString("user_login"),
                                                    Encryption.encryptString(getRegistrationObject(RegistrationFragment.this).getString("pswd")), getRegistrationObject(RegistrationFragment.this).has("timeout") ? getRegistrationObject(RegistrationFragment.this).getInt("timeout") : -1);
                                        } catch (JSONException e1) {
                                        }

                                        // populate server info
                                        JSONObject jsonEnvironmentObject = SessionUtils.registerGetEnvironment(getApplicationState(RegistrationFragment.this), getRegistrationObject(RegistrationFragment.this).getString("user_login"), getRegistrationObject(RegistrationFragment.this).getString("pswd"),
                                                PrefsUtils.getServer(getApplicationState(RegistrationFragment.this)));
                                        // A null environment reply or a non-200 status leaves the
                                        // environment as it was, and the flow still goes on to the
                                        // member list.
                                        if (jsonEnvironmentObject != null) {
                                            try {
                                                if (jsonEnvironmentObject.getString("status").equals("200")) {
                                                    // parse in the environment information
                                                    Parser.parseEnvironment(jsonEnvironmentObject.getJSONObject("environment"), getApplicationState(RegistrationFragment.this));
                                                    getApplicationState(RegistrationFragment.this).resetUK();
                                                }

                                            } catch (JSONException e) {

                                            }
                                        }

                                        JSONObject userListResponse = null;
                                        // get the user list
                                        Group group = getApplicationState(RegistrationFragment.this).db.getGroup(groupId);

                                        // When both token_reauth and sso_redirect are non-empty,
                                        // the token settings are stored and the members are
                                        // fetched with tokens. Otherwise they are fetched with the
                                        // group's stored username and its decrypted password.
                                        if (getRegistrationObject(RegistrationFragment.this).has("token_reauth") && !getRegistrationObject(RegistrationFragment.this).getString("token_reauth").equals("") && getRegistrationObject(RegistrationFragment.this).has("sso_redirect") && !getRegistrationObject(RegistrationFragment.this).getString("sso_redirect").equals("")) {
                                            if (getRegistrationObject(RegistrationFragment.this).has("password_type")) {
                                                PrefsUtils.setPasswordType(getRegistrationObject(RegistrationFragment.this).getString("password_type"), getApplicationState(RegistrationFragment.this));
                                            }
                                            if (getRegistrationObject(RegistrationFragment.this).has("token_reauth")) {
                                                PrefsUtils.setTokenReauth(getRegistrationObject(RegistrationFragment.this).getString("token_reauth"), getApplicationState(RegistrationFragment.this));
                                            }
                                            if (getRegistrationObject(RegistrationFragment.this).has("sso_redirect")) {
                                                getApplicationState(RegistrationFragment.this).db.setEncryptedCustomerPreference(PrefsUtils.getCustId(getApplicationState(RegistrationFragment.this)), "cust_pref_sso_url", getRegistrationObject(RegistrationFragment.this).getString("sso_redirect"),
                                                        getApplicationState(RegistrationFragment.this));
                                            }

                                            userListResponse = StartActivity.getGroupMembersWithTokens(group, getApplicationState(RegistrationFragment.this));
                                            getApplicationState(RegistrationFragment.this).db.setCustomerPreference(PrefsUtils.getCustId(getApplicationState(RegistrationFragment.this)), "cust_pref_use_tokens", true);
                                        } else {
                                            userListResponse = StartActivity.getGroupMembers(getApplicationState(RegistrationFragment.this), group.getUsername(), Encryption.decryptString(group.getPassword()));
                                        }

                                        // A parsed member list moves on to the user list. A null
                                        // list resets the screen with the cannot-convert message
                                        // and re-enables the activate button.
                                        if (userListResponse != null) {
                                            Parser.parseUserList(userListResponse, getApplicationState(RegistrationFragment.this));
                                            // jump us to user list
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    getProgressBar(RegistrationFragment.this).setProgress(5);
                                                    getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registration_successful"));
                                                }
                                            });
                                            ((StartActivity) getActivity()).continueToUserList();
                                        } else {
                                            // alert user of error
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    getProgressBar(RegistrationFragment.this).setProgress(0);
                                                    getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("cannot_convert_server_response_to_json"));
                                                    resetRegAnimation(RegistrationFragment.this);
                                                    getRegisterButton(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("activate"));
                                                    getRegisterButton(RegistrationFragment.this).setEnabled(true);
                                                }
                                            });
                                        }
                                    } else {
                                        // Plain registration, with no password flag and no group.
                                        startRegistrationPhase2(RegistrationFragment.this, getRegistrationObject(RegistrationFragment.this));
                                    }
                                }
                            } else {
                                startRegistrationOverFailed();
                            }
                        } catch (JSONException e) {
                            // A JSONException anywhere in the branch choice, such as one from a
                            // non-integer multiuser_group_id, is logged here.
                            Logger.log(LOG_TAG, e);
                        }

                    } else {
                        // The wrong-code path resets the screen and also clears
                        // registerButtonClicked on the activity.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                getProgressBar(RegistrationFragment.this).setProgress(0);
                                getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registration_code_wrong_message"));
                                getRegisterButton(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("activate"));
                                getRegisterButton(RegistrationFragment.this).setEnabled(true);
                                resetRegAnimation(RegistrationFragment.this);
                                ((StartActivity) getActivity()).registerButtonClicked = false;
                            }
                        });
                    }
                }
            });
            t.start();
        } catch (Exception e) {
        }
    }

    /**
     * Method that adds strings to the views and fills out information depending on user language.
     */
    private void i18n() {

        // Binds the view fields and applies the current phrases. onResume and onLanguageUpdate
        // both call it, so the fields are rebound after the view is recreated. A failure at any
        // step, for example when there is no view yet, silently skips the rest.
        try {
            getActivity().setTitle(rec.phrases.getPhrase("register"));

            progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
            txt = (TextView) getView().findViewById(R.id.progress_detail);
            text = ((TextView) getView().findViewById(R.id.text));
            editText = (EditText) getView().findViewById(R.id.activation_code);
            registerBtn = ((Button) getView().findViewById(R.id.register));
            scanQRbtn = ((Button) getView().findViewById(R.id.scanQRbtn));
            progressBar.setMax(5);
            progressBar.setProgress(0);
            editText.setHint(rec.phrases.getPhrase("registration_code"));
            // Only an empty field receives savedRegcode, so text the user has already typed
            // survives a resume or a language change.
            if (editText.getText().length() == 0) {
                editText.setText(savedRegcode);
            }
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the IME send action registers. Returning false leaves the event to the
                    // default handling as well.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // do the register command
                        triggerRegister(RegistrationFragment.this);
                    }
                    return false;
                }
            });

            text.setText(rec.phrases.getPhrase("registration_code_label"));
            registerBtn.setText(rec.phrases.getPhrase("register"));
            registerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // doRegister casts the activity to StartActivity, so clicks are ignored under
                    // any other host.
                    if (getActivity() instanceof StartActivity) {
                        triggerRegister(RegistrationFragment.this);
                    }
                }
            });
            // The scan button is shown unless the SessionUtils device check returns true, and the
            // click handler repeats that check.
            if (!SessionUtils.isKindleFire()) {
                scanQRbtn.setVisibility(View.VISIBLE);
            }
            scanQRbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!SessionUtils.isKindleFire()) {
                        // The scan is started from the active activity, so its result reaches that
                        // activity. The requestCode stored in the arguments lets onResume replay
                        // that result into onActivityResult.
                        IntentIntegrator zxing = new IntentIntegrator(getApplicationState(RegistrationFragment.this).getActiveActivity());
                        zxing.initiateScan();
                        getArguments().putInt("requestCode", 49374);
                    }

                }
            });
            ((TextView) getActivity().findViewById(R.id.version_number)).setText(String.format(rec.phrases.getPhrase("app_version"), InfoUtils.getVersionNumber(rec)));
        } catch (Exception e) {
        }
    }

    /**
     * Method that loads a sso url in a web viewer
     * 
     * @param url
     */
    private void loadSSOUrl(String url) {
        ((StartActivity) getActivity()).CANCEL_LOGIN = false;
        // AuthWebView receives the URL together with ssoType 1 and is started with request code 1,
        // which onActivityResult treats as this web view's result. CANCEL_LOGIN is cleared first,
        // so an earlier cancel does not fail this attempt.
        Intent i = new Intent(rec.getActiveActivity(), AuthWebView.class);
        i.putExtra("com.garsavo.opmw.openid.url", url);
        i.putExtra("ssoType", 1);
        startActivityForResult(i, 1);
        // A 0,0 transition opens the web view without an animation.
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Method that starts sequence of SSO registration.
     *
     * @param fragment registration fragment
     * @param url full url to start the process.
     */
    public static void startSsoUrl(RegistrationFragment fragment, String url) {
        fragment.loadSSOUrl(url);
    }

    @Override
    public void onValidationUpdate(int validationCode, String updateMessage) {
        // Validation updates are ignored until rec is set, and errors from the handler are
        // swallowed.
        if (rec == null) {
            return;
        }
        try {
            ValidationUtils.processActivityValidationRequest(getActivity(), validationCode, updateMessage, rec);
        } catch (Exception e) {

        }
    }

    /**
     * Method that displays the password problem dialog.
     */
    private void showProblemDialog() {
        // Builds a generic message dialog with the password_needs_number text. Its listener does
        // nothing, so no action follows a button press.
        Bundle b = new Bundle();
        {
            b.putString("title", rec.phrases.getPhrase("password_problem"));
            b.putString("message", rec.phrases.getPhrase("password_needs_number"));
            b.putString("ok", rec.phrases.getPhrase("ok"));
        }
        CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, b);
        dialog.subscribeToDialogEvents(new DialogEventListener() {

            @Override
            public void onButtonClicked(int buttonClicked, Bundle state) {
            }

        });

        dialog.show(getFragmentManager(), "dialog28");
    }

    /**
     * Method that calls private method showProblemDialog.
     * @param fragment Current registration fragment
     */
    public static void showPasswordProblem(RegistrationFragment fragment) {
        fragment.showProblemDialog();
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // onCreateView runs earlier in the lifecycle and may already have set rec, so the null
            // check keeps the first assignment.
            if (rec == null) {
                rec = (ApplicationState) getActivity().getApplication();
                rec.setActiveFragment(this);
            }

            // A code from the saved state goes into savedRegcode, and i18n later puts it into the
            // empty field.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("regcode")) {
                    savedRegcode = savedInstanceState.getString("regcode");
                }
            }

            // A non-empty registercode extra starts registration automatically. The extra is
            // emptied at once so a recreated fragment reading the same intent does not register
            // again. triggerRegister is posted 1000 ms later on a Handler, which gives onResume's
            // i18n time to bind the field and fill it from savedRegcode before doRegister reads
            // it.
            if (getActivity().getIntent().hasExtra("com.garsavo.opmw.registercode") && !getActivity().getIntent().getStringExtra("com.garsavo.opmw.registercode").equals("")) {
                savedRegcode = getActivity().getIntent().getStringExtra("com.garsavo.opmw.registercode");
                getActivity().getIntent().putExtra("com.garsavo.opmw.registercode", "");
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            triggerRegister(RegistrationFragment.this);
                        } catch (Exception e) {
                        }
                    }
                }, 1000);
            }
            // Declares an options menu, although onOptionsItemSelected consumes no item.
            setHasOptionsMenu(true);
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null for other request codes, so SSO results skip this
        // block. A scan without contents, such as a cancelled scan, is ignored as well.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                try {

                    editText = (EditText) getView().findViewById(R.id.activation_code);
                    // A fixed URI prefix is stripped, so a scanned link and a bare code both leave
                    // only the code in the field before doRegister runs.
                    editText.setText(scanResult.getContents().replace("cellcast://register/", ""));
                    doRegister();
                } catch (Exception e) {

                }
            }
        }
        // the SSO web view returned without a result
        try {
            // For request code 1 the SSO attempt fails when CANCEL_LOGIN is set, the result is not
            // RESULT_OK, or no data with a url extra came back. In that case the failure dialog
            // shows and the screen resets.
            if (requestCode == 1 && (((StartActivity) getActivity()).CANCEL_LOGIN || (resultCode != Activity.RESULT_OK || data == null || data.hasExtra("url") == false))) {
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        ((StartActivity) getActivity()).showSSOFailedDialog();

                        getProgressBar(RegistrationFragment.this).setProgress(0);
                        getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("activation_failed_bad_code_or_password"));
                        getRegisterButton(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("activate"));
                        getRegisterButton(RegistrationFragment.this).setEnabled(true);
                        startRegistrationOverFailed();
                    }
                });
            } else if (requestCode == 1) {
                // LoginScreen verifies the returned nonce URL and completes the sign-in.
                startActivity(new Intent(getActivity(), LoginScreen.class).putExtras(data));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Method that creates the view of the fragment.
     *
     * @param inflater inflater instance
     * @param container
     * @param savedInstanceState
     *
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // new ContextThemeWrapper to create context with API in an extra custom theme
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.StyledIndicators);
        // Inflating through the wrapper's inflater applies the StyledIndicators style to this
        // layout only and leaves the activity theme unchanged.
        LayoutInflater localInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = localInflater.inflate(R.layout.activation_dialog, container, false);

        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }

        // The detector has to exist before the touch listener below fires, because the listener
        // reads it through getGestureDetector.
        gestureDetector = new GestureDetector(getActivity(), new DoubleTapGestureDetector());

        View activationCode = rootView.findViewById(R.id.activation_code);
        activationCode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // When the detector returns true, as on a handled double tap, the touch is
                // consumed. Otherwise the EditText handles it as usual.
                return getGestureDetector(RegistrationFragment.this).onTouchEvent(event);
            }
        });

        return rootView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garsavo.opmw.connection.ApplicationEventListener#onLanguageUpdate ()
     */
    @Override
    public void onLanguageUpdate() {
        try {
            // Reapplies the phrases when the language changes.
            i18n();
        } catch (Exception e) {

        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Returns false for every item, so menu selections are left to the activity.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Unlike the other lazy fills, this one does not call setActiveFragment.
            if (rec == null) {
                rec = (ApplicationState) getActivity().getApplication();
            }

            if (isVisible()) {
                // Replays a pending result into onActivityResult, using the result code and intent
                // that the activity exposes through ResultsInterface. The stored code is then set
                // to 0 and the activity's result code cleared, so a later resume does not replay
                // it. The key stays, so later resumes replay code 0, but parseActivityResult
                // returns null for 0 and 0 is not the SSO code 1, so nothing happens.
                if (getArguments() != null && getArguments().containsKey("requestCode")) {
                    int requestCode = getArguments().getInt("requestCode");

                    onActivityResult(requestCode, ((ResultsInterface) getActivity()).getResultCode(), ((ResultsInterface) getActivity()).getResultIntent());

                    // to make sure that onResume() doesn't reuse the values
                    getArguments().putInt("requestCode", 0);
                    ((ResultsInterface) getActivity()).setResultCode(0);
                }
            }

            // The getregcode view is hidden on every resume, before the phrases are applied.
            getView().findViewById(R.id.getregcode).setVisibility(View.GONE);

            i18n();
        } catch (Exception e) {
        }
    }

    /**
     * Method that displays the registration password prompt.
     */
    public void showDialogForRegistrationPassword() {

        try {
            Bundle b = new Bundle();
            {
                // The password prompt uses the SESSION_PIN dialog with user switching disallowed.
                b.putString("dialog_title", rec.phrases.getPhrase("registration_password_title"));
                b.putString("dialog_message", rec.phrases.getPhrase("registration_password_required"));
                b.putString("dialog_hint", rec.phrases.getPhrase("password_current"));
                b.putString("dialog_ok", rec.phrases.getPhrase("general_ok"));
                b.putString("dialog_cancel", rec.phrases.getPhrase("general_cancel"));
                b.putBoolean("disallowSwitchingUsers", true);
            }

            CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.SESSION_PIN, b);
            dialog.subscribeToDialogEvents(new DialogEventListener() {
                @Override
                public void onButtonClicked(int buttonClicked, Bundle bundle) {
                    int which = buttonClicked;
                    // Button 0 is OK, and every other value is handled as cancel, which clears the
                    // username, password and server and resets the screen.
                    switch (which) {
                    // Ok
                        case 0: {
                            // An OK bundle without a password key is ignored.
                            if (!bundle.containsKey("password")) {
                                return;
                            }
                            String password = bundle.getString("password");
                            setUserEnteredPassword(RegistrationFragment.this, password);
                            // Phase 2 runs on a new thread because it makes network calls. It
                            // reads the password just stored in USER_ENTERED_PASSWORD and the
                            // registrationObject kept from doRegister.
                            Thread t = (new Thread(new Runnable() {
                                public void run() {
                                    startRegistrationPhase2(RegistrationFragment.this, getRegistrationObject(RegistrationFragment.this));
                                }
                            }));
                            t.start();
                            break;

                        }

                        // Cancel
                        default: {
                            // clear user name, password and server
                            PrefsUtils.setUsername(rec, "");
                            PrefsUtils.setPassword(rec, "");
                            PrefsUtils.setServer(rec, "");
                            RegistrationFragment.this.startRegistrationOverFailed();

                            break;
                        }
                    }
                }
            });

            dialog.show(getFragmentManager(), "dialog13");
        } catch (Exception e) {
        }

    }

    /**
     * Method that displays change password prompt.
     * 
     * @param args
     * @param fa
     */
    public void showDialogPasswordChangePrompt(Bundle args, FragmentActivity fa) {
        // A null args gets a fresh Bundle so the phrase keys can be added to it.
        if (args == null) {
            args = new Bundle();
        }

        try {
            {
                args.putString("dialog_title", rec.phrases.getPhrase("registration_new_password"));
                args.putString("dialog_message", rec.phrases.getPhrase("registration_new_password_description"));
                args.putString("dialog_ok", rec.phrases.getPhrase("general_ok"));
                args.putString("dialog_cancel", rec.phrases.getPhrase("general_cancel"));
                args.putString("dialog_hint2", rec.phrases.getPhrase("password_new"));
                args.putString("dialog_hint3", rec.phrases.getPhrase("password_reenter_new"));
            }

            CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_REGISTRATION_PASSWORD_CHANGE_PROMPT, args);
            dialog.subscribeToDialogEvents(new DialogEventListener() {
                @Override
                public void onButtonClicked(int buttonClicked, Bundle b) {
                    // Button 0 is OK. Any other button clears the stored username, password and
                    // server, resets the screen, and removes the prompt found by its dialog46 tag.
                    switch (buttonClicked) {

                        // Ok
                        case 0: {
                            final Bundle finalB = b;

                            (new AsyncTask<Void, Void, Void>() {

                                @Override
                                public Void doInBackground(Void... params) {
                                    // The check runs in AsyncTask.doInBackground because
                                    // activationCheckPassword may call the change-password
                                    // service. On true, the prompt tagged dialog46, the tag it is
                                    // shown with below, is removed. On false, the password problem
                                    // dialog is shown and the prompt is not removed here.
                                    if (checkActivationPassword(RegistrationFragment.this, finalB.getString("password"), progressBar, txt, registerBtn)) {
                                        // done parsing. On success, jump us to user list
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                getProgressBar(RegistrationFragment.this).setProgress(5);
                                                getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registeration_successful"));
                                            }
                                        });

                                        // Removing dialog
                                        Fragment dialog = getFragmentManager().findFragmentByTag("dialog46");
                                        if (dialog != null) {
                                            getFragmentManager().beginTransaction().remove(dialog).commit();
                                        }
                                    } else {
                                        showPasswordProblem(RegistrationFragment.this);
                                    }
                                    return null;
                                }
                            }).execute();
                            break;
                        }

                        // Cancel
                        default: {
                            // clear user name, password and server
                            PrefsUtils.setUsername(rec, "");
                            PrefsUtils.setPassword(rec, "");
                            PrefsUtils.setServer(rec, "");
                            RegistrationFragment.this.startRegistrationOverFailed();
                            Fragment dialog = getFragmentManager().findFragmentByTag("dialog46");
                            if (dialog != null) {
                                getFragmentManager().beginTransaction().remove(dialog).commit();
                            }
                            break;
                        }
                    }
                }
            });

            dialog.show(fa.getSupportFragmentManager(), "dialog46");
        } catch (Exception e) {

        }
    }

    /**
     * Looks up a registration code at the registration server.
     * 
     * @param arg URL-encoded registration code
     * @param account account part of the registration host, or empty for the default host
     * @param app application state
     * @return the server's response, a status 401 object on connection errors, or null
     */
    public static JSONObject register(String arg, String account, ApplicationState app) {
        String regHandlerUrl;

        final String TAG = "RegistrationFragment";
        // A non-empty account puts the URL-encoded account name in front of the registration host
        // in place of the default register host. For example, account a b is encoded as a%20b. The
        // encoded code is appended after removeProtocol as the final path part.
        if (!account.equals("")) {
            regHandlerUrl = Converter.INSTANCE.removeProtocol(Uri.encode(account) + ".regservice.example/opregister/rst/getreginfo/") + "/" + arg;
        } else {
            regHandlerUrl = Converter.INSTANCE.removeProtocol("register.regservice.example/opregister/rst/getreginfo/") + "/" + arg;
        }
        Logger.log(TAG, "register(" + arg + ", " + account + ") called: registering user/group with server... " + regHandlerUrl);

        JSONObject jsonRegistrationObject = null;

        int responseCode;
        try {
            ValueHolder<Integer> code = new ValueHolder<Integer>(200);
            // Blocking download. The holder starts at 200 and receives either the HTTP status or
            // an ErrorCode value.
            String result = app.connector.downloadString(regHandlerUrl, code, 0, true);
            responseCode = code.getValue();

            // On HTTP 200 the body is parsed and returned whatever its status field says, and only
            // the log line differs. A body that is not JSON throws JSONException, which is logged,
            // and null is returned.
            if (responseCode == 200) {
                jsonRegistrationObject = new JSONObject(result);
                if (jsonRegistrationObject.has("status") && jsonRegistrationObject.getString("status").equals("200")) {
                    Logger.log(TAG, "Registration success!");
                } else {
                    if (jsonRegistrationObject.has("status")) {
                        Logger.log(TAG, "Registration failure code: " + jsonRegistrationObject.getString("status"));
                    } else {
                        Logger.log(TAG, "Registration hard failure!");
                    }
                }
            }

            else {
                // Every non-200 code returns a synthetic object with status 401, so callers treat
                // connection problems as a failed registration. All codes except no-internet also
                // show a toast.
                if (responseCode == ErrorCode.CONNECTION_GENERAL_NO_INTERNET) {
                    jsonRegistrationObject = new JSONObject().put("status", 401);
                } else if (responseCode == ErrorCode.CONNECTION_GENERAL_SSL_FAILED) {
                    Messenger.displayToast("connection_ssl_failed", responseCode, app);
                    jsonRegistrationObject = new JSONObject().put("status", 401);
                } else if (responseCode == ErrorCode.CONNECTION_GENERAL_CONNECTION_TIMEOUT) {
                    Messenger.displayToast("connection_timeout", responseCode, app);
                    jsonRegistrationObject = new JSONObject().put("status", 401);
                } else {
                    Messenger.displayToast("connection_failed", responseCode, app);
                    jsonRegistrationObject = new JSONObject().put("status", 401);
                }
            }
        } catch (JSONException e) {
            Logger.log(LOG_TAG, e);
        } catch (Exception e2) {
            Logger.log(LOG_TAG, e2);
        }
        return jsonRegistrationObject;
    }

    /**
     * we only did initial registration to obtain a username and password. We need to validate against the server now, and download environment information, etc.
     * 
     * @param arg0 response of the registration server
     */
    private void registrationPhase2(JSONObject arg0) {
        ((StartActivity) getActivity()).CANCEL_LOGIN = false;

        // Reset on each pass, so a flag from an earlier attempt does not force a password change.
        userMustChangePasswordAfterActivation = false;

        // The typed password, which is empty unless the registration password dialog supplied one.
        String password = USER_ENTERED_PASSWORD;
        JSONObject registrationObject = arg0;
        // A password key in the reply means the code must be confirmed together with a password.
        // registerWithPassword is sent the trimmed field text and the password, and its reply
        // replaces the lookup reply for the rest of this method.
        if (registrationObject.has("password")) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getProgressBar(RegistrationFragment.this).setProgress(2);
                    getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registration_content_server"));
                }
            });

            // validates the registration code together with the password at the server
            String code = editText.getText().toString().trim();
            registrationObject = ((StartActivity) getActivity()).registerWithPassword(code, password, rec);
            if (registrationObject == null) {
                startRegistrationOverFailed();
                return;
            }
        }

        try {
            {
                // get validation stuff
                StartActivity activity2 = (StartActivity) getActivity();
                {
                    {
                        int wrongAttempts = 0;
                        String vmsg = registrationObject.has("vmsg") ? registrationObject.getString("vmsg") : "";
                        // pswd_length is the minimum length. A pswd_type of strong or complex sets
                        // one of the two flags and any other type sets neither, so strong gives
                        // strong=true and complex=false. A missing pswd_length or pswd_type throws
                        // a JSONException, which is logged, and StartActivity.validation keeps its
                        // earlier value.
                        int minimumPasswordLength = registrationObject.getInt("pswd_length");
                        boolean strong = registrationObject.getString("pswd_type").equals("strong");
                        boolean complex = registrationObject.getString("pswd_type").equals("complex");

                        // The new rules replace StartActivity.validation, which
                        // activationCheckPassword later checks a changed password against.
                        StartActivity.validation = new Validation(200, wrongAttempts, vmsg, minimumPasswordLength, strong, complex, PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getServer(rec), "");
                    }
                }

            }

            // A typed password that breaks the new rules forces a change after activation. An
            // empty one is not checked here.
            if (!password.equals("")) {
                StartActivity activity2 = (StartActivity) getActivity();
                if (!ValidationUtils.doesPasswordConform(StartActivity.validation, password, rec)) {
                    userMustChangePasswordAfterActivation = true;
                }
            }
        } catch (JSONException e) {
            Logger.log(LOG_TAG, e);
        }

        try {
            // Success needs status 200 and no password key, so a reply that still asks for a
            // password counts as failed. A failed reply that has a status goes to
            // startRegistrationOverFailed, and one with no status shows the timeout message.
            if (!(registrationObject.has("status") && registrationObject.getString("status").equals("200") && !registrationObject.has("password"))) {
                if (registrationObject.has("status")) {
                    // registration has failed
                    startRegistrationOverFailed();
                } else {
                    // exchange issue
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            getProgressBar(RegistrationFragment.this).setProgress(0);
                            getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registration_timeout"));
                            resetRegAnimation(RegistrationFragment.this);
                            getRegisterButton(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("activate"));
                            getRegisterButton(RegistrationFragment.this).setEnabled(true);
                        }
                    });
                }
                return;

            } else {

                // user_login, remember-me and gateway_url are stored before the password is
                // decided, so they are in place for the dialog path and for the environment
                // download.
                PrefsUtils.setUsername(rec, registrationObject.getString("user_login"));
                // set the remember my device
                PrefsUtils.setRememberMeStatus(rec, true);

                PrefsUtils.setServer(rec, registrationObject.getString("gateway_url"));

                // A non-empty server pswd wins over anything typed and is copied into
                // USER_ENTERED_PASSWORD. Without it the typed password is stored, and with neither
                // the dialog asks and this pass ends.
                if (registrationObject.has("pswd") && !registrationObject.getString("pswd").equals("")) {
                    PrefsUtils.setPassword(rec, registrationObject.getString("pswd"));
                    password = registrationObject.getString("pswd");
                    USER_ENTERED_PASSWORD = password;
                } else {
                    // server did not send a password, use the one the user typed in
                    if (!USER_ENTERED_PASSWORD.equals("")) {
                        PrefsUtils.setPassword(rec, password);
                    } else {
                        final Bundle bundle = new Bundle();
                        {
                            bundle.putString("pswd_phrase", registrationObject.getString("pswd_phrase"));
                        }

                        // ask the user for the password
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                showDialogForRegistrationPassword();

                            }
                        });

                        // The dialog's OK starts phase 2 again on a new thread with the stored
                        // registrationObject.
                        return;
                    }
                }
                // A server password equal to the registration code must be changed. In that case
                // credentials are saved only after activationCheckPassword succeeds with the new
                // password; the server's database is opened here for the environment below.
                if (registrationObject.has("pswd") && registrationObject.getString("pswd").equals(regCode)) {
                    // For example, code AB12 with server pswd AB12 sets the flag, while pswd XY99
                    // takes the else branch.
                    userMustChangePasswordAfterActivation = true;
                    rec.switchApplicationContext(PrefsUtils.getServer(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec));
                } else {
                    // save the server URL, user name, password and such
                    int grp_id = 0;
                    // This early save uses group id 0 and customer id 1. The later save before
                    // validateAgainstGateway uses the stored ids.
                    int cust_id = 1;

                    StartActivity activity2 = (StartActivity) getActivity();
                    StartActivity.saveCredentials(grp_id, cust_id, PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec), PrefsUtils.getRememberMeStatus(rec), rec);

                    // pswd_allow_change is read with getBoolean. If it is missing, the
                    // JSONException skips the user save and the flow goes on to the environment
                    // download.
                    rec.db.setCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_change_password", registrationObject.getBoolean("pswd_allow_change"));

                    rec.db.saveUser(PrefsUtils.getUserId(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec), "", "", null, "", PrefsUtils.getPassword(rec), null,
                            null, 0, 0, 0);
                }
            }

        } catch (JSONException e1) {
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Stage 3 is the environment download with the stored username, password and
                // server.
                getProgressBar(RegistrationFragment.this).setProgress(3);
                getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registration_content_server"));
            }
        });

        try {
            {
                JSONObject jsonEnvironmentObject = SessionUtils.registerGetEnvironment(rec, PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec));
                // A null reply or a status other than 200 ends the attempt. On 200 the environment
                // is parsed and resetUK is called.
                if (jsonEnvironmentObject != null) {
                    if (jsonEnvironmentObject.getString("status").equals("200")) {
                        // parse in the environment information
                        Parser.parseEnvironment(jsonEnvironmentObject.getJSONObject("environment"), rec);
                        rec.resetUK();

                    } else {
                        startRegistrationOverFailed();
                        return;

                    }

                } else {
                    startRegistrationOverFailed();
                    return;
                }
            }

            {
                // A selfRegister(false) result of -1 or 404 ends the attempt, and any other value
                // continues.
                int response = ((StartActivity) getActivity()).selfRegister(false);
                if (response == -1 || response == 404) {
                    startRegistrationOverFailed();
                    return;
                }
            }

            // force the password change if the user must change the password
            if (userMustChangePasswordAfterActivation) {
                // With a forced change, saving the credentials and logging in are left to
                // activationCheckPassword after the user enters a new password in the prompt.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showDialogPasswordChangePrompt(null, getActivity());
                    }
                });
            } else {

                // Normal path: apply the registration language, save the credentials with the
                // stored ids, write the user row, show stage 5, and log in through the gateway
                // from this background thread.
                Updater.updatePreferredLanguage(PrefsUtils.getRegistrationLanguageCode(rec), rec);
                StartActivity.saveCredentials(PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getServer(rec),
                        PrefsUtils.getRememberMeStatus(rec), rec);
                rec.db.saveUser(PrefsUtils.getUserId(rec), PrefsUtils.getUserId(rec), PrefsUtils.getCustId(rec), PrefsUtils.getUsername(rec), "", "", null, "", PrefsUtils.getPassword(rec), null,
                        null, 0, 0, 0);
                // Skips the progress update when the fragment is no longer attached.
                if(getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                getProgressBar(RegistrationFragment.this).setProgress(5);
                                getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registration_successful"));
                            } catch (Exception e) {

                            }

                        }
                    });
                }


                StartActivity activity3 = (StartActivity) getActivity();
                activity3.validateAgainstGateway(PrefsUtils.getUsername(rec), PrefsUtils.getPassword(rec), PrefsUtils.getRememberMeStatus(rec), PrefsUtils.getServer(rec), false, false);
            }

        } catch (JSONException e1) {
        }
    }

    /**
     * Method that starts next phase of registration
     *
     * @param fragment
     * @param server server response.
     */
    public static void startRegistrationPhase2(RegistrationFragment fragment, JSONObject server) {
        // Static entry point used by doRegister's thread and by the registration password dialog.
        fragment.registrationPhase2(server);
    }

    /**
     * Method that performs when registration fails.
     *
     */
    public void startRegistrationOverFailed() {
        try {
            // The reset is posted to the UI thread, so any thread may call this method, and the
            // button label returns to register.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getProgressBar(RegistrationFragment.this).setProgress(0);
                    getProgressDetail(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("registration_failed"));
                    resetRegAnimation(RegistrationFragment.this);
                    getRegisterButton(RegistrationFragment.this).setText(getApplicationState(RegistrationFragment.this).phrases.getPhrase("register"));
                    getRegisterButton(RegistrationFragment.this).setEnabled(true);
                }
            });
        } catch (final Exception e) {

        }
        // make sure that we reenter the registration code
        USER_ENTERED_PASSWORD = "";
    }

    public static void checkPasswordChangeRequired(RegistrationFragment fragment) {
        boolean userMustChangePasswordAfterActivation = fragment.userMustChangePasswordAfterActivation;
    }

    /**
     * Method that starts registration process.
     *
     * @param fragment
     */
    public static void triggerRegister(RegistrationFragment fragment) {
        // Shared entry point for the button click, the IME send action and the delayed intent
        // trigger. Call it on the UI thread, because doRegister changes the button before it
        // starts its worker thread.
        fragment.doRegister();
    }
}
