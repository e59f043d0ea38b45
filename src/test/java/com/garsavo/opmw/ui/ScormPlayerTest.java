package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static com.garsavo.opmw.ui.CoursePlayerTest.accepts;
import static com.garsavo.opmw.ui.CoursePlayerTest.downloadAndOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garsavo.opmw.R;
import com.garsavo.opmw.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** A SCORM course is played through PlayScormFragment's local HTTPS server (port 8080). */
@RunWith(RobolectricTestRunner.class)
public class ScormPlayerTest {
    ActivityController<FullScreenFragmentActivity> player;

    @Before
    public void setUp() {
        CoursePlayerTest.storageAsOnDevice();
    }

    @After
    public void tearDown() {
        if (player != null) player.pause().stop().destroy();
        // As ShortcutFragment does on leaving: the SCORM server's socket is let go only when AsyncServer's selector runs again.
        com.koushikdutta.async.AsyncServer.getDefault().stop();
        CoursePlayerTest.clearStorage();
    }

    /** GET over HTTPS as the page does: the server's certificate must be signed by the app's own (onReceivedSslError). */
    static int code;
    static String get(String url) throws Exception {
        final X509Certificate app = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(StringUtils.Companion.getSimpleselfkeyCert().getBytes()));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
                try { c[0].verify(app.getPublicKey()); } catch (Exception e) { throw new CertificateException(e); }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((h, s) -> "localhost".equals(h));
        code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void scormCourseIsServedOverLocalHttps() throws Exception {
        StartActivity start = signIn("bob", "bob456");
        Intent play = downloadAndOpen(start, "cellcast://scorm/401/true");
        assertEquals("PlayScormScreen", play.getStringExtra("fragment"));
        String course = play.getStringExtra("com.garsavo.opmw.courseurl");

        player = Robolectric.buildActivity(FullScreenFragmentActivity.class, play).setup();
        final WebView web = player.get().findViewById(R.id.coursebrowser);
        waitFor("the launch page", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(web).getLastLoadedUrl() != null;
        });
        String startPage = new File(course).getParent() + "/start.html";
        assertEquals("https://localhost:8080" + startPage, shadowOf(web).getLastLoadedUrl());

        // The launch page the fragment wrote, with the SCORM API script, and the SCO it starts.
        String page = get("https://localhost:8080" + startPage);
        assertEquals(200, code);
        assertTrue(page, page.contains("op_lms_api.js"));
        get("https://localhost:8080" + course);
        assertEquals(200, code);
        // Files outside the course and the content folder are not served.
        get("https://localhost:8080/etc/hostname");
        assertEquals(404, code);

        // An SCO's commit reaches the app's bridge as the served scripts send it (updateData: "opscorm=" and the 1.2 values);
        // the next sync gives the gateway the SCO's status, which the app sends as its code (2: completed).
        ((PlayScormFragment.JSInterface) shadowOf(web).getJavascriptInterface("JStoJ")).onSave("opscorm="
                + URLEncoder.encode("{\"cmi.core.lesson_status\":\"completed\",\"cmi.core.score.raw\":\"90\"}", "UTF-8"));
        syncNow(start);
        assertEquals(2, serverItem("scorm", 401).getInt("status"));
    }

    /**
     * The SCORM course's server answers this device's web view at localhost, and no other device; the web view (with
     * the CellCast bridge) gives file pages no universal access and loads no insecure content into secure pages.
     */
    @Test
    public void scormServerAndViewAreClosedToOtherOrigins() {
        player = Robolectric.buildActivity(FullScreenFragmentActivity.class, downloadAndOpen(signIn("bob", "bob456"), "cellcast://scorm/401/true")).setup();
        waitFor("the course server", () -> accepts("127.0.0.1", 8080));
        assertFalse(accepts("127.0.0.2", 8080));
        WebSettings settings = ((WebView) player.get().findViewById(R.id.coursebrowser)).getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }
}
