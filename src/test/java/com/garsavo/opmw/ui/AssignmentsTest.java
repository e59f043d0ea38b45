/*
 * Drives a signed-in user's assignment screens under Robolectric. It checks what the required list
 * shows, how each sort entry reorders it, and that a favourite, an unassign and a rating made on
 * the device reach the gateway after a sync. Screens are opened by link through the shared
 * helpers, and list adapters are read back as Assignment objects and names. Those names are
 * compared with orders computed by the Assignments sort methods themselves. The unassign test
 * assigns its item again at the end, so the next run finds it assigned.
 */
package com.garsavo.opmw.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Assignments;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering PlatformTabHost here applies it to every TabHost created during each test of this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssignmentsTest.PlatformTabHost.class)
public class AssignmentsTest {

    /** Robolectric's TabHost shadow reports every setCurrentTab as a change (Android skips the current tab); the shadow here skips the current tab as Android does. */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowTabHost {
        @Implementation
        @Override
        protected void setCurrentTab(int index) {
            // Setting index 0 while tab 0 is current leaves the shadow untouched; any other index
            // goes on to Robolectric's own handling.
            if (index != getCurrentTab()) super.setCurrentTab(index);
        }
    }

    /**
     * Reads the rows in adapter order and casts each one to Assignment, so the adapter must hold
     * Assignment items; an empty adapter gives an empty list.
     */
    private static ArrayList<Assignment> items(ListView list) {
        ArrayList<Assignment> out = new ArrayList<Assignment>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add((Assignment) a.getItem(i));
        return out;
    }

    private static List<String> names(ListView list) {
        return names(items(list));
    }

    /**
     * Keeps the input order, so comparing two name lists also compares the order of their
     * assignments.
     */
    private static List<String> names(List<Assignment> a) {
        List<String> out = new ArrayList<String>();
        for (Assignment x : a) out.add(x.getName());
        return out;
    }

    /** My assignments (and required activities), the required list (A to Z by default), then each sort of the menu. */
    @Test
    public void browseRequiredAssignmentsAndSort() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        FullScreenFragmentActivity screen = open(start, "cellcast://menu/assignments");

