package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.connection.ApplicationDownloadEvent;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The loading screen's first sync and its GDPR gate. (The sync-to-home path runs in every
 * registration test.) carol (code ACME3, no password sent) must affirm GDPR before home.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void gdprAffirmationHoldsHome() throws Exception {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink(TestSupport.CODE_CAROL)).get();
        // the server sends no password: the user types it
        assertTrue("no password prompt", TestSupport.answerDialog("carol789"));
        WebView[] page = new WebView[1];
        assertTrue("no GDPR page; started: " + TestSupport.started, TestSupport.waitFor(() -> {
            Fragment f = start.getSupportFragmentManager().findFragmentByTag("dialog50");
            page[0] = f instanceof GDPRAcceptanceCheckDialog && f.getView() != null ? f.getView().findViewById(R.id.webview) : null;
            return page[0] != null && shadowOf(page[0]).getLastLoadedUrl() != null;
        }, 60000));
        // the page opens with the session token validate gave the password user
        String url = shadowOf(page[0]).getLastLoadedUrl();
        assertEquals(url, 200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        ApplicationState rec = app();
        // the first sync has run (user and environment stored), but home waits for the affirmation
        assertEquals("carol", PrefsUtils.getUsername(rec));
        assertEquals("On", rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_gdpr_enabled", "Off"));
        assertNull(TestSupport.nextStarted(2000, FullScreenFragmentActivity.class, FragmentLayout.class));
    }

    /** A shortcut download that failed for good says so on the loading screen. */
    @Test
    public void shortcutDownloadFailureShown() {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink(TestSupport.CODE_CAROL)).get();
        assertTrue("no password prompt", TestSupport.answerDialog("carol789"));
        assertTrue("no loading screen", TestSupport.waitFor(() -> start.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof LoadingFragment, 60000));
        LoadingFragment loading = (LoadingFragment) start.getSupportFragmentManager().findFragmentById(R.id.frame);
        loading.onFileDownloadHandler(new ApplicationDownloadEvent(4, new DownloadFile(1, "shortcut", "shortcut", null, 0)));
        TestSupport.idle();
        assertEquals(app().phrases.getPhrase("file_download_permanently_failed"),
                ((TextView) loading.getView().findViewById(R.id.error_detail)).getText().toString());
    }
}
