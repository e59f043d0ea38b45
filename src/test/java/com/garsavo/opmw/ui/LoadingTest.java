package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S11: the loading screen's first sync and its GDPR gate. (The sync-to-home path runs in every
 * registration test.) carol (code ACME3, no password sent) must affirm GDPR before home.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void gdprAffirmationHoldsHome() {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink(TestSupport.CODE_CAROL)).get();
        // the server sends no password: the user types it
        assertTrue("no password prompt", TestSupport.answerDialog("carol789"));
        assertTrue("no GDPR dialog; started: " + TestSupport.started, TestSupport.waitFor(() ->
                start.getSupportFragmentManager().findFragmentByTag("dialog50") instanceof GDPRAcceptanceCheckDialog, 60000));
        ApplicationState rec = app();
        // the first sync has run (user and environment stored), but home waits for the affirmation
        assertEquals("carol", PrefsUtils.getUsername(rec));
        assertEquals("On", rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_enabled", "Off"));
        assertNull(TestSupport.nextStarted(2000, FullScreenFragmentActivity.class, FragmentLayout.class));
    }
}