        ListView menu = ((AssignmentsFragment) details(screen)).getListView();
        // The row stays -1 unless some menu entry equals the required-assignments phrase pair; if
        // several match, the last one wins.
        int row = -1;
        boolean activities = false;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).equals(rec.phrases.getPhrasePair("assignments_required"))) row = i;
            activities |= menu.getAdapter().getItem(i).equals(rec.phrases.getPhrasePair("activity_required_title"));
        }
        assertTrue("a required row", row >= 0);
        assertTrue("a required activities row", activities);
        // The click passes a freshly built view for the row and uses the position as the id.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);

        AssignmentsListFragment listFragment = (AssignmentsListFragment) details(screen);
        final ListView list = listFragment.getView().findViewById(R.id.all_assignments_list);
        // The list fills asynchronously, so reading it earlier could find a null adapter or no
        // rows.
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> shown = names(list);
        assertTrue(shown.toString(), shown.contains("Welcome guide") && shown.contains("Customer service basics"));
        assertFalse("optional items stay out", shown.contains("Interactive tour"));
        List<String> sorted = new ArrayList<String>(shown);
        // The default order is case-insensitive A to Z, so a sorted copy must equal what is shown.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, shown);

        shadowOf(screen).clickMenuItem(R.id.sort);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Popup entry 1 is invoked through the popup's listener, and idling the main looper lets
        // the list redraw before it is read; the expected result is reverse name order.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        ShadowLooper.idleMainLooper();
        sorted.sort(String.CASE_INSENSITIVE_ORDER.reversed());
        assertEquals(sorted, names(list));
        // The chosen entry's index is stored as the signed-in user's sort preference; 0 is
        // returned when none is stored.
        assertEquals(1, rec.db.getIntUserPreference(PrefsUtils.getUserId(rec), "user_pref_sort_method", 0));

        // each further row sorts by what its label says
        String[] labels = {"sort_by_status", "sort_by_duration", "sort_by_type", "sort_by_size"};
        List<Consumer<Assignments>> sorts = Arrays.asList(Assignments::sortAssignmentsByStatus,
                Assignments::sortAssignmentsByDuration, Assignments::sortAssignmentsByType, Assignments::sortAssignmentsBySize);
        for (int k = 0; k < labels.length; k++) {
            shadowOf(screen).clickMenuItem(R.id.sort);
            popup = ShadowPopupMenu.getLatestPopupMenu();
            // Entries from index 2 on pair with labels and sorts in turn; for k = 0, entry 2 must
            // read sort_by_status and order the rows as sortAssignmentsByStatus does.
            MenuItem sort = popup.getMenu().getItem(k + 2);
            assertEquals(rec.phrases.getPhrase(labels[k]), sort.getTitle().toString());
            // The expected order starts from the rows as shown before this click, that is, as the
            // previous entry left them.
            Assignments expected = new Assignments(items(list));
            sorts.get(k).accept(expected);
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(sort);
            ShadowLooper.idleMainLooper();
            assertEquals(labels[k], names(expected.getAssignments()), names(list));
        }
    }

    /** Sort by type puts courses, then SCORM, then test sets, each by name. */
    @Test
    public void sortByTypeGroupsTheTypes() {
        ArrayList<Assignment> list = new ArrayList<Assignment>();
        String[][] rows = {{"testset", "Safety check"}, {"course", "Loading dock course"}, {"scorm", "Fire safety"}, {"course", "Customer service basics"}};
        // The second argument runs from 1 to 4 in input order, because list.size() grows with each
        // add.
        for (String[] r : rows) list.add(new Assignment(101, list.size() + 1, r[0], r[1], true, false));
        Assignments assignments = new Assignments(list);
        assignments.sortAssignmentsByType();
        // Traced: the two courses come first by name (Customer service basics, then Loading dock
        // course), then the SCORM item, then the test set.
        assertEquals(Arrays.asList("Customer service basics", "Loading dock course", "Fire safety", "Safety check"), names(assignments.getAssignments()));
    }

    /** An assignment's details; the favourite and the unassigning of an optional item reach the gateway. */
    @Test
    public void openAssignmentThenFavouriteAndUnassign() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        int uid = PrefsUtils.getUserId(rec);
        // The gateway's starting state is read first, so the check after the toggle holds
        // whichever state the item starts in.
        boolean wasFavourite = serverItem("nugget", 201).getBoolean("favorite");

        FullScreenFragmentActivity screen = open(start, "cellcast://nugget/201/false");
        assertTrue(details(screen) instanceof AssignmentFragment);
        assertEquals("Welcome guide", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        screen.findViewById(R.id.favorite_button).performClick();

        FullScreenFragmentActivity optional = open(start, "cellcast://nugget/204/false");
        shadowOf(optional).clickMenuItem(R.id.remove_optional_assignment);
        // The sync sends both the favourite toggle and the unassign to the gateway before they are
        // checked.
        syncNow(start);
        assertEquals(!wasFavourite, serverItem("nugget", 201).getBoolean("favorite"));
        assertNull("unassigned at the gateway", serverItem("nugget", 204));
        // For an item no longer assigned, the device lookup returns an assignment whose name is
        // empty.
        assertEquals("and on the device", "", rec.db.getUserAssignment(uid, 204, "nugget").getName());

        // assigned again, for the next run
        com.garsavo.opmw.sync_engine.Updater.addAssignment(204, "nugget", rec);
        syncNow(start);
        assertNotNull(serverItem("nugget", 204));
    }

    /** Back from playing an item that is done, its stars are offered and the rating reaches the gateway. */
    @Test
    public void playedItemIsRated() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        FullScreenFragmentActivity screen = open(start, "cellcast://nugget/203/true");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] play = new Intent[1];
        // The array lets the lambda store the intent it polled; the wait ends at the first started
        // activity.
        waitFor("the download and launch", () -> (play[0] = lastStarted()) != null);
        // Handing the player's intent back as RESULT_CANCELED stands for the user returning from
        // the played item.
        shadowOf(screen).receiveResult(play[0], Activity.RESULT_CANCELED, null);
        button(screen, "dialog2", DialogInterface.BUTTON_POSITIVE); // done: yes
        RatingBar stars = dialog(screen, "dialog41").findViewById(R.id.rating);
        assertTrue("the stars", stars.isShown());
        // A rating of 4 must come back from the gateway as 4.0, compared with zero tolerance.
        stars.setRating(4);
        button(screen, "dialog41", DialogInterface.BUTTON_POSITIVE);
        syncNow(start);
        assertEquals(4.0, serverItem("nugget", 203).getDouble("rating_user"), 0);
    }

    private static AlertDialog dialog(FullScreenFragmentActivity screen, String tag) {
        waitFor(tag, () -> {
            // Each poll advances the main looper by 100 ms, so delayed posts that show the dialog
            // fragment get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.getSupportFragmentManager().findFragmentByTag(tag) != null;
        });
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void button(FullScreenFragmentActivity screen, String tag, int which) {
        dialog(screen, tag).getButton(which).performClick();
        // Idling lets the work posted by the click run before the next step looks for a dialog.
        ShadowLooper.idleMainLooper();
    }
}
