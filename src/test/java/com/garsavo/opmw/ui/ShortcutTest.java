package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static com.garsavo.opmw.ui.CoursePlayerTest.http;
import static com.garsavo.opmw.ui.CoursePlayerTest.accepts;
import static com.garsavo.opmw.ui.CoursePlayerTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garsavo.opmw.R;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The custom HTML interface is served by ShortcutFragment (http 8081, WebSocket 8082, the CellCast bridge). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    ActivityController<FullScreenFragmentActivity> screen;

    @Before
    public void setUp() {
        CoursePlayerTest.storageAsOnDevice();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        CoursePlayerTest.clearStorage();
    }

    @Test
    public void htmlInterfaceIsServedWithSocketAndBridge() throws Exception {
        signIn("bob", "bob456");
        // As the home screen starts the user's interface (MainScreen: shortcut 31 is bob's; bob signs in with a token).
        Intent ui = new Intent(RuntimeEnvironment.getApplication(), FullScreenFragmentActivity.class)
                .putExtra("fragment", "ShortcutFragment").putExtra("com.garsavo.opmw.shortcutid", 31);
        screen = Robolectric.buildActivity(FullScreenFragmentActivity.class, ui).setup();
        final WebView web = screen.get().findViewById(R.id.coursebrowser);
        waitFor("the interface page", () -> {
            String u = shadowOf(web).getLastLoadedUrl();
            return u != null && u.startsWith("http://localhost:8081/");
        });
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://localhost:8081/storage/"));
        String url = shadowOf(web).getLastLoadedUrl().substring("http://localhost:8081".length());
        // the template may still be unpacking when its page is first asked for
        final String[] page = new String[1];
        waitFor("the interface page served", () -> {
            try {
                page[0] = http("http://localhost:8081", "GET", url.replaceAll("[?#].*", ""), null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return code[0] == 200;
        });
        assertTrue(page[0], page[0].contains("Classic tiles"));

        // The page's socket: the app says it is ready and who is signed in.
        final List<String> got = new CopyOnWriteArrayList<>();
        WebSocketClient ws = new WebSocketClient(new URI("ws://localhost:8082")) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { got.add(m); }
            public void onClose(int c, String r, boolean remote) { }
            public void onError(Exception e) { got.add("error " + e); }
        };
        ws.connectBlocking();
        waitFor("the socket greetings", () -> got.size() >= 2);
        ws.closeBlocking();
        assertTrue(got.toString(), got.get(0).contains("Ready"));
        assertTrue(got.toString(), got.get(1).contains("102"));

        // The bridge the page calls.
        ShortcutFragment.JavaScriptInterface jsi = (ShortcutFragment.JavaScriptInterface) shadowOf(web).getJavascriptInterface("CellCast");
        assertEquals("http://localhost:8081/", jsi.getData("cellcast://get/xapibaseurl"));
        // A note the interface posts reaches the gateway through the app's relay (its token in the onpoint-token cookie).
        http("http://localhost:8081", "POST", "/cellcast/opux/notes", "application/json", "{\"note\":\"Call the depot\"}");
        assertEquals(200, code[0]);
    }

    /**
     * The interface's server answers this device's web view at localhost, and no other device; the web view (with the
     * CellCast bridge) gives file pages no universal access: its pages come from localhost:8081.
     */
    @Test
    public void interfaceServerAndViewAreClosedToOtherOrigins() {
        signIn("bob", "bob456");
        Intent ui = new Intent(RuntimeEnvironment.getApplication(), FullScreenFragmentActivity.class)
                .putExtra("fragment", "ShortcutFragment").putExtra("com.garsavo.opmw.shortcutid", 31);
        screen = Robolectric.buildActivity(FullScreenFragmentActivity.class, ui).setup();
        waitFor("the interface server", () -> accepts("127.0.0.1", 8081));
        assertFalse(accepts("127.0.0.2", 8081));
        assertFalse(((WebView) screen.get().findViewById(R.id.coursebrowser)).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    /** A state the interface POSTs online for a stateId whose older state is still stored (POSTed offline) takes that
     *  stored one's place, so the page's next GET answers it and the sync sends it, not the older one. */
    @Test
    public void postedStateReplacesStoredState() throws Exception {
        signIn("bob", "bob456");
        com.garsavo.opmw.ApplicationState rec = (com.garsavo.opmw.ApplicationState) RuntimeEnvironment.getApplication();
        Intent ui = new Intent(RuntimeEnvironment.getApplication(), FullScreenFragmentActivity.class)
                .putExtra("fragment", "ShortcutFragment").putExtra("com.garsavo.opmw.shortcutid", 31);
        screen = Robolectric.buildActivity(FullScreenFragmentActivity.class, ui).setup();
        waitFor("the interface server", () -> accepts("127.0.0.1", 8081));
        String path = "/oplrs/rst/statements?stateId=ui-state";
        com.garsavo.opmw.TestSupport.airplaneMode(true);
        http("http://localhost:8081", "POST", path, "application/json", "{\"id\":\"ui-state\",\"timestamp\":\"2026-01-01T00:00:00Z\",\"page\":\"first\"}");
        assertEquals(200, code[0]);

        com.garsavo.opmw.TestSupport.airplaneMode(false);
        String second = "{\"id\":\"ui-state\",\"timestamp\":\"2026-01-01T00:01:00Z\",\"page\":\"second\"}";
        http("http://localhost:8081", "POST", path, "application/json", second);
        assertEquals(200, code[0]);
        assertEquals(second, http("http://localhost:8081", "GET", path, null, null));
        List<com.garsavo.opmw.constants.XAPI> rows = rec.db.getXAPIUpdates(com.garsavo.opmw.util.PrefsUtils.getUserId(rec), "ui-state");
        assertEquals(1, rows.size());
        assertEquals(second, rows.get(0).getJson());
    }
}
