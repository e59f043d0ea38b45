/*
 * Checks sign-in from the login screen, opened as from settings, first online and then offline.
 * Each test first registers and reaches home through TestSupport and clears the record of started
 * activities. It then fills in user, password and server and clicks login. Success is read as a
 * home activity (FullScreenFragmentActivity or FragmentLayout) being started; failure is read as
 * the login_error toast with nothing started within a short wait. tearDown turns airplane mode off
 * before reset so the offline test does not carry into the next one.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in with user name and password on the login screen, and offline against the local user. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.airplaneMode(false);
        TestSupport.reset();
    }

    /** The login screen as the home menu's "settings" item opens it, with the user's name, password and server typed in. */
    private LoginScreen openLogin(String user, String password) {
        // The boolean extra marks the entry from the home menu's settings item.
        Intent i = new Intent(app(), LoginScreen.class).putExtra("com.garsavo.opmw.settings", true);
        // setup takes the activity to resumed, so its views exist before the fields are filled.
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, i).setup().get();
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_server)).setText("gateway.example");
        return login;
    }

    @Test
    public void loginWithPasswordReachesHome() {
        assertNotNull(TestSupport.registerAndReachHome(TestSupport.CODE_ALICE));
        // Cleared so nextStarted sees only activities started by the login attempts below.
        TestSupport.started.clear();

        // a wrong password is refused and counted
        openLogin("alice", "not-her-password").findViewById(R.id.login_button).performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast(app().phrases.getPhrase("login_error")), 20000));
        // After the refusal toast, a short wait confirms that no home screen was started.
        assertNull(TestSupport.nextStarted(300, FullScreenFragmentActivity.class, FragmentLayout.class));

        // The right password still reaches home after the refused attempt.
        openLogin("alice", "alice123").findViewById(R.id.login_button).performClick();
        assertNotNull("no home; started: " + TestSupport.started,
                TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
    }

    /** Without a connection the registered user signs in against the device's own records: with the password typed. */
    @Test
    public void offlineLoginUsesLocalUser() {
        assertNotNull(TestSupport.registerAndReachHome(TestSupport.CODE_ALICE));
        TestSupport.started.clear();
        // With no connection, the login is checked against the locally stored user instead of the
        // server.
        TestSupport.airplaneMode(true);
        openLogin("alice", "not-her-password").findViewById(R.id.login_button).performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast(app().phrases.getPhrase("login_error")), 20000));
        // The wrong password is refused offline too, so the local check compares the password.
        assertNull(TestSupport.nextStarted(300, FullScreenFragmentActivity.class, FragmentLayout.class));
        openLogin("alice", "alice123").findViewById(R.id.login_button).performClick();
        assertNotNull("no home; started: " + TestSupport.started,
                TestSupport.nextStarted(30000, FullScreenFragmentActivity.class, FragmentLayout.class));
        // The offline_mode toast shows that the local path was taken.
        assertTrue(ShadowToast.showedToast(app().phrases.getPhrase("offline_mode")));
    }
}
