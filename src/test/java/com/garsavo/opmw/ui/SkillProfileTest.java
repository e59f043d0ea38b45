package com.garsavo.opmw.ui;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garsavo.opmw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SkillProfileTest {

    /** C10: a learning path opens with its items in the gateway's sequence. */
    @Test
    public void skillProfileShowsItsItemsInOrder() {
        StartActivity start = signIn("alice", "alice123");
        FullScreenFragmentActivity screen = open(start, "cellcast://skillprofile/701");
        assertTrue(String.valueOf(details(screen)), details(screen) instanceof SkillProfileFragment);
        final ExpandableListView list = screen.findViewById(R.id.list);
        waitFor("the items", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);

        ExpandableListAdapter a = list.getExpandableListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < a.getChildrenCount(0); i++) {
            names.add(((TextView) a.getChildView(0, i, false, null, list).findViewById(R.id.label)).getText().toString());
        }
        assertEquals(Arrays.asList("Welcome guide", "Customer service basics", "Safety check"), names);
    }
}
