/*
 * Signs in, opens the games list by its menu link, reloads it through the refresh menu item, opens
 * the first game under the first heading and reads the assignment names off that game's
 * assignments page. Lists fill asynchronously, so each step waits on the one before through
 * waitFor. The order matters: the detail fragment exists only after the row click and the looper
 * run, and the assignments page exists only once the detail's pager has been laid out.
 */
package com.garsavo.opmw.ui;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameAssignmentsTest {

    /** My games (as the list's Reload brings them), one game, its assignments tab: the game's objects in the game's order. */
    @Test
    public void gameListsItsAssignments() {
        StartActivity start = signIn("alice", "alice123");
        FragmentActivity screen = open(start, "cellcast://menu/gameprofiles");
        GamesListFragment games = shown(screen, GamesListFragment.class);
        // The rows waited for below are the ones this reload brings.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        final ExpandableListView rows = games.getView().findViewById(R.id.list);
        waitFor("an active game", () -> rows.getExpandableListAdapter() != null
                && rows.getExpandableListAdapter().getGroupCount() > 0 && rows.getExpandableListAdapter().getChildrenCount(0) > 0);
        // Flat position 1 is the first child of group 0, because position 0 is the group header
        // itself; the child view is built only to hand performItemClick a view.
        rows.performItemClick(rows.getExpandableListAdapter().getChildView(0, 0, false, null, rows), 1, 0);
        // Runs the queued fragment transaction so GameDetailFragment is in place when shown looks
        // for it.
        ShadowLooper.idleMainLooper();
        final GameDetailFragment game = shown(screen, GameDetailFragment.class);

        final View root = screen.getWindow().getDecorView();
        // A one-element array lets the lambda hand out the fragment it finds, since a captured
        // local must be effectively final.
        final AssignmentsSetFragment[] set = new AssignmentsSetFragment[1];
        waitFor("the assignments tab", () -> {
            // the pager makes its pages when it is laid out, as on a screen
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            // The scan repeats on every poll, as the page fragment may only be added after an
            // earlier pass; only a fragment whose view exists is taken.
            for (Fragment f : game.getChildFragmentManager().getFragments()) {
                if (f instanceof AssignmentsSetFragment && f.getView() != null) set[0] = (AssignmentsSetFragment) f;
            }
            if (set[0] == null) return false;
            ExpandableListView list = set[0].getView().findViewById(R.id.list);
            // group 0 is the game's description, group 1 its assignments
            return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 1;
        });
        ExpandableListView list = set[0].getView().findViewById(R.id.list);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> names = new ArrayList<String>();
        // Names come from the label views the adapter itself builds, so they are the texts a user
        // would see, in adapter order.
        for (int c = 0; c < a.getChildrenCount(1); c++) {
            names.add(((TextView) a.getChildView(1, c, false, null, list).findViewById(R.id.label)).getText().toString());
        }
        // The order is the game's, not alphabetical: sorted, these would start with "Customer
        // service basics" and fail.
        assertEquals(Arrays.asList("Welcome guide", "Customer service basics", "Safety check"), names);
    }
}
