package com.garsavo.opmw.ui;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssignmentsTest.PlatformTabHost.class)
public class AssignmentsTest {

    /** Robolectric's TabHost shadow reports every setCurrentTab as a change (Android skips the current tab); the shadow here skips the current tab as Android does. */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowTabHost {
        @Implementation
        @Override
        protected void setCurrentTab(int index) {
            if (index != getCurrentTab()) super.setCurrentTab(index);
        }
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(((Assignment) a.getItem(i)).getName());
        return out;
    }

    /** C1: my assignments, the required list (A to Z by default), then sorted Z to A from the menu. */
    @Test
    public void browseRequiredAssignmentsAndSort() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        FullScreenFragmentActivity screen = open(start, "cellcast://menu/assignments");

        ListView menu = ((AssignmentsFragment) details(screen)).getListView();
        int row = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).equals(rec.phrases.getPhrasePair("assignments_required"))) row = i;
        }
        assertTrue("a required row", row >= 0);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);

        AssignmentsListFragment listFragment = (AssignmentsListFragment) details(screen);
        final ListView list = listFragment.getView().findViewById(R.id.all_assignments_list);
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> shown = names(list);
        assertTrue(shown.toString(), shown.contains("Welcome guide") && shown.contains("Customer service basics"));
        assertFalse("optional items stay out", shown.contains("Interactive tour"));
        List<String> sorted = new ArrayList<String>(shown);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, shown);

        shadowOf(screen).clickMenuItem(R.id.sort);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        ShadowLooper.idleMainLooper();
        sorted.sort(String.CASE_INSENSITIVE_ORDER.reversed());
        assertEquals(sorted, names(list));
        assertEquals(1, rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sort_method", 0));
    }

    /** C2: an assignment's details; the favourite and the unassigning of an optional item reach the gateway. */
    @Test
    public void openAssignmentThenFavouriteAndUnassign() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        int uid = PrefsUtils.getUserId(rec);
        boolean wasFavourite = serverItem("nugget", 201).getBoolean("favorite");

        FullScreenFragmentActivity screen = open(start, "cellcast://nugget/201/false");
        assertTrue(details(screen) instanceof AssignmentFragment);
        assertEquals("Welcome guide", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        screen.findViewById(R.id.favorite_button).performClick();

        FullScreenFragmentActivity optional = open(start, "cellcast://nugget/204/false");
        shadowOf(optional).clickMenuItem(R.id.remove_optional_assignment);
        syncNow(start);
        assertEquals(!wasFavourite, serverItem("nugget", 201).getBoolean("favorite"));
        assertNull("unassigned at the gateway", serverItem("nugget", 204));
        assertEquals("and on the device", "", rec.db.getUserAssignment(uid, 204, "nugget").getName());

        // assigned again, for the next run
        com.garsavo.opmw.sync_engine.Updater.addAssignment(204, "nugget", rec);
        syncNow(start);
        assertNotNull(serverItem("nugget", 204));
    }
}
