/*
 * Searches the catalog, opens the single match and self-assigns it, then checks that the
 * assignment reaches the device and the gateway. At the end it unassigns the item and syncs, so
 * the gateway no longer lists it as assigned when the next run starts.
 */
package com.garsavo.opmw.ui;

import android.widget.EditText;
import android.widget.ListView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /** Search the catalog, open an item and add it to my assignments; it is synced in at once. */
    @Test
    public void selfAssignFromCatalog() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        final ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        final int uid = PrefsUtils.getUserId(rec);
        FullScreenFragmentActivity screen = open(start, "cellcast://menu/search");
        final SearchFragment search = (SearchFragment) details(screen);
        final EditText searchText = screen.findViewById(R.id.searchText);
        final ListView list = search.getListView();
        waitFor("the catalog", () -> {
            // The text is set again on every poll, so the search reruns until the catalog has
            // loaded and a row matches.
            searchText.setText("negotiation");
            return list.getAdapter().getCount() > 0;
        });
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(String.valueOf(details(screen)), details(screen) instanceof CatalogItemFragment);
        screen.findViewById(R.id.assign_button).performClick();
        // The device lookup gives an empty name until the assignment has been synced in, so the
        // wait ends once the row is filled.
        waitFor("the item sync", () -> !rec.db.getUserAssignment(uid, 206, "nugget").getName().isEmpty());
        assertEquals("Catalog: Negotiation tips", serverItem("nugget", 206).getString("name"));

        // back to the catalog only, for the next run
        Updater.updateAssignmentUnassigned(206, "nugget", rec);
        syncNow(start);
        assertNull(serverItem("nugget", 206));
    }
}
