package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.ContentTestSupport;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.util.InitialChecks;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** A registered device: the launcher goes through loading to home; on a tablet home is FragmentLayout. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * The sign-up service offers no German: the registration has no language, so its first sync asks for one of
     * the customer's before home. Asked once: a later start goes home.
     */
    @Test
    @Config(qualifiers = "de")
    public void registeredDeviceGoesThroughLoadingToHome() {
        TestSupport.agreeEula();
        StartActivity first = TestSupport.launch(TestSupport.registerLink(TestSupport.CODE_ALICE)).get();
        ListView[] list = new ListView[1];
        assertTrue("no language list", TestSupport.waitFor(() -> {
            Fragment f = first.getSupportFragmentManager().findFragmentById(com.garsavo.opmw.R.id.frame);
            list[0] = f instanceof LanguageSelectionFragment ? ((LanguageSelectionFragment) f).getListView() : null;
            return list[0] != null && list[0].getCount() == 2;
        }, 60000));
        assertNull("home did not wait", TestSupport.nextStarted(1000, FullScreenFragmentActivity.class, FragmentLayout.class));
        list[0].performItemClick(null, 0, 0);
        first.findViewById(com.garsavo.opmw.R.id.ok_button).performClick();
        assertNotNull("registration never reached home", TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
        TestSupport.started.clear();
        // the user opens the app again from the launcher
        StartActivity start = TestSupport.launch(null).get();
        assertTrue(start.getSupportFragmentManager().findFragmentById(com.garsavo.opmw.R.id.frame) instanceof LoadingFragment
                || start.isFinishing());
        assertNotNull("no home; started: " + TestSupport.started,
                TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
        for (Intent i : TestSupport.started) {
            String c = i.getComponent() == null ? "" : i.getComponent().getClassName();
            assertTrue("went to " + c, !c.equals(OnPointOnboarding.class.getName()) && !c.equals(LoginScreen.class.getName()));
        }
        assertFalse(start.getSupportFragmentManager().findFragmentById(com.garsavo.opmw.R.id.frame) instanceof LanguageSelectionFragment);
    }

    /** olga's initial assignment is already complete (launch status 2): the loading screen's gate lets her go home. */
    @Test
    public void completedInitialAssignmentDoesNotHoldHome() {
        TestSupport.agreeEula();
        StartActivity.saveCredentials(0, 0, "olga", "olga2468", TestSupport.GATEWAY, true, TestSupport.app());
        // she chose English on this device before: the loading screen's language check, which reads the languages
        // her sync stores meanwhile, lets her through however the two interleave
        PrefsUtils.setRegistrationLanguageCode(TestSupport.app(), "en");
        StartActivity start = TestSupport.launch(null).get();
        assertNotNull("held; started: " + TestSupport.started,
                TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
        // the gate reads the environment the sync stored: it holds no later start either
        assertTrue(InitialChecks.canProceedAfterInitialAssignmentLaunch(TestSupport.app(), start));
    }

    /** A screen of 10 inches counts as a tablet: registration ends on the two-pane FragmentLayout. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void tabletHomeIsFragmentLayout() {
        assertTrue(ApplicationState.diagonalInches >= 6.75);
        Intent home = TestSupport.registerAndReachHome(TestSupport.CODE_ALICE);
        assertNotNull("no home; started: " + TestSupport.started, home);
        assertTrue(home.getComponent().getClassName().equals(FragmentLayout.class.getName()));
        FragmentLayout layout = (FragmentLayout) TestSupport.openHome(home);
        TestSupport.idle();
        assertNotNull(layout.findViewById(com.garsavo.opmw.R.id.details));
    }

    /**
     * uma's gateway names a newer app version (9.0) and its package on the file host: the next start offers it,
     * and "update" fetches the package and hands it to the installer, which may read it.
     */
    @Test
    @Config(shadows = NoExit.class, instrumentedPackages = "com.garsavo.opmw.util.ValidationUtils")
    public void newerVersionIsFetchedAndHandedToTheInstaller() throws Exception {
        ContentTestSupport.signIn("uma", "uma24680");
        ApplicationState rec = app();
        // the device lets the user install packages from outside the store
        Settings.Secure.putInt(rec.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        // a screen that follows the app's downloads is open when the package arrives
        Robolectric.buildActivity(MainScreen.class).setup();
        StartActivity start = TestSupport.launch(null).get();
        Dialog[] offer = new Dialog[1];
        assertTrue("no update offered", TestSupport.waitFor(() -> {
            Fragment f = start.getSupportFragmentManager().findFragmentByTag("dialog18");
            offer[0] = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            return offer[0] != null && offer[0].isShowing();
        }, 30000));
        ((AlertDialog) offer[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<Intent> installs = new ArrayList<>();
        assertTrue("the package never reached the installer", TestSupport.waitFor(() -> {
            for (Intent i; (i = shadowOf(rec).getNextStartedActivity()) != null; ) {
                if ("application/vnd.android.package-archive".equals(i.getType())) installs.add(i);
            }
            return !installs.isEmpty();
        }, 60000));
        for (Intent install : installs) {
            Uri uri = install.getData();
            assertEquals(uri.toString(), "content", uri.getScheme());
            assertTrue(uri.toString(), (install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // the app's provider leads the installer to the downloaded package
            try (Cursor c = rec.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(uri.toString(), c.moveToFirst());
                assertEquals("update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            }
        }
    }

    /** The app ends itself (System.exit) once the package is handed over; the test JVM goes on. */
    @Implements(ValidationUtils.class)
    public static class NoExit {
        @Implementation
        protected static void shutdownApplication() {
        }
    }
}
