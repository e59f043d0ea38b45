package com.garsavo.opmw.ui;

import static com.garsavo.opmw.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.ContentTestSupport;
import com.garsavo.opmw.R;
import com.garsavo.opmw.TestSupport;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.db.DB;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.SyncUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign in with SSO (registration code ACMESSO, user dave) through AuthWebView and its nonce URL;
 * token authentication (code ACMETOK, user bob) through TokenAuthenticationFragment.
 * A WebView renders nothing under Robolectric: the test loads the page the app's WebView was given
 * from the stand-in, posts its sign-in form, and hands the server's redirect to the app's own
 * WebViewClient, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoTokenTest {
    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** Registration with an SSO code: the sign-in page's nonce URL logs the device in as "openid" and goes home. */
    @Test
    public void ssoRegistrationWithNonce() throws Exception {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink("ACMESSO")).get();
        Intent web = TestSupport.nextStarted(30000, AuthWebView.class);
        assertNotNull("no SSO page; started: " + TestSupport.started, web);
        AuthWebView auth = Robolectric.buildActivity(AuthWebView.class, web).setup().get();
        WebView view = auth.findViewById(R.id.webview);

        String nonceUrl = signIn(shadowOf(view).getLastLoadedUrl(), "dave", "ssoonly1");
        assertTrue(nonceUrl, nonceUrl.contains("/opmgw/nonce/"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, nonceUrl));
        assertTrue(auth.isFinishing());
        shadowOf(start).receiveResult(web, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());

        Intent login = TestSupport.nextStarted(10000, LoginScreen.class);
        assertNotNull("the nonce was not handed on; started: " + TestSupport.started, login);
        Robolectric.buildActivity(LoginScreen.class, login).setup();
        assertNotNull("home never reached; started: " + TestSupport.started,
                TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
        ApplicationState rec = app();
        assertEquals("openid", PrefsUtils.getUsername(rec));
        assertEquals(Uri.parse(nonceUrl).getPathSegments().get(2), PrefsUtils.getNonce(rec));
        assertEquals(TestSupport.GATEWAY, PrefsUtils.getServer(rec));
        assertTrue(rec.db.getBooleanCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_use_sso", false));
        assertEquals("Dave Diaz", rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec), "cust_pref_sso_name", ""));
    }

    /** Cancelling the SSO page fails the registration: the device stays unregistered. */
    @Test
    public void ssoCancelled() {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink("ACMESSO")).get();
        Intent web = TestSupport.nextStarted(30000, AuthWebView.class);
        AuthWebView auth = Robolectric.buildActivity(AuthWebView.class, web).setup().get();
        auth.findViewById(R.id.openid_cancel).performClick();
        assertTrue(shadowOf(auth).getResultIntent().getBooleanExtra("stop", false));
        shadowOf(start).receiveResult(web, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        TestSupport.idle();
        assertNotNull("no SSO failure shown", start.getSupportFragmentManager().findFragmentByTag("dialog28"));
        assertTrue(start.findViewById(R.id.register).isEnabled());
        assertNull(TestSupport.nextStarted(1000, LoginScreen.class, FullScreenFragmentActivity.class, FragmentLayout.class));
    }

    /** Token registration: the SSO result URL stores the user's token, tokens are used, the first sync goes home. */
    @Test
    public void tokenRegistration() throws Exception {
        String token = registerWithToken("ACMETOK", "bob", "bob456");
        ApplicationState rec = app();
        // the stored value: PrefsUtils' static copy can be overwritten by a previous test's late login thread
        assertEquals(token, rec.appPrefs.getString("token", ""));
        assertEquals(102, PrefsUtils.getUserId(rec));
        assertTrue(SessionUtils.isAuthUsingTokens(rec));
        assertEquals(token, rec.db.getUserById(102).getToken());
    }

    /** After a log-out the next start signs in on the SSO page again with the stored token and renews it. */
    @Test
    public void tokenRenewedAtNextStart() throws Exception {
        String first = registerWithToken("ACMETOK", "bob", "bob456");
        TestSupport.openHome(home);
        String renewed = Uri.parse(signInOnTokenPage(tokenPage(logOutAndStart()), "bob", "bob456")).getQueryParameter("token");
        assertNotNull("home never reached; started: " + TestSupport.started,
                TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class));
        assertNotEquals(first, renewed);
        assertEquals(renewed, app().appPrefs.getString("token", ""));
        assertEquals(renewed, app().db.getUserById(102).getToken());
    }

    /** A token user's package downloads run on a transaction token of the SSO service, ended once the queue is empty. */
    @Test
    public void transactionToken() throws Exception {
        Set<String> seen = ConcurrentHashMap.newKeySet();
        Thread watch = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                String tx = ApplicationState.readTransactionToken(app());
                if (tx != null && !tx.isEmpty()) seen.add(tx);
            }
        });
        watch.start();
        try {
            registerWithToken("ACMETOK", "bob", "bob456");
            ApplicationState rec = app();
            FragmentActivity screen = (FragmentActivity) TestSupport.openHome(home);
            assertTrue(TestSupport.waitFor(() -> !SyncUtils.isSyncing(), 30000));
            ContentTestSupport.open(screen, "cellcast://course/301/true");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Assignment course = rec.db.getUserAssignment(102, 301, "course");
            assertTrue("the course never arrived", TestSupport.waitFor(() -> new File(FileUtils.getCourseFilesPath(rec, course), "index.html").isFile(), 60000));
            assertFalse("no transaction token", seen.isEmpty());
            assertTrue("no transaction token was ended", TestSupport.waitFor(() -> seen.stream().anyMatch(tx ->
                    status("https://" + TestSupport.GATEWAY + "/opmgw/rst/state/" + rec.getTempUK(true, tx, null)) == 401), 30000));
        } finally {
            watch.interrupt();
        }
    }

    /** A transaction token that could not be had offline is asked for again once the device is back online. */
    @Test
    public void transactionTokenAskedAgainAfterFailure() throws Exception {
        registerWithToken("ACMETOK", "bob", "bob456");
        ApplicationState rec = app();
        assertTrue(TestSupport.waitFor(() -> !SyncUtils.isSyncing(), 30000));
        rec.resetTransactionToken();
        TestSupport.airplaneMode(true);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        rec.getTransactionToken();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(10000);
        TestSupport.airplaneMode(false);
        assertTrue("no token asked for again", TestSupport.waitFor(() -> rec.getTransactionToken() != null, 10000));
    }

    private static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The user logs out from home (cellcast://action/logout), once its sync ended, and the app starts again. */
    static StartActivity logOutAndStart() {
        ApplicationState rec = app();
        assertTrue(TestSupport.waitFor(() -> !SyncUtils.isSyncing(), 30000));
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/logout"), rec, rec.getActiveActivity());
        Intent start = TestSupport.nextStarted(10000, StartActivity.class);
        assertNotNull("no restart; started: " + TestSupport.started, start);
        return Robolectric.buildActivity(StartActivity.class, start).setup().get();
    }

    /** Only the SSO and gateway hosts may deliver a result; cancel ends the page with "stop". */
    @Test
    public void tokenResultOnlyFromKnownHost() throws Exception {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink("ACMETOK")).get();
        TokenAuthenticationFragment page = tokenPage(start);
        WebView view = page.getView().findViewById(R.id.webview);
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://evil.example/opops/opopsresult?result=OK&uid=102&token=forged"));
        TestSupport.idle();
        assertFalse("forged".equals(PrefsUtils.getToken(app())));

        page.getView().findViewById(R.id.openid_cancel).performClick();
        assertTrue(start.isFinishing());
        assertTrue(shadowOf(start).getResultIntent().getBooleanExtra("stop", false));
    }

    /** The home screen registerWithToken reached. */
    static Intent home;

    /**
     * Registers with a token registration code from the launcher: signs in on the SSO page the
     * launcher shows and waits for home. Returns the token of the result URL.
     */
    public static String registerWithToken(String code, String user, String password) throws Exception {
        TestSupport.agreeEula();
        StartActivity start = TestSupport.launch(TestSupport.registerLink(code)).get();
        String result = signInOnTokenPage(tokenPage(start), user, password);
        home = TestSupport.nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class);
        assertNotNull("home never reached; started: " + TestSupport.started, home);
        assertTrue(DB.databaseExists(app()));
        return Uri.parse(result).getQueryParameter("token");
    }

    /** The token sign-in page the launcher shows. */
    public static TokenAuthenticationFragment tokenPage(StartActivity start) {
        assertTrue("no token sign-in page", TestSupport.waitFor(() -> {
            Fragment f = start.getSupportFragmentManager().findFragmentById(R.id.frame);
            return f instanceof TokenAuthenticationFragment && f.getView() != null;
        }, 30000));
        return (TokenAuthenticationFragment) start.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Signs in on the token page and hands the result URL to its WebViewClient; returns that URL. */
    public static String signInOnTokenPage(TokenAuthenticationFragment page, String user, String password) throws Exception {
        WebView view = page.getView().findViewById(R.id.webview);
        String result = signIn(shadowOf(view).getLastLoadedUrl(), user, password);
        assertTrue(result, result.contains("/opops/opopsresult?result=OK"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, result));
        return result;
    }

    /**
     * What the WebView does with the stand-in's sign-in page at url: loads it, submits its form with
     * the user's name and password, and returns where the server redirects to (at once when the
     * page redirects without a form).
     */
    static String signIn(String url, String user, String password) throws Exception {
        assertNotNull("the page loaded nothing", url);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setInstanceFollowRedirects(false);
        if (page.getResponseCode() == 302) {
            return page.getHeaderField("Location");  // the user is known to the SSO service already
        }
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher form = Pattern.compile("action='([^']*)'").matcher(html);
        assertTrue("no sign-in form at " + url + ": " + html, form.find());
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), form.group(1)).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }
}
