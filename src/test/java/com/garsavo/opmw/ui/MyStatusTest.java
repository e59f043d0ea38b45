/*
 * Signs in as alice, opens my status by link, waits for its expandable list to get groups, then
 * gathers every child's name across all groups and checks that three assignment names appear;
 * group titles are not checked.
 */
package com.garsavo.opmw.ui;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.garsavo.opmw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MyStatusTest {

    /** My status lists my assignments by kind, as the gateway reports them. */
    @Test
    public void myStatusListsAssignments() {
        StartActivity start = signIn("alice", "alice123");
        FullScreenFragmentActivity screen = open(start, "cellcast://menu/mystatus");
        assertTrue(details(screen) instanceof MyStatusFragment);
        final ExpandableListView list = screen.findViewById(R.id.list);
        // The adapter is filled asynchronously, so the wait needs both an adapter and at least one
        // group.
        waitFor("my status", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);

        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<Object> names = new ArrayList<Object>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // Each child is a Map; only its name key is read, and children of every group land in
            // one flat list.
            for (int c = 0; c < a.getChildrenCount(g); c++) names.add(((Map<?, ?>) a.getChild(g, c)).get("name"));
        }
        assertTrue(names.toString(), names.contains("Welcome guide") && names.contains("Customer service basics") && names.contains("Safety check"));
    }
}
