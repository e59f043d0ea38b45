/*
 * Robolectric tests that drive the app through its device-level session flows: registering a
 * shared group device and signing a member in, logging out, unregistering and wiping, wipes the
 * user did not ask for, and the idle-timeout password prompt. The private helpers chain together.
 * registerGroupDevice yields the user list screen, users waits for its rows, row finds a member's
 * position, and signInMember answers her password prompt. wipe follows the restart sequence an
 * unregister starts and checks the device is blank. Progress is observed by polling
 * TestSupport.nextStarted with timeouts for the intents the app starts, not by calling into the
 * activities directly.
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
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** The shared/group device, log out and unregister, session and idle timeout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the environment TestSupport prepares.
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so whatever reset clears is cleared after a
        // failure too.
        TestSupport.reset();
    }

    /** Registers this device with the group code; returns the user list screen the app opened. */
    private static FullScreenFragmentActivity registerGroupDevice() {
        // Recorded before the launch, so the registration link is handled with the agreement
        // already given.
        TestSupport.agreeEula();
        TestSupport.launch(TestSupport.registerLink(TestSupport.CODE_GROUP));
        // Waits up to 60 s; null means the app started no such activity in time, and the message
        // then lists what it did start.
        Intent list = TestSupport.nextStarted(60000, FullScreenFragmentActivity.class);
        assertNotNull("no user list; started: " + TestSupport.started, list);
        // The same activity class hosts several fragments, so the "fragment" extra is what
        // identifies the user list.
        assertEquals("UserListFragment", list.getStringExtra("fragment"));
        // Built from the very intent the app sent, so its extras reach the screen; setup takes it
        // through create, start and resume.
        return Robolectric.buildActivity(FullScreenFragmentActivity.class, list).setup().get();
    }

    private static ListView users(FullScreenFragmentActivity screen) {
        ListView lv = screen.findViewById(R.id.listView);
        // The group is expected to hold exactly two members, so a list that loads only partly, or
        // not at all within 10 s, fails here.
        assertTrue("no members listed", TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2, 10000));
        return lv;
    }

    private static int row(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (name.equals(((User) lv.getAdapter().getItem(i)).getName())) return i;
        }
        // Throws instead of returning -1, so a missing member fails the test here with the name in
        // the message.
        throw new AssertionError(name + " not listed");
    }

    /** Picks alice on the group device's user list and signs her in with her password. */
    private static void signInMember(FullScreenFragmentActivity screen) {
        ListView lv = users(screen);
        // Clicking by position runs the list's own item-click handler, as a tap would.
        shadowOf(lv).performItemClick(row(lv, "Alice Adams"));
        // answerDialog returns false when no dialog appears; here it types the member's password
        // into the prompt.
        assertTrue("no password prompt", TestSupport.answerDialog("alice123"));
        Intent login = TestSupport.nextStarted(20000, LoginScreen.class);
        assertNotNull("no login; started: " + TestSupport.started, login);
        // This extra marks the login as one made from the group device's user list.
        assertTrue(login.getBooleanExtra("com.garsavo.opmw.group_device_login", false));
        // Creating the login screen from the captured intent lets it finish the sign-in; callers
        // then wait for the home screen.
        Robolectric.buildActivity(LoginScreen.class, login).setup();
    }

    /** The group's members are listed, refreshed from the server; a member signs in with her password and reaches home. */
    @Test
    public void groupDevicePickUserAndRefresh() {
        FullScreenFragmentActivity screen = registerGroupDevice();
        ListView lv = users(screen);
        // the filter narrows the list; a refresh reloads every member from the server
        ((EditText) screen.findViewById(R.id.user_filter)).setText("alice");
        // Idling lets the filter apply before the count, which drops from two rows to one.
        TestSupport.idle();
        assertEquals(1, lv.getAdapter().getCount());
        // signInMember waits for two rows again, so the test passes only if the refresh brings
        // back both members even though the filter text is still set.
        shadowOf(screen).clickMenuItem(R.id.menu_refresh_group_members);
        signInMember(screen);
        // Either class is accepted as the home screen.
        assertNotNull("no home; started: " + TestSupport.started,
                TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
        // The stored username is now the signed-in member's.
        assertEquals("alice", PrefsUtils.getUsername(app()));
    }

    /** "Unregister" on the user list, confirmed, wipes the device back to a new install. */
    @Test
    public void groupDeviceUnregister() {
        FullScreenFragmentActivity screen = registerGroupDevice();
        ListView lv = users(screen);
        // a member's password prompt offers it too, behind the group's password; cancelled here
        shadowOf(lv).performItemClick(row(lv, "Bob Brown"));
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        // button2 is the dialog's negative button; cancelling the member's password prompt leads
        // to the group password prompt answered next.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        TestSupport.idle();
        // A wrong group password shows the incorrect-password toast and prompts again, which is
        // why the next answerDialog still finds a dialog.
        assertTrue(TestSupport.answerDialog("not-the-group-password"));
        assertTrue(ShadowToast.showedToast(app().phrases.getPhrase("password_incorrect")));
        assertTrue(TestSupport.answerDialog("group10"));
        // The accepted group password leads to the unregister confirmation, identified by its
        // phrase text.
        assertEquals(app().phrases.getPhrase("device_unregister_confirm"),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Declining with the negative button must leave the database in place.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        TestSupport.idle();
        assertTrue(DB.databaseExists(app()));

        // The menu route asks for no password: a single confirmation with the positive button1
        // starts the wipe.
        shadowOf(screen).clickMenuItem(R.id.menu_unregister);
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        TestSupport.idle();
        wipe();
    }

    /** "Log out" from the home screen ends the session; "unregister" in the settings wipes the device. */
    @Test
    public void logoutAndUnregister() throws IOException {
        Intent home = TestSupport.registerAndReachHome(TestSupport.CODE_ALICE);
        assertNotNull("no home; started: " + TestSupport.started, home);
        ApplicationState rec = app();
        // Read before the logout, so the same id can be used to check the last-access time
        // afterwards.
        int uid = PrefsUtils.getUserId(rec);
        android.app.Activity screen = TestSupport.openHome(home);
        // Cleared so that a StartActivity started earlier, during registration, cannot satisfy the
        // wait after the logout.
        TestSupport.started.clear();

        // The logout link goes through the same handler the app uses for its own links.
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/logout"), rec, (FragmentActivity) screen);
        assertNotNull("no restart; started: " + TestSupport.started, TestSupport.nextStarted(5000, StartActivity.class));
        // Logout leaves an empty last-access time for the user.
        assertEquals("", rec.db.getLastAccessTime(uid));
        assertTrue(screen.isFinishing());

        File content = new File(Path.WORK_DIRECTORY, "content.bin");  // what the app keeps, e.g. a download
        // mkdirs returns false when the directory already exists, and createNewFile returns false
        // when the file does, so both checks also accept what is already there.
        assertTrue(content.getParentFile().mkdirs() || content.getParentFile().isDirectory());
        assertTrue(content.createNewFile() || content.exists());
        // the menu's "settings" opens the login screen with its "unregister" button
        Intent i = new Intent(rec, LoginScreen.class).putExtra("com.garsavo.opmw.settings", true);
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, i).setup().get();
        login.findViewById(R.id.wipe_device).performClick();
        TestSupport.idle();
        // Confirms the unregister with the positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        TestSupport.idle();
        wipe();
        // After the wipe, the stored credentials are empty, the file in the work directory is
        // gone, and the EULA must be agreed again.
        assertEquals("", PrefsUtils.getUsername(rec));
        assertEquals("", PrefsUtils.getPassword(rec));
        assertFalse(content.exists());
        assertFalse(com.garsavo.opmw.util.Eula.hasAgreed(login));
    }

    /** Wipes the user did not ask for tell the gateway: its validation code 6 at start, and too many failed logins. */
    @Test
    public void gatewayAndFailedLoginWipes() {
        TestSupport.agreeEula();
        // Stores credentials for the gateway directly, without going through the registration
        // screens.
        StartActivity.saveCredentials(0, 0, "walt", "walt1357", TestSupport.GATEWAY, true, app());
        // A snapshot of the gateway's wipe record for user 120; the test then waits for it to
        // change rather than for a fixed value.
        String before = serverWipe("120");
        // A launch with no intent starts the app's check against the gateway, and wipe() then
        // follows the wipe it triggers.
        TestSupport.launch(null);
        wipe();
        assertTrue("the gateway was not told", TestSupport.waitFor(() -> !serverWipe("120").equals(before), 10000));

        // the customer allows 5 failed logins, then wipes
        TestSupport.agreeEula();
        StartActivity.saveCredentials(0, 0, "walt", "walt1357", TestSupport.GATEWAY, true, app());
        String first = serverWipe("120");
        LoginScreen login = Robolectric.buildActivity(LoginScreen.class, new Intent(app(), LoginScreen.class)
                .putExtra("com.garsavo.opmw.settings", true)).setup().get();
        for (int i = 1; i <= 5; i++) {
            ((EditText) login.findViewById(R.id.login_user)).setText("walt");
            ((EditText) login.findViewById(R.id.login_password)).setText("not-his");
            ((EditText) login.findViewById(R.id.login_server)).setText(TestSupport.GATEWAY);
            login.findViewById(R.id.login_button).performClick();
            // The lambda needs an effectively final copy of i; each failed attempt must raise the
            // toast count to at least the attempt number.
            int n = i;
            assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() >= n, 20000));
            // After the fourth failure no wipe screen may start within 300 ms.
            if (i == 4) assertNull(TestSupport.nextStarted(300, LoginScreen.class));
        }
        // The fifth failure starts the LoginScreen that carries out the wipe.
        Intent wipe = TestSupport.nextStarted(10000, LoginScreen.class);
        assertNotNull("no wipe; started: " + TestSupport.started, wipe);
        Robolectric.buildActivity(LoginScreen.class, wipe).setup();
        assertNotNull("no restart after the wipe; started: " + TestSupport.started, TestSupport.nextStarted(30000, StartActivity.class));
        assertEquals("", PrefsUtils.getServer(app()));
        assertTrue("the gateway was not told", TestSupport.waitFor(() -> !serverWipe("120").equals(first), 10000));
    }

    /** How many wipes of the user the gateway stand-in received ("" when none): read from its state file. */
    private static String serverWipe(String uid) {
        try {
            // The gateway's state file data.json sits next to the hosts file named by the
            // jdk.net.hosts.file property.
            java.nio.file.Path state = java.nio.file.Paths.get(System.getProperty("jdk.net.hosts.file")).resolveSibling("data.json");
            org.json.JSONObject wipes = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(state), "UTF-8"))
                    .getJSONObject("rt").optJSONObject("wipes");
            // A user with no entry reads as "".
            return wipes == null ? "" : wipes.optString(uid, "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Follows an unregister from the StartActivity it sends to the wipe's restart; asserts the device is blank. */
    private static void wipe() {
        // An unregister first sends the app to StartActivity, which is then launched from that
        // same intent.
        Intent start = TestSupport.nextStarted(10000, StartActivity.class);
        assertNotNull("no restart; started: " + TestSupport.started, start);
        TestSupport.launch(start);
        Intent login = TestSupport.nextStarted(10000, LoginScreen.class);
        assertNotNull("no login; started: " + TestSupport.started, login);
        Robolectric.buildActivity(LoginScreen.class, login).setup();
        // Building the first login screen starts a second one carrying the wipe extra, and that
        // one performs the wipe.
        Intent wipe = TestSupport.nextStarted(10000, LoginScreen.class);
        assertNotNull("no wipe; started: " + TestSupport.started, wipe);
        assertTrue(wipe.getBooleanExtra("com.garsavo.opmw.wipe", false));
        Robolectric.buildActivity(LoginScreen.class, wipe).setup();
        // The wipe ends with another restart, allowed up to 30 s.
        assertNotNull("no restart after the wipe; started: " + TestSupport.started, TestSupport.nextStarted(30000, StartActivity.class));
        assertEquals("", PrefsUtils.getServer(app()));
        // The database for the gateway host no longer exists.
        assertFalse(DB.databaseExists("gateway.example", app()));
    }

    /** A member idle past the group's idle timeout re-enters her password on the (tablet) home screen. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void idleTimeoutAsksForPassword() {
        signInMember(registerGroupDevice());
        // With the tablet qualifiers, home is a FragmentLayout.
        Intent home = TestSupport.nextStarted(60000, FragmentLayout.class);
        assertNotNull("no home; started: " + TestSupport.started, home);
        ApplicationState rec = app();
        TestSupport.openHome(home);
        TestSupport.idle();
        assertTrue(SessionUtils.isSessionActive(rec));
        // the member leaves the device alone for 20 minutes (idle timeout 15)
        rec.db.updateLastAccessTime(PrefsUtils.getUserId(rec), rec.obfuscator.obfuscate("" + (System.currentTimeMillis() - 20 * 60000)));
        // Advancing the main looper's clock 16 minutes runs any idle check scheduled on it, and
        // that check finds the last access older than the timeout.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(16));
        assertFalse(SessionUtils.isSessionActive(rec));
        // a wrong password keeps the session closed
        assertTrue("no password prompt", TestSupport.answerDialog("not-hers"));
        assertTrue(ShadowToast.showedToast(rec.phrases.getPhrase("password_incorrect")));
        assertFalse(SessionUtils.isSessionActive(rec));
        assertTrue("no password prompt", TestSupport.answerDialog("alice123"));
        // Polled, because reopening the session after the right password may finish
        // asynchronously.
        assertTrue(TestSupport.waitFor(() -> SessionUtils.isSessionActive(rec), 10000));
    }
}
