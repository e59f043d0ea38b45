/*
 * Robolectric tests of a registered user's settings on a phone: the user language from the
 * settings list, the registration language through the launcher, the home interface chosen through
 * a link, and auto sync, the about screen and the sync period. Each test first registers with
 * TestSupport.registerAndReachHome, then builds each screen from the intent the app actually
 * started, so extras set by the app reach it. openSettings reaches the preferences screen the way
 * the standard home menu does. frame returns the step StartActivity is currently showing.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** App language, UI choice, settings and sync period: alice (code ACME1) on a phone. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        // Airplane mode goes off before the reset, so a test that fails while offline does not
        // leave it on.
        TestSupport.airplaneMode(false);
        TestSupport.reset();
    }

    private static Fragment frame(FragmentActivity a) {
        // StartActivity swaps its steps in and out of this container, so this returns whichever
        // one is current.
        return a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) return i;
        }
        // Unlike SessionTest's row, a missing text gives -1 instead of failing here.
        return -1;
    }

    /** The settings screen as the classic home menu's "preferences" item opens it. */
    private static PreferenceFragmentCompat openSettings(Intent homeIntent) {
        FragmentActivity home = (FragmentActivity) TestSupport.openHome(homeIntent);
        TestSupport.idle();
        // Switches to the standard interface first; its options menu carries the preferences item
        // clicked next.
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/showstandard"), app(), home);
        TestSupport.idle();
        // clickMenuItem returns true only when the item was found and handled.
        assertTrue(shadowOf(home).clickMenuItem(R.id.preferences));
        Intent open = TestSupport.nextStarted(5000, Preferences.class);
        assertNotNull("settings not opened; started " + TestSupport.started, open);
        Preferences prefs = Robolectric.buildActivity(Preferences.class, open).setup().get();
        TestSupport.idle();
        // The preference screen lives in the details container of the Preferences activity.
        return (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.details);
    }

    /** User language: the settings' language list holds the customer's languages; French is downloaded and applied. */
    @Test
    public void chooseUserLanguage() {
        Intent homeIntent = TestSupport.registerAndReachHome(TestSupport.CODE_ALICE);
        assertNotNull("no home; started: " + TestSupport.started, homeIntent);
        ApplicationState rec = app();
        // The language list is filled from the customer's languages, so the test waits up to 30 s
        // for them to be stored.
        assertTrue(TestSupport.waitFor(() -> rec.db.getCustomerLanguages(PrefsUtils.getCustId(rec)) != null, 30000));
        ListPreference language = openSettings(homeIntent).findPreference("language");
        assertEquals("[English, Fran\u00e7ais]", java.util.Arrays.toString(language.getEntries()));
        language.performClick();
        TestSupport.idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is "Français", from the entry order checked above.
        choice.getListView().performItemClick(null, 1, 1);
        TestSupport.idle();
        assertTrue("phrase login = " + rec.phrases.getPhrase("login"),
                TestSupport.waitFor(() -> "Connexion".equals(rec.phrases.getPhrase("login")), 30000));
        // The choice is kept both as the user's stored preference and as the list's value.
        assertEquals("fr", rec.db.getStringUserPreference(PrefsUtils.getUserId(rec), "user_pref_language_code", ""));
        assertEquals("fr", language.getValue());
    }

    /**
     * Registration language: the settings screen's "select language" link restarts the launcher, which
     * lists the sign-up service's languages; French is stored as the registration language and applied,
     * then registration goes on.
     */
    @Test
    public void chooseRegistrationLanguage() {
        assertNotNull("no home; started: " + TestSupport.started, TestSupport.registerAndReachHome(TestSupport.CODE_ALICE));
        ApplicationState rec = app();
        // Only the settings mode of the login screen shows the select-language link.
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class,
                new Intent(rec, LoginScreen.class).putExtra("com.garsavo.opmw.settings", true)).setup().get();
        TestSupport.idle();
        login.findViewById(R.id.select_language).performClick();
        Intent restart = TestSupport.nextStarted(5000, StartActivity.class);
        assertNotNull("started " + TestSupport.started, restart);
        StartActivity start = TestSupport.launch(restart).get();
        // The list must reach both of the sign-up service's languages before a row is chosen.
        assertTrue(TestSupport.waitFor(() -> frame(start) instanceof LanguageSelectionFragment
                && ((LanguageSelectionFragment) frame(start)).getListView().getCount() == 2, 30000));
        LanguageSelectionFragment choose = (LanguageSelectionFragment) frame(start);
        // Found by its text, so the test does not depend on the row order.
        int fr = row(choose.getListView(), "Fran\u00e7ais");
        choose.getListView().performItemClick(null, fr, fr);
        choose.getView().findViewById(R.id.ok_button).performClick();
        // Checked right after the click, so the code is stored synchronously by the OK button.
        assertEquals("fr", PrefsUtils.getRegistrationLanguageCode(rec));
        assertTrue("phrase login = " + rec.phrases.getPhrase("login"),
                TestSupport.waitFor(() -> "Connexion".equals(rec.phrases.getPhrase("login")), 30000));
        // Once French is applied, the launcher moves on to registration.
        assertTrue(frame(start) instanceof RegistrationFragment);
    }

    /** cellcast://action/selectui lists the user's interfaces; the chosen one becomes the home screen. */
    @Test
    public void chooseUi() {
        Intent homeIntent = TestSupport.registerAndReachHome(TestSupport.CODE_ALICE);
        assertNotNull("no home; started: " + TestSupport.started, homeIntent);
        ApplicationState rec = app();
        FragmentActivity home = (FragmentActivity) TestSupport.openHome(homeIntent);
        TestSupport.idle();
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/selectui"), rec, home);
        Intent select = TestSupport.nextStarted(5000, StartActivity.class);
        assertNotNull(select);
        // The selectui link restarts the launcher with this override, which shows the interface
        // list instead of the usual start.
        assertEquals("multi_ui", select.getStringExtra("overrideAction"));
        // Cleared so that the waits below can only match activities started by the selection.
        TestSupport.started.clear();
        StartActivity start = TestSupport.launch(select).get();
        assertTrue(TestSupport.waitFor(() -> frame(start) instanceof MultiUiSelectionFragment
                && ((MultiUiSelectionFragment) frame(start)).getListView().getCount() >= 2, 30000));
        ListView list = ((MultiUiSelectionFragment) frame(start)).getListView();
        int compact = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // The row is found by its shortcut name; if several rows matched, the last one would
            // win.
            if ("Compact list".equals(((com.garsavo.opmw.constants.Shortcut) list.getItemAtPosition(i)).getName())) compact = i;
        }
        assertTrue(compact >= 0);
        // offline, a UI whose template is not on the device can't be chosen
        TestSupport.airplaneMode(true);
        list.performItemClick(null, compact, compact);
        TestSupport.idle();
        // Offline, the selection shows a dialog tagged "dialog28" instead of opening home, and no
        // home starts within 500 ms.
        assertNotNull(start.getSupportFragmentManager().findFragmentByTag("dialog28"));
        assertNull(TestSupport.nextStarted(500, FullScreenFragmentActivity.class));
        TestSupport.airplaneMode(false);
        // Back online, the same row now opens home.
        list.performItemClick(null, compact, compact);
        Intent again = TestSupport.nextStarted(30000, FullScreenFragmentActivity.class);
        assertNotNull("no home; started: " + TestSupport.started, again);
        // The chosen interface is stored as shortcut 32; -1 would mean nothing was stored.
        assertEquals(32, rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1));
        FragmentActivity home2 = (FragmentActivity) TestSupport.openHome(again);
        TestSupport.idle();
        Fragment shown = home2.getSupportFragmentManager().findFragmentById(R.id.details);
        assertTrue("home shows " + shown, shown instanceof ShortcutFragment);
        // The home screen passes the stored id on to ShortcutFragment in its arguments.
        assertEquals(32, shown.getArguments().getInt("com.garsavo.opmw.shortcutid"));

        // a tap on the appended "Standard interface" row goes back to the menu list
        StartActivity reopened = TestSupport.launch(select).get();
        // Reopening now lists three rows, with the "Standard interface" row appended at position
        // 2.
        assertTrue(TestSupport.waitFor(() -> frame(reopened) instanceof MultiUiSelectionFragment
                && ((MultiUiSelectionFragment) frame(reopened)).getListView().getCount() == 3, 30000));
        ((MultiUiSelectionFragment) frame(reopened)).getListView().performItemClick(null, 2, 2);
        assertNotNull("no home; started: " + TestSupport.started, TestSupport.nextStarted(30000, FullScreenFragmentActivity.class));
        // The default here is 0, so the test passes only if -1 is actually stored.
        assertEquals(-1, rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", 0));
    }

    /** The settings screen from the home menu: automatic sync off, about, a sync period. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the clock hands are turned bitmaps, as on a device
    public void changeSettingsAndSyncPeriod() {
        Intent homeIntent = TestSupport.registerAndReachHome(TestSupport.CODE_ALICE);
        assertNotNull("no home; started: " + TestSupport.started, homeIntent);
        ApplicationState rec = app();
        PreferenceFragmentCompat settings = openSettings(homeIntent);
        Preferences prefs = (Preferences) settings.getActivity();

        CheckBoxPreference autoSync = settings.findPreference("checkbox_autosync");
        // Automatic sync starts checked.
        assertTrue(autoSync.isChecked());
        autoSync.performClick();
        assertFalse(autoSync.isChecked());
        // The default passed is true, so this holds only when false was stored.
        assertFalse(rec.db.getBooleanUserPreference(PrefsUtils.getUserId(rec), "user_pref_auto_sync", true));

        settings.findPreference("screen_about").performClick();
        assertNotNull(TestSupport.nextStarted(2000, AboutScreen.class));

        settings.findPreference("screen_sync_period").performClick();
        // The sync period screen is started for a result, which shadowOf(prefs) records instead of
        // running it.
        ShadowActivity.IntentForResult forResult = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(SyncPeriodScreen.class.getName(), forResult.intent.getComponent().getClassName());
        SyncPeriodScreen period = Robolectric.buildActivity(SyncPeriodScreen.class, forResult.intent).setup().get();
        SeekBar bar = period.findViewById(R.id.sync_period_seekbar);
        // The seek bar opens at position 7.
        assertEquals(7, bar.getProgress());
        bar.setProgress(9);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it as the end of
        // a drag would.
        period.onStopTrackingTouch(bar);
        period.finish();
        // Hands the period screen's result code back to Preferences, as the system would after
        // finish().
        shadowOf(prefs).receiveResult(forResult.intent, shadowOf(period).getResultCode(), null);
        // Position 9 is stored as a sync period of 240.
        assertEquals(240, rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sync_period", -1));
    }
}
