package com.garsavo.opmw;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.connection.TransferService;
import com.garsavo.opmw.sync_engine.SyncManager;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.ui.FullScreenFragmentActivity;
import com.garsavo.opmw.ui.StartActivity;
import com.garsavo.opmw.util.Eula;
import com.garsavo.opmw.util.IntentUtils;
import com.garsavo.opmw.util.SyncUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the content and sync tests share: a device on which the user signed in before is started
 * from the launcher (it validates, syncs and goes home), and screens are opened by the cellcast://
 * links the home screen's HTML interface sends.
 */
public final class ContentTestSupport {
    public static final String SERVER = "gateway.example";

    /** Starts the launcher as the user who signed in on this device before; returns once the first sync ended. */
    public static StartActivity signIn(String user, String password) {
        reset();
        final ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        Eula.acceptEula(rec.getSharedPreferences("eula", Context.MODE_PRIVATE));
        StartActivity.saveCredentials(0, 0, user, password, SERVER, true, rec);
        TestSupport.bind(TransferService.class);
        TestSupport.bind(SyncManager.class);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor("the first sync", () -> SyncUtils.getLastLoginTime(rec) != -1 && !SyncUtils.isSyncing());
        lastStarted();
        return start;
    }

    /**
     * The app keeps values in statics that outlive Robolectric's fresh application per test: forget them
     * (and the view model factory, which else hands OPViewModel the first test's application).
     */
    private static void reset() {
        TestSupport.reset();
        TestSupport.nullStatics(ViewModelProvider.AndroidViewModelFactory.class);
    }

    /** Follows a cellcast:// link from the activity and returns the screen it started. */
    public static FullScreenFragmentActivity open(FragmentActivity from, String link) {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        IntentUtils.handleCellCastProtocolLinks(Uri.parse(link), rec, from);
        ShadowLooper.idleMainLooper();
        FullScreenFragmentActivity screen = Robolectric.buildActivity(FullScreenFragmentActivity.class, lastStarted()).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The last screen the app started since the previous call (null when none). */
    public static Intent lastStarted() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    public static Fragment details(FragmentActivity screen) {
        ShadowLooper.idleMainLooper();
        return screen.getSupportFragmentManager().findFragmentById(R.id.details);
    }

    /** The screen's details fragment once it is of the given class. */
    public static <T extends Fragment> T shown(FragmentActivity screen, Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(details(screen)));
        return type.cast(details(screen));
    }

    /** "Sync now" from the home screen; returns when that sync ended. */
    public static void syncNow(FragmentActivity from) {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        waitFor("the running sync", () -> !SyncUtils.isSyncing());
        final long before = SyncUtils.getLastLoginTime(rec);
        IntentUtils.handleCellCastProtocolLinks(Uri.parse("cellcast://action/sync"), rec, from);
        waitFor("the sync", () -> SyncUtils.getLastLoginTime(rec) != before && !SyncUtils.isSyncing());
    }

    /** The item as the gateway holds it for the signed-in user (null when it is not assigned). */
    public static JSONObject serverItem(String type, int id) throws Exception {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        JSONObject delta = get(Request.getSyncItemURL(rec, type, id));
        for (Iterator<String> keys = delta.keys(); keys.hasNext(); ) {
            JSONObject section = delta.optJSONObject(keys.next());
            if (section == null) continue;
            for (Iterator<String> k = section.keys(); k.hasNext(); ) {
                String name = k.next();
                if (name.endsWith("_changed")) return section.getJSONArray(name).getJSONObject(0);
            }
        }
        return null;
    }

    public static JSONObject get(String url) throws Exception {
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        ValueHolder<Integer> code = new ValueHolder<Integer>(200);
        String body = rec.connector.downloadString(url, code, 0, true);
        return new JSONObject(body == null || body.isEmpty() ? "{}" : body);
    }

    /** Whether a thread whose name starts so is in (or waits to enter) the method. */
    public static boolean waitingIn(String thread, String method) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey().getName().startsWith(thread))
                for (StackTraceElement f : e.getValue()) if (f.getMethodName().equals(method)) return true;
        return false;
    }

    /** Idles the main looper until the condition holds (real threads do the network work). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
