package com.garsavo.opmw.ui;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsavo.opmw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GameAssignmentsTest {

    /** C11: a game's assignments tab lists the game's objects that the user has. */
    @Test
    public void gameListsItsAssignments() {
        StartActivity start = signIn("alice", "alice123");
        FullScreenFragmentActivity screen = open(start, "cellcast://menu/gameprofiles/1/assignments");
        final GameDetailFragment game = (GameDetailFragment) details(screen);
        final AssignmentsSetFragment[] set = new AssignmentsSetFragment[1];
        final android.view.View root = screen.getWindow().getDecorView();
        waitFor("the assignments tab", () -> {
            // the pager makes its pages when it is laid out, as on a screen
            root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            for (Fragment f : game.getChildFragmentManager().getFragments()) {
                if (f instanceof AssignmentsSetFragment && f.getView() != null) set[0] = (AssignmentsSetFragment) f;
            }
            if (set[0] == null) return false;
            com.garsavo.opmw.ApplicationState r = (com.garsavo.opmw.ApplicationState) org.robolectric.RuntimeEnvironment.getApplication();
            System.err.println("DBG db " + r.db.getUserGameAssignments(com.garsavo.opmw.util.PrefsUtils.getUserId(r), 1).size() + " file " + new java.io.File(r.getFilesDir(), "game_list.json").exists());
            ExpandableListView list = set[0].getView().findViewById(R.id.list);
            // group 0 is the game's description, group 1 its assignments
            return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 1;
        });
        ExpandableListView list = set[0].getView().findViewById(R.id.list);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> names = new ArrayList<String>();
        for (int c = 0; c < a.getChildrenCount(1); c++) {
            names.add(((TextView) a.getChildView(1, c, false, null, list).findViewById(R.id.label)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("Welcome guide") && names.contains("Customer service basics"));
    }
}
