package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register a device with a registration code (also code + password), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** A registration link with a code for which the server sends the password: credentials, DB, home. */
    @Test
    public void registerWithCodeReachesHome() {
        assertNotNull("home never reached; started: " + TestSupport.started, TestSupport.registerAndReachHome(TestSupport.CODE_ALICE));
        ApplicationState rec = app();
        assertEquals(TestSupport.GATEWAY, PrefsUtils.getServer(rec));
        assertEquals("alice", PrefsUtils.getUsername(rec));
        assertEquals("alice123", PrefsUtils.getPassword(rec));
        assertTrue(DB.databaseExists(rec));
        assertNotNull(rec.db.getUserById(PrefsUtils.getUserId(rec)));
        // the environment was stored as customer preferences
        assertTrue(rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_self_register", false));
    }

    /** A code that needs a password asks for it; a wrong password fails, the right one registers. */
    @Test
    public void codeWithPassword() {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink(TestSupport.CODE_BOB_PASSWORD)).get();
        assertTrue("no password prompt", TestSupport.answerDialog("wrong-one"));
        assertNull(TestSupport.nextStarted(5000, FullScreenFragmentActivity.class, FragmentLayout.class));
        assertFalse(DB.databaseExists(app()));

        // the code stays in the field: the user tries again
        start.findViewById(com.garsavo.opmw.R.id.register).performClick();
        assertTrue("no password prompt", TestSupport.answerDialog("bob456"));
        assertNotNull("home never reached; started: " + TestSupport.started,
                TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
        assertEquals("bob", PrefsUtils.getUsername(app()));
        assertEquals("bob456", PrefsUtils.getPassword(app()));
    }

    /**
     * ivan's server password is his code (ACME9): he sets a new one at activation. Home then is his default UI
     * (shortcut 31, he has no alternates) in his own language from the gateway (French).
     */
    @Test
    public void newPasswordAtActivationThenOwnUiAndLanguage() {
        TestSupport.agreeEula();
        TestSupport.launch(TestSupport.registerLink("ACME9"));
        assertTrue("no new password prompt", TestSupport.answerDialog("ivan2468", "ivan2468"));
        assertNotNull("home never reached; started: " + TestSupport.started,
                TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
        ApplicationState rec = app();
        assertEquals("ivan2468", PrefsUtils.getPassword(rec));
        assertTrue("home shows " + rec.getPendingFragment(), rec.getPendingFragment() instanceof ShortcutFragment);
        assertEquals(31, rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1));
        assertTrue("phrase login = " + rec.phrases.getPhrase("login"),
                TestSupport.waitFor(() -> "Connexion".equals(rec.phrases.getPhrase("login")), 30000));
        assertEquals("fr", rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", ""));
    }

    /** A code of only "~" (an account marker with no code) is a wrong code: the message shows and the button works again. */
    @Test
    public void tildeOnlyCodeIsWrongCode() {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink("~")).get();
        TextView detail = start.findViewById(com.garsavo.opmw.R.id.progress_detail);
        assertTrue("no wrong-code message", TestSupport.waitFor(() ->
                app().phrases.getPhrase("registration_code_wrong_message").equals(detail.getText().toString()), 20000));
        assertTrue(start.findViewById(com.garsavo.opmw.R.id.register).isEnabled());
        assertEquals("", PrefsUtils.getServer(app()));
    }

    /** An unknown code leaves the device unregistered on the registration screen. */
    @Test
    public void unknownCodeFails() {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink("NOSUCH9")).get();
        TextView detail = start.findViewById(com.garsavo.opmw.R.id.progress_detail);
        assertTrue("no failure shown", TestSupport.waitFor(() ->
                app().phrases.getPhrase("registration_failed").equals(detail.getText().toString()), 20000));
        assertTrue(start.findViewById(com.garsavo.opmw.R.id.register).isEnabled());
        assertEquals("", PrefsUtils.getServer(app()));
        assertNull(TestSupport.nextStarted(500, FullScreenFragmentActivity.class, FragmentLayout.class, LoginScreen.class));
    }
}
