package com.garsavo.opmw.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.AssignmentDownload;
import com.garsavo.opmw.connection.AssignmentDownloadConnectionPool;
import com.garsavo.opmw.connection.AssignmentFileDownloadEvent;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.ui.FullScreenFragmentActivity;
import com.garsavo.opmw.ui.StartActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Assignment packages (erin, fay and gus are the stand-in's users for these; see users.json). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** The pool's reports on the bus: 0 started, 1 paused, 2 failed, 3 completed, 4 failed for good, 7 resumed. */
    public static class Reports {
        final List<Integer> actions = new CopyOnWriteArrayList<Integer>();

        @Subscribe
        public void on(AssignmentFileDownloadEvent e) {
            actions.add(e.getAction());
        }
    }

    private static ApplicationState rec() {
        return (ApplicationState) RuntimeEnvironment.getApplication();
    }

    private static Reports listen() {
        Reports reports = new Reports();
        EventBus.getDefault().register(reports);
        return reports;
    }

    /** Opens the assignment and returns the dialog it shows. */
    private static AlertDialog openItem(StartActivity start, String link) {
        open(start, link);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void accept(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Assignment item(String type, int id) {
        return rec().db.getUserAssignment(PrefsUtils.getUserId(rec()), id, type);
    }

    private static ToggleButton pauseButton(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AssignmentDownload d = (AssignmentDownload) list.getAdapter().getItem(i);
            if (d != null && name.equals(d.getAssignment().getName())) {
                return list.getAdapter().getView(i, null, list).findViewById(R.id.pause_download);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static boolean downloadRunning(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) return true;
        return false;
    }

    /** A course package broken off midway (paused in the transfer manager) goes on from where it stopped, is checked and unzipped. */
    @Test
    public void brokenOffDownloadResumesThenIsCheckedAndUnzipped() throws Exception {
        StartActivity start = signIn("erin", "erin2468");
        Reports reports = listen();
        Assignment course = item("course", 303);
        final File zip = new File(FileUtils.getCourseZipPath(rec(), course));
        accept(openItem(start, "cellcast://course/303/true"));
        waitFor("the first bytes", () -> zip.length() > 0);

        FullScreenFragmentActivity manager = open(start, "cellcast://menu/downloadutility");
        ListView list = details(manager).getView().findViewById(R.id.download_list);
        pauseButton(list, "Loading dock course").performClick();
        waitFor("the pause", () -> reports.actions.contains(1) && !downloadRunning("AssignDwnld-course-303"));
        final long partial = zip.length();
        assertTrue(partial + " of " + course.getFilesize(), partial > 0 && partial < course.getFilesize());

        ToggleButton resume = pauseButton(list, "Loading dock course");
        assertTrue(resume.isChecked() && resume.isEnabled());
        resume.performClick();
        waitFor("the rest", () -> {
            assertFalse("started over", zip.exists() && zip.length() < partial);
            return reports.actions.contains(3);
        });
        assertTrue("reported as resumed", reports.actions.contains(7));
        assertEquals(serverItem("course", 303).getString("zip_hash"), rec().db.getAssignmentCalculatedHash(303, "course"));
        assertTrue(new File(FileUtils.getCourseFilesPath(rec(), course), "index.html").isFile());
        assertFalse("the zip goes once unzipped", zip.exists());
    }

    /** A package whose MD5 is not the one the gateway names is tried a few times, then given up; nothing of it stays. */
    @Test
    public void packageWithWrongMd5IsNotKept() throws Exception {
        StartActivity start = signIn("erin", "erin2468");
        Reports reports = listen();
        accept(openItem(start, "cellcast://nugget/207/true"));
        waitFor("the last try", () -> reports.actions.contains(4));
        assertEquals(String.valueOf(reports.actions), 4, reports.actions.stream().filter(a -> a == 2).count());
        assertEquals("", rec().db.getAssignmentCalculatedHash(207, "nugget"));
        assertFalse(new File(FileUtils.getAssignmentContentPath(item("nugget", 207), false, rec())).exists());
    }

    /** A package that fails just as a newer request asks it to make way still lets the newer one download. */
    @Test
    public void failedDownloadMakesWayForNewerRequest() throws Exception {
        signIn("erin", "erin2468");
        Reports reports = listen();
        AssignmentDownloadConnectionPool pool = rec().assignmentPool;
        synchronized (pool) {
            pool.addHighPriorityAssignment(item("nugget", 207));
            waitFor("the failure report", () -> waitingIn("AssignDwnld-nugget-207", "onDownloadFailed"));
            pool.addHighPriorityAssignment(item("course", 304));
        }
        waitFor("the newer download", () -> reports.actions.contains(3));
    }

    /** A Wi-Fi-only package is not offered off Wi-Fi (a warning instead of the download prompt); on Wi-Fi it downloads. */
    @Test
    public void wifiOnlyPackageWaitsForWifi() throws Exception {
        StartActivity start = signIn("erin", "erin2468");
        Reports reports = listen();
        AlertDialog warning = openItem(start, "cellcast://nugget/208/true");
        assertEquals(rec().phrases.getPhrase("wifi_download_only"), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(reports.actions.isEmpty());

        ConnectivityManager cm = rec().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        accept(openItem(start, "cellcast://nugget/208/true"));
        waitFor("the download", () -> reports.actions.contains(3));
        assertEquals(serverItem("nugget", 208).getString("asset_hash"), rec().db.getAssignmentCalculatedHash(208, "nugget"));
    }

    /** The customer's download window (enforced, closed now) refuses the user's download with a notice. */
    @Test
    public void closedDownloadWindowRefusesDownload() throws Exception {
        StartActivity start = signIn("gus", "gus24680");
        Reports reports = listen();
        accept(openItem(start, "cellcast://nugget/207/true"));
        waitFor("the notice", () -> "Downloads are only allowed during your download window. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reports.actions.isEmpty());
        assertTrue(rec().assignmentPool.getAllAssignmentDownloads().isEmpty());
    }

    /** When the customer asks for encryption, the unzipped course is kept only encrypted, and still opens. */
    @Test
    public void courseIsEncryptedAtRestAndStillOpens() throws Exception {
        StartActivity start = signIn("fay", "fay13579");
        accept(openItem(start, "cellcast://course/303/true"));
        final Intent[] play = new Intent[1];
        waitFor("the download and launch", () -> (play[0] = lastStarted()) != null);
        assertEquals("PlayCourseScreen", play[0].getStringExtra("fragment"));
        File atRest = new File(Path.CONTENT_DIRECTORY, "aes__c303/index.html");
        assertFalse("kept encrypted", new String(Files.readAllBytes(atRest.toPath()), "ISO-8859-1").contains("Loading dock course"));
        assertFalse(new File(Path.CONTENT_DIRECTORY, "303.zip").exists());
        assertEquals(serverItem("course", 303).getString("zip_hash"), rec().db.getAssignmentCalculatedHash(303, "course"));
    }
}
