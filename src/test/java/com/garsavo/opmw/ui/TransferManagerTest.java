package com.garsavo.opmw.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadConnectionPool;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest {

    /** The rows as the manager lists them: a header ("H") before the high and before the low priority ones. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AssignmentDownload d = (AssignmentDownload) list.getAdapter().getItem(i);
            out.add(d == null ? "H" : d.getAssignment().getName());
        }
        return out;
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView title = v.findViewById(R.id.title);
            if (title != null && name.equals(title.getText().toString())) return v;
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /**
     * Three packages queued as the sync queues them; the manager lists them, pauses and resumes the
     * current one, cancels a waiting one and moves another to high priority. The pool's monitor is held
     * meanwhile so the (fast) downloads cannot end under the test; the callbacks run once it is let go.
     */
    @Test
    public void listPauseResumeCancelAndPrioritise() {
        StartActivity start = signIn("alice", "alice123");
        final ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        final AssignmentDownloadConnectionPool pool = rec.assignmentPool;
        waitFor("the first downloads", () -> pool.getNumOfAllAssignmentDownloads() == 0 && pool.getAllAssignmentDownloads().isEmpty());
        int uid = PrefsUtils.getUserId(rec);
        ArrayList<Assignment> files = new ArrayList<Assignment>();
        for (int id : new int[]{201, 202, 203}) files.add(rec.db.getUserAssignment(uid, id, "nugget"));

        synchronized (pool) {
            SyncUtils.syncAssignmentFiles(rec, files);
            FullScreenFragmentActivity screen = open(start, "cellcast://menu/downloadutility");
            FileTransferManagerFragment manager = (FileTransferManagerFragment) details(screen);
            ListView list = manager.getView().findViewById(R.id.download_list);
            assertEquals(List.of("H", "H", "Welcome guide", "Product video", "Field handbook"), rows(list));

            ToggleButton pause = row(list, "Welcome guide").findViewById(R.id.pause_download);
            pause.performClick();
            assertTrue("paused", pool.isCurrentDownloadPaused());
            pause = row(list, "Welcome guide").findViewById(R.id.pause_download);
            assertTrue(pause.isChecked());
            pause.performClick(); // resumes it on a new run of the download, which ends when the pool is let go

            row(list, "Field handbook").findViewById(R.id.cancel_download).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(rows(list).contains("Field handbook"));
            assertFalse(pool.isQueued(files.get(2)));

            row(list, "Product video").findViewById(R.id.download_now).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("the paused one waits behind it", List.of("H", "Product video", "H", "Welcome guide"), rows(list));
        }
        waitFor("the queue to drain", () -> pool.getAllAssignmentDownloads().isEmpty());
    }
}
