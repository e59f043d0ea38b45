package com.garsavo.opmw.util;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.LocalFileContentProvider;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.ui.StartActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** The first sync after sign-in stores every section in the DB and acknowledges it. */
    @Test
    public void fullSyncStoresAllSectionsAndAcknowledges() throws Exception {
        signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        int uid = PrefsUtils.getUserId(rec);
        assertEquals(101, uid);

        String[][] assigned = {{"nugget", "201", "Welcome guide"}, {"nugget", "203", "Field handbook"},
                {"course", "301", "Customer service basics"}, {"scorm", "401", "Fire safety (SCORM)"}, {"testset", "501", "Safety check"}};
        for (String[] a : assigned) {
            assertEquals(a[2], rec.db.getUserAssignment(uid, Integer.parseInt(a[1]), a[0]).getName());
        }
        assertEquals("a catalog item is not assigned", "", rec.db.getUserAssignment(uid, 206, "nugget").getName());
        assertEquals(701, rec.db.getUserSkillProfiles(uid).get(0).getId());
        assertEquals(801, rec.db.getUserActivities(uid).get(0).getId());

        // acknowledged: the gateway has nothing changed to report since
        JSONObject state = get(Request.getUserStateURL(rec));
        for (String section : new String[]{"courses", "nuggets", "skillprofiles", "testsets", "activities", "environment"}) {
            assertFalse(section + " still dirty", state.getBoolean(section));
        }
    }

    /** "Sync now" sends the queued updates and drops them from the queue; the changed item comes back. */
    @Test
    public void syncNowSendsQueuedUpdates() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        int uid = PrefsUtils.getUserId(rec);

        Updater.updateUserAssignmentRating("nugget", 202, 4, rec);
        Updater.updateUserAssignmentLike("nugget", 202, "like", rec);
        Updater.updateAssignmentStatus(202, "nugget", 4, false, rec);
        assertTrue(rec.db.userUpdatesExist(uid, true));

        syncNow(start);
        assertFalse("queue emptied", rec.db.userUpdatesExist(uid, true));
        JSONObject item = serverItem("nugget", 202);
        assertEquals(4.0, item.getDouble("rating_user"), 0.001);
        assertEquals("like", item.getString("user_like"));
        assertEquals(4, item.getInt("status"));
    }

    /** A pending upload kept as a content URI (a picked file) goes up with the next sync and leaves the pending list, so the sync after it doesn't send it again. */
    @Test
    public void pendingContentUploadIsSentOnceBySync() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        int uid = PrefsUtils.getUserId(rec);
        Robolectric.setupContentProvider(LocalFileContentProvider.class);
        String name = "picked-" + System.currentTimeMillis() + ".jpg";
        File picked = new File(Path.WORK_DIRECTORY, name);
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        String uri = Path.CONTENT_PROVIDER_PREFIX + picked.getPath();
        rec.db.saveUserPendingUpload(uid, name, "Picked", "", "0", "file_locker", 201, uri, 0, 0, uri);

        syncNow(start);
        String check = Request.getCheckFileURL(rec, name);
        waitFor("the upload", () -> {
            try {
                return get(check).getInt("received") == 3 && rec.filePool.getNumOfUploads() == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue("still pending", rec.db.getUserPendingUploads(uid, rec).isEmpty());
        int sent = get(check).getInt("id");

        syncNow(start);
        waitFor("the uploads", () -> rec.filePool.getNumOfUploads() == 0);
        assertEquals("sent again", sent, get(check).getInt("id"));
        picked.delete();
    }

    /** A changes-only sync of a profile holding a nested profile keeps the stored profiles it doesn't name. */
    @Test
    public void deltaSyncOfNestedSkillProfileKeepsOtherProfiles() throws Exception {
        signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        JSONObject changes = new JSONObject("{\"skillprofiles_changed\": [{\"id\": 702, \"name\": \"Team lead path\", \"description\": \"For new leads.\","
                + " \"items\": [{\"type\": \"skillprofile\", \"id\": 703, \"name\": \"Coaching\", \"description\": \"Coaching basics.\", \"items\": []}]}]}");
        assertNotNull(Parser.parseSkillProfiles(null, changes, rec, true, null, false));
        assertNotNull("profile 701 is still stored", rec.db.getUserSkillProfile(PrefsUtils.getUserId(rec), 701));
    }

    /** After the sync the thumbnails the data names are downloaded, with the gateway's name and size. */
    @Test
    public void thumbnailsAreDownloadedAfterSync() throws Exception {
        signIn("alice", "alice123");
        JSONObject item = serverItem("course", 301);
        final File thumb = new File(Path.THUMBNAIL_DIRECTORY, item.getString("image"));
        final long size = item.getLong("image_size");
        waitFor("the thumbnail", () -> thumb.length() == size);
    }

    /** The pool's reports on the hierarchy's thumbnail zip: 1 paused, 3 completed. */
    public static class ZipReports {
        final List<Integer> actions = new CopyOnWriteArrayList<Integer>();

        @Subscribe
        public void on(ApplicationDownloadEvent e) {
            if (DownloadFile.TYPE_HIERARCHY_THUMBNAIL_ZIP.equals(e.getDownloadFile().getType())) actions.add(e.getAction());
        }
    }

    /** The hierarchy's thumbnail zip asked for offline is put off, not taken as fetched: its hash stays unrecorded for a later try. */
    @Test
    public void thumbnailZipAskedForOfflineIsNotTakenAsFetched() throws Exception {
        signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        int uid = PrefsUtils.getUserId(rec);
        String key = "user_pref_hierarchy_zip_hash";
        waitFor("the thumbnail zip", () -> !rec.db.getStringUserPreference(uid, key, "").isEmpty());
        waitFor("the other downloads", () -> rec.filePool.getNumOfDownloads() == 0);

        rec.db.setUserPreference(uid, key, "");
        ZipReports reports = new ZipReports();
        EventBus.getDefault().register(reports);
        TestSupport.airplaneMode(true);
        Parser.parseHierarchy(FileUtils.getHierarchyFile(rec, uid), rec);
        waitFor("the zip's outcome", () -> reports.actions.contains(ApplicationEventListener.FILE_TRANSFER_PAUSED)
                || reports.actions.contains(ApplicationEventListener.FILE_TRANSFER_COMPLETED));
        assertFalse("taken as fetched", reports.actions.contains(ApplicationEventListener.FILE_TRANSFER_COMPLETED));
        assertEquals("", rec.db.getStringUserPreference(uid, key, ""));
    }
}
