package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.ContentTestSupport;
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

/** The phone home screen (shortcut UI or menu list), its menu rows, and cellcast:// links. */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void homeMenuAndLinks() {
        Intent homeIntent = TestSupport.registerAndReachHome(TestSupport.CODE_ALICE);
        assertNotNull("no home; started: " + TestSupport.started, homeIntent);
        ApplicationState rec = app();
        assertEquals("fragmenttransaction", homeIntent.getStringExtra("fragment"));
        FragmentActivity home = (FragmentActivity) TestSupport.openHome(homeIntent);
        TestSupport.idle();
        // a user with a default UI (shortcut) starts in it, otherwise in the menu list
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.details);
        int shortcutId = rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut_id", -1);
        assertTrue("home shows " + shown, shortcutId > 0 ? shown instanceof ShortcutFragment : shown instanceof MainFragment);

        // cellcast://action/showstandard switches to the classic menu list
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/showstandard"), rec, home);
        TestSupport.idle();
        Fragment menu = home.getSupportFragmentManager().findFragmentById(R.id.details);
        assertTrue("shows " + menu, menu instanceof MainFragment);

        // a menu row opens its screen in the details pane
        MainFragment main = (MainFragment) menu;
        ListAdapter rows = main.getListView().getAdapter();
        int status = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rec.phrases.getPhrase("status_menu").equals(rows.getItem(i))) {
                status = i;
            }
        }
        assertTrue("no status row", status >= 0);
        main.getListView().performItemClick(null, status, status);
        TestSupport.idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.details) instanceof StatusFragment);

        // a cellcast://menu/... link given to the launcher opens that screen after loading
        TestSupport.started.clear();
        TestSupport.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cellcast://menu/messages")));
        assertTrue("messages never opened; started: " + TestSupport.started,
                TestSupport.waitFor(() -> rec.getPendingFragment() instanceof MessagesFragment, 60000));
        assertNotNull(TestSupport.nextStarted(1000, FullScreenFragmentActivity.class));
    }

    /** With the shortcut menu set to show in the menu list, the list has its row. */
    @Test
    public void shortcutRowInMenuList() {
        ContentTestSupport.signIn("alice", "alice123");
        ApplicationState rec = app();
        rec.db.setUserPreference(PrefsUtils.getUserId(rec), "user_pref_shortcut", "on_menu");
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        assertTrue(String.valueOf(MainScreen.getStrings(main)),
                MainScreen.getStrings(main).contains(rec.phrases.getPhrase("shortcut_menu")));
    }
}
