/*
 * Robolectric tests of PIN and password flows. The PIN tests register hana with a token, log out
 * and restart, then drive PinFragment, found by the tag dialog39, by clicking buttons whose ids
 * are b followed by each digit. They check its subheader phrases, the failure counter and the
 * stored hash. The password tests sign in alice and open LoginScreen; changePassword fills the
 * dialog tagged dialog19 and waits for it to close or for a new toast. changePassword's test sets
 * alice123 back in a finally block, so the account keeps its original password even when an
 * assertion fails.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.ContentTestSupport;
import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.security.Hash;
import com.garsavo.opmw.util.PrefsUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The PIN of a token user whose customer prompts for one (registration code ACMEPIN, user hana):
 * set it, check it, forgot PIN. Change the password (user alice) from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPasswordTest {
    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** After a log-out the app asks for a new PIN, renews the token with it and goes home; the next start checks it. */
    @Test
    public void setAndCheckPin() throws Exception {
        TestSupport.setUp();
        // The returned token is kept to prove the PIN step later replaced it.
        String token = SsoTokenTest.registerWithToken("ACMEPIN", "hana", "hana1357");
        ApplicationState rec = app();
        TestSupport.openHome(SsoTokenTest.home);

        // The first restart after log-out asks to create a PIN; the same digits are typed twice,
        // once to create and once to confirm.
        PinFragment pin = pinPrompt(SsoTokenTest.logOutAndStart());
        assertEquals(rec.phrases.getPhrase("pin_create_title_subheader"), text(pin, R.id.pin_text));
        type(pin, "2468");
        assertEquals(rec.phrases.getPhrase("pin_confirm_title_subheader"), text(pin, R.id.pin_text));
        type(pin, "2468");
        openHome();
        // The stored password becomes Hash.getHash of the PIN, not the digits themselves.
        assertEquals(Hash.getHash("2468"), PrefsUtils.getPassword(rec));
        assertNotEquals("the token was not renewed", token, PrefsUtils.getToken(rec));

        pin = pinPrompt(SsoTokenTest.logOutAndStart());
        assertEquals(rec.phrases.getPhrase("pin_enter_title_subheader"), text(pin, R.id.pin_text));
        type(pin, "1111");
        // One wrong PIN counts as 1 of 5 failures and shows the incorrect-PIN toast.
        assertEquals("1/5", text(pin, R.id.failure_count));
        assertEquals("The PIN you entered is incorrect. Please try again.", ShadowToast.getTextOfLatestToast());
        type(pin, "2468");
        openHome();
    }

    /** "Forgot PIN" signs the user in again on the SSO page, then asks for a new PIN. */
    @Test
    public void forgotPin() throws Exception {
        TestSupport.setUp();
        SsoTokenTest.registerWithToken("ACMEPIN", "hana", "hana1357");
        TestSupport.openHome(SsoTokenTest.home);
        PinFragment pin = pinPrompt(SsoTokenTest.logOutAndStart());
        // A PIN is set first so the next restart shows the enter prompt, where forgot PIN is
        // clicked.
        type(pin, "2468");
        type(pin, "2468");
        openHome();

        pin = pinPrompt(SsoTokenTest.logOutAndStart());
        pin.getView().findViewById(R.id.forgot_pin).performClick();
        // Forgot PIN starts StartActivity again; the new instance is built from that intent and
        // signed in on the token page.
        Intent again = TestSupport.nextStarted(10000, StartActivity.class);
        assertNotNull(again);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, again).setup().get();
        SsoTokenTest.signInOnTokenPage(SsoTokenTest.tokenPage(start), "hana", "hana1357");
        pin = pinPrompt(start);
        // After signing in again the prompt is back to asking for a new PIN.
        assertEquals(app().phrases.getPhrase("pin_create_title_subheader"), text(pin, R.id.pin_text));
    }

    /** The login screen's "change password": the current password is checked, the server's rules apply. */
    @Test
    public void changePassword() throws Exception {
        ContentTestSupport.signIn("alice", "alice123");
        ApplicationState rec = app();
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class,
                new Intent(rec, LoginScreen.class).putExtra("com.garsavo.opmw.settings", true)).setup().get();
        try {
            login.findViewById(R.id.change_password).performClick();
            Dialog d = passwordDialog(login);
            // A wrong current password gives the password_invalid toast.
            changePassword(d, "not-hers", "alice2468");
            assertEquals(rec.phrases.getPhrase("password_invalid"), ShadowToast.getTextOfLatestToast());
            // Two characters fail the gateway's rules: the toast ends with the
            // password_change_failed phrase and the stored password stays alice123.
            changePassword(d, "alice123", "ab");
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith(rec.phrases.getPhrase("password_change_failed")));
            assertEquals("alice123", PrefsUtils.getPassword(rec));

            // OK hands the change to the gateway and returns: the dialog answers when the gateway has
            ((EditText) d.findViewById(R.id.password)).setText("alice123");
            ((EditText) d.findViewById(R.id.password2)).setText("alice2468");
            d.findViewById(R.id.ok).performClick();
            // Still showing right after OK means the click did not block on the gateway; the
            // answer then gets up to 20000 ms.
            assertTrue("OK waited for the gateway", d.isShowing());
            assertTrue(TestSupport.waitFor(() -> !d.isShowing(), 20000));
            assertEquals("alice2468", PrefsUtils.getPassword(rec));
            // the gateway takes the new password
            JSONObject state = ContentTestSupport.get(Request.getUserStateURL(rec));
            // The whole state JSON is the failure message, so a non-200 answer is shown in full.
            assertEquals(state.toString(), 200, state.getInt("status"));
        } finally {
            // Runs even when an assertion above fails: if the password changed, it is set back
            // through the same dialog, using the stored password as the current one.
            if (!"alice123".equals(PrefsUtils.getPassword(rec))) {
                login.findViewById(R.id.change_password).performClick();
                changePassword(passwordDialog(login), PrefsUtils.getPassword(rec), "alice123");
            }
        }
        assertEquals("alice123", PrefsUtils.getPassword(rec));
    }

    /** The gateway asks the user for a new password (code 7, no message): the login screen asks for one. */
    @Test
    public void newPasswordIsAskedFor() {
        ContentTestSupport.signIn("alice", "alice123");
        ApplicationState rec = app();
        Robolectric.buildActivity(LoginScreen.class, new Intent(rec, LoginScreen.class)
                .putExtra("com.garsavo.opmw.vcode7", true).putExtra("com.garsavo.opmw.vmsg", "")).setup();
        String asked = rec.phrases.getPhrase("registration_new_password_description");
        // Waits up to 10000 ms for a showing dialog whose text view holds the new-password phrase;
        // instanceof is false for a missing view, so no null check is needed.
        assertTrue("no new-password prompt", TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.text) instanceof TextView
                    && asked.equals(((TextView) d.findViewById(R.id.text)).getText().toString());
        }, 10000));
    }

    /**
     * Idles first so the dialog fragment tagged dialog19 is committed before the lookup; returns
     * its Dialog.
     */
    private static Dialog passwordDialog(LoginScreen login) {
        TestSupport.idle();
        return ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dialog19")).getDialog();
    }

    private static void changePassword(Dialog d, String current, String next) {
        ((EditText) d.findViewById(R.id.password)).setText(current);
        ((EditText) d.findViewById(R.id.password2)).setText(next);
        // The toast count before the click lets the wait tell a new toast from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        d.findViewById(R.id.ok).performClick();
        // the gateway's answer comes back on the UI thread
        TestSupport.waitFor(() -> !d.isShowing() || ShadowToast.shownToastCount() > toasts, 20000);
    }

    /** Opens the home screen the app started. */
    private static void openHome() {
        // Accepts either home activity within 60000 ms; the failure message lists every started
        // intent.
        Intent home = TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class);
        assertNotNull("home never reached; started: " + TestSupport.started, home);
        TestSupport.openHome(home);
    }

    private static PinFragment pinPrompt(StartActivity start) {
        // The prompt counts only once it is added and its view exists, within 30000 ms.
        assertTrue("no PIN prompt", TestSupport.waitFor(() -> {
            PinFragment p = (PinFragment) start.getSupportFragmentManager().findFragmentByTag("dialog39");
            return p != null && p.getView() != null && p.isAdded();
        }, 30000));
        return (PinFragment) start.getSupportFragmentManager().findFragmentByTag("dialog39");
    }

    private static void type(PinFragment pin, String digits) {
        // Each character picks the button whose id name is b plus that character, looked up in the
        // app's package; 2468 clicks b2, b4, b6 and b8.
        for (char c : digits.toCharArray()) {
            pin.getView().findViewById(pin.getResources().getIdentifier("b" + c, "id", app().getPackageName())).performClick();
        }
        // Idling after the last digit lets the fragment handle the entry before its text is read.
        TestSupport.idle();
    }

    private static String text(PinFragment pin, int id) {
        return ((TextView) pin.getView().findViewById(id)).getText().toString();
    }
}
