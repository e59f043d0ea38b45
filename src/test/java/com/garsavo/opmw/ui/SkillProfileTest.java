package com.garsavo.opmw.ui;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkillProfileTest {

    /** A learning path opens with its items in the gateway's sequence. */
    @Test
    public void skillProfileShowsItsItemsInOrder() {
        StartActivity start = signIn("alice", "alice123");
        FullScreenFragmentActivity screen = open(start, "cellcast://skillprofile/701");
        assertTrue(String.valueOf(details(screen)), details(screen) instanceof SkillProfileFragment);
        final ExpandableListView list = screen.findViewById(R.id.list);
        // The adapter is filled asynchronously, so reading waits until it exists with at least one
        // group.
        waitFor("the items", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);

        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < a.getChildrenCount(0); i++) {
            // Only group 0 is read; each child view is built fresh (no recycled view) and its
            // label text is taken.
            names.add(((TextView) a.getChildView(0, i, false, null, list).findViewById(R.id.label)).getText().toString());
        }
        assertEquals(Arrays.asList("Welcome guide", "Customer service basics", "Safety check"), names);
    }

    /** An item whose tests the user has all passed shows the pass icon on its row. */
    @Test
    public void passedTestShowsPassIcon() {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        // The call returns true when the result is stored, and it must be stored before the
        // profile is opened.
        assertTrue(rec.db.updateUserTestResult(PrefsUtils.getUserId(rec), 601, "testset", 501, 1, 2));
        FullScreenFragmentActivity screen = open(start, "cellcast://skillprofile/701");
        final ExpandableListView list = screen.findViewById(R.id.list);
        // Waits for all three items, so that position 2 exists.
        waitFor("the items", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) == 3);

        ImageView test = list.getExpandableListAdapter().getChildView(0, 2, false, null, list).findViewById(R.id.testStatusIcon);
        assertEquals(View.VISIBLE, test.getVisibility());
        // getCreatedFromResId shows the drawable was created from the pass icon resource.
        assertEquals(R.drawable.g_test_pass, shadowOf(test.getDrawable()).getCreatedFromResId());
    }
}
