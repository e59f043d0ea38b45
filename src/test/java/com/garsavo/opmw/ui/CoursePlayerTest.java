package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.constants.XAPI;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

/** A course is played through PlayCourseFragment's local web server (port 8080). */
@RunWith(RobolectricTestRunner.class)
public class CoursePlayerTest {
    /** A device keeps the app's files under /storage/emulated/0, the only tree StorageHandler serves. */
    public static final File STORAGE = new File("/storage/emulated/0");
    ActivityController<FullScreenFragmentActivity> player;

    @Before
    public void setUp() {
        storageAsOnDevice();
    }

    @After
    public void tearDown() {
        if (player != null) player.pause().stop().destroy();
        clearStorage();
    }

    /** Robolectric's external files and cache folders are moved there (the app's own files go to Android/data/...); a fresh start. */
    public static void storageAsOnDevice() {
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
    }

    public static void clearStorage() {
        // Room's database is a static that would outlive this test's application and call its observers in the next test.
        com.garsavo.opmw.db.CellCastDatabase.Companion.destroyInstance();
        deleteTree(new File(STORAGE, "Android/data/com.garsavo.opmw"));
        deleteTree(new File(STORAGE, "com.garsavo.opmw-cache"));
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Opens the item's link from home; the package is downloaded first; returns the player's intent. */
    public static Intent downloadAndOpen(StartActivity start, String link) {
        open(start, link);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] next = new Intent[1];
        waitFor("the download and launch", () -> (next[0] = lastStarted()) != null);
        return next[0];
    }

    public static int[] code = new int[1];
    public static String http(String base, String method, String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept-Encoding", "identity");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        code[0] = c.getResponseCode();
        try (InputStream in = code[0] < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Whether the port takes a connection at the address: 127.0.0.1 is this device's own; 127.0.0.2, another of this
     *  machine's addresses, stands for the device's network address, where another device would connect. */
    public static boolean accepts(String address, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static String http(String method, String path, String type, String body) throws Exception {
        return http("http://localhost:8080", method, path, type, body);
    }

    @Test
    public void courseIsPlayedFromLocalServerAndKeepsXapiPut() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        Intent play = downloadAndOpen(start, "cellcast://course/301/true");
        assertEquals("PlayCourseScreen", play.getStringExtra("fragment"));
        String url = play.getStringExtra("com.garsavo.opmw.courseurl");
        assertTrue(url, url.startsWith("/storage/"));

        player = Robolectric.buildActivity(FullScreenFragmentActivity.class, play).setup();
        WebView web = player.get().findViewById(R.id.coursebrowser);
        assertEquals("http://localhost:8080" + url + "?endpoint=http%3A%2F%2Flocalhost%3A8080%2Foplrs%2Frst%2F",
                shadowOf(web).getLastLoadedUrl());
        // The page's first request, as the WebView makes it.
        String page = http("GET", url, null, null);
        assertEquals(200, code[0]);
        assertTrue(page, page.contains("<"));

        // An xAPI PUT from the course is kept (offline) for the next sync, and the course's GET of it is answered locally.
        com.garsavo.opmw.TestSupport.airplaneMode(true);
        String stmt = "{\"id\":\"c7-stmt\",\"timestamp\":\"2026-01-01T00:00:00Z\",\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/experienced\"}}";
        http("PUT", "/oplrs/rst/statements?statementId=c7-stmt", "application/json", stmt);
        assertEquals(204, code[0]);
        List<XAPI> rows = rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), "c7-stmt");
        assertEquals(1, rows.size());
        assertEquals("PUT", rows.get(0).getMethod());
        assertEquals(stmt, http("GET", "/oplrs/rst/statements?stateId=c7-stmt", null, null));
        // Online, the next sync hands it to the record store (the course's GET then reaches it there).
        com.garsavo.opmw.TestSupport.airplaneMode(false);
        syncNow(start);
        assertTrue(rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), "c7-stmt").isEmpty());
        assertTrue(http("GET", "/oplrs/rst/statements?stateId=c7-stmt", null, null).contains("\"c7-stmt\""));

        // StorageHandler serves existing files under /storage only.
        String dir = url.substring(0, url.lastIndexOf('/'));
        http("GET", dir + "/missing.html", null, null);
        assertEquals(404, code[0]);
        http("GET", dir + "/..%2F..%2F..%2F..%2F..%2F..%2F..%2F..%2F..%2Fetc%2Fhostname", null, null);
        assertEquals(404, code[0]);
        http("GET", dir + "/favicon.ico", null, null);
        assertEquals(404, code[0]);
    }

    /** Offline, a batch of statements POSTed as a JSON array is kept for the next sync, and statements sent as JSON
     *  with a charset are kept under their ids. */
    @Test
    public void offlineStatementBatchIsKept() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        player = Robolectric.buildActivity(FullScreenFragmentActivity.class, downloadAndOpen(start, "cellcast://course/301/true")).setup();
        com.garsavo.opmw.TestSupport.airplaneMode(true);
        String batch = "[{\"id\":\"c7-a\",\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/experienced\"}},"
                + "{\"id\":\"c7-b\",\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/experienced\"}}]";
        http("POST", "/oplrs/rst/statements", "application/json", batch);
        assertEquals(200, code[0]);
        List<XAPI> rows = rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec));
        assertEquals(1, rows.size());
        assertEquals(batch, rows.get(0).getJson());

        http("PUT", "/oplrs/rst/statements?statementId=c7-put", "application/json; charset=UTF-8", "{\"id\":\"c7-put\"}");
        http("POST", "/oplrs/rst/statements", "application/json; charset=UTF-8", "{\"id\":\"c7-post\"}");
        assertEquals(1, rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), "c7-put").size());
        assertEquals(1, rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), "c7-post").size());
    }

    /** A state the course POSTs for a stateId whose older state is still stored replaces it: offline it is kept in its
     *  place (and the course's GET answers it), online the sync sends it, and the older one is not sent. */
    @Test
    public void postedStateReplacesStoredState() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        player = Robolectric.buildActivity(FullScreenFragmentActivity.class, downloadAndOpen(start, "cellcast://course/301/true")).setup();
        com.garsavo.opmw.TestSupport.airplaneMode(true);
        String path = "/oplrs/rst/statements?stateId=c7-state";
        http("POST", path, "application/json", "{\"id\":\"c7-state\",\"timestamp\":\"2026-01-01T00:00:00Z\",\"page\":\"first\"}");
        String second = "{\"id\":\"c7-state\",\"timestamp\":\"2026-01-01T00:01:00Z\",\"page\":\"second\"}";
        http("POST", path, "application/json", second);
        assertEquals(200, code[0]);
        List<XAPI> rows = rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), "c7-state");
        assertEquals(1, rows.size());
        assertEquals(second, rows.get(0).getJson());
        assertEquals(second, http("GET", path, null, null));

        com.garsavo.opmw.TestSupport.airplaneMode(false);
        waitFor("the running sync", () -> !com.garsavo.opmw.util.SyncUtils.isSyncing());
        http("POST", path, "application/json", "{\"id\":\"c7-state\",\"timestamp\":\"2026-01-01T00:02:00Z\",\"page\":\"third\"}");
        assertEquals(200, code[0]);
        waitFor("the stored state sent", () -> rec.db.getXAPIUpdates(PrefsUtils.getUserId(rec), "c7-state").isEmpty());
        String lrs = http("GET", path, null, null);
        assertTrue(lrs, lrs.contains("third") && !lrs.contains("second") && !lrs.contains("first"));
    }

    /** A cmi5 course of two lessons opens its first unfinished lesson, with its registration, under the lessons' menu. */
    @Test
    public void cmi5CourseOpensFirstLessonWithMenu() {
        Intent play = downloadAndOpen(signIn("erin", "erin2468"), "cellcast://course/304/true");
        String url = play.getStringExtra("com.garsavo.opmw.courseurl");
        assertTrue(url, url.endsWith("/lifting.html"));
        player = Robolectric.buildActivity(FullScreenFragmentActivity.class, play).setup();
        WebView web = player.get().findViewById(R.id.coursebrowser);
        String page = new String(java.util.Base64.getDecoder().decode(shadowOf(web).getLastLoadData().data), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("src=\"http://localhost:8080" + url + "?endpoint=http%3A%2F%2Flocalhost%3A8080%2Foplrs%2Frst%2F&registration="));
        assertTrue(page, page.contains("<input type=\"checkbox\"") && page.contains("loadAu('http://localhost:8080/forklifts.html?"));
    }

    /**
     * The course's server answers this device's web view at localhost, and no other device; the web view (with the
     * CellCast bridge) gives file pages no universal access and loads no insecure content into secure pages.
     */
    @Test
    public void courseServerAndViewAreClosedToOtherOrigins() {
        player = Robolectric.buildActivity(FullScreenFragmentActivity.class, downloadAndOpen(signIn("alice", "alice123"), "cellcast://course/301/true")).setup();
        assertTrue(accepts("127.0.0.1", 8080));
        assertFalse(accepts("127.0.0.2", 8080));
        WebSettings settings = ((WebView) player.get().findViewById(R.id.coursebrowser)).getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }
}
