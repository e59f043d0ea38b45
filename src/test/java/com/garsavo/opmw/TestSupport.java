package com.garsavo.opmw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.connection.TransferService;
import com.garsavo.opmw.sync_engine.SyncManager;
import com.garsavo.opmw.ui.FragmentLayout;
import com.garsavo.opmw.ui.FullScreenFragmentActivity;
import com.garsavo.opmw.ui.OnPointOnboarding;
import com.garsavo.opmw.ui.OnboardEula;
import com.garsavo.opmw.ui.StartActivity;
import com.garsavo.opmw.util.Eula;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SessionUtils;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Steps that several tests share: a clean start, the user's EULA consent, waiting for the app's own
 * threads, following started activities, and "register this device with a code and reach home"
 * against the server stand-in (stubs/server, data in stubs/server/data).
 */
public final class TestSupport {
    /** Registration codes of stubs/server/data/registrations.json. */
    public static final String CODE_ALICE = "ACME1";          // user alice, server sends the password
    public static final String CODE_BOB_PASSWORD = "ACME2";   // user bob, code + password "bob456"
    public static final String CODE_CAROL = "ACME3";          // user carol, no password sent, GDPR required
    public static final String CODE_GROUP = "ACMEGRP";        // shared device group 10
    public static final String GATEWAY = "gateway.example";

    /** Every activity start seen by nextStarted, in order. */
    public static final List<Intent> started = new ArrayList<>();
    /** Homes opened by openHome: reset() destroys them, so that a custom interface's server on 8081 is let go. */
    static final List<ActivityController<? extends Activity>> homes = new ArrayList<>();

    private TestSupport() {
    }

    public static ApplicationState app() {
        return (ApplicationState) RuntimeEnvironment.getApplication();
    }

    /**
     * The app keeps values in statics that outlive Robolectric's fresh application per test
     * (PrefsUtils caches, the EULA preferences, EventBus subscribers): forget them.
     */
    public static void reset() {
        nullStatics(PrefsUtils.class);
        nullStatics(Eula.class);
        Settings.DEVICE_OS_CODE = "android";
        setStatic(Connector.class, "connectivityManager", null);
        setStatic(OnboardEula.class, "eula_agreed", false);
        setStatic(OnboardEula.class, "successfullyDownloadedEula", false);
        setStatic(OnboardEula.class, "preferences", null);
        setStatic(OnPointOnboarding.class, "showAccept", false);
        setStatic(SessionUtils.class, "failedLogins", 0);
        setStatic(SessionUtils.class, "tokenReauthInitiated", false);
        setStatic(SessionUtils.class, "SESSION_PASSWORD", "");
        // the DB's preference cache is static and keyed by name alone; the group device's idle check is static too
        setStatic(com.garsavo.opmw.db.DB.class, "customerPreferenceCache", new java.util.HashMap<String, String>());
        setStatic(ApplicationState.class, "runCheck", null);
        setStatic(ApplicationState.class, "checkUserActivityTimeout", null);
        // a shortcut download that a previous test's application never finished blocks every later one
        setStatic(com.garsavo.opmw.sync_engine.Downloader.class, "downloadComplete", true);
        // a previous test's sync can wait for good on a preferences write that Robolectric's teardown
        // dropped, holding the sync lock: interrupted, commit() gives up and the sync ends
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("SyncThread".equals(t.getName())) t.interrupt();
        }
        EventBus.clearCaches();
        try {
            Field f = EventBus.class.getDeclaredField("defaultInstance");
            f.setAccessible(true);
            f.set(null, TestApplicationState.eventBus());
        } catch (Exception ignored) {
        }
        started.clear();
        for (ActivityController<? extends Activity> home : homes) {
            try {
                home.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        homes.clear();
    }

    /** Before each test: reset(), and the app's services bound as the system would bind them. */
    public static void setUp() {
        reset();
        bind(TransferService.class);
        bind(SyncManager.class);
    }

    /** Robolectric binds no service by itself: hand the app the binder the system would. */
    static void bind(Class<? extends Service> type) {
        Intent intent = new Intent(app(), type);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), service.onBind(intent));
    }

    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception ignored) {
        }
    }

    static void nullStatics(Class<?> c) {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                try {
                    f.setAccessible(true);
                    f.set(null, null);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /** The user accepted the EULA earlier (what OnboardEula stores on acceptance). */
    public static void agreeEula() {
        app().getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
    }

    /** Runs the main looper (and its clock) until cond holds or timeoutMs of real time passed. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next started activity of one of the given classes (others are kept in started), or null. */
    public static Intent nextStarted(long timeoutMs, Class<?>... classes) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.add(i);
                for (Class<?> c : classes) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                        found[0] = i;
                        return true;
                    }
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    public static ActivityController<StartActivity> launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(app(), StartActivity.class);
        }
        intent.setClass(app(), StartActivity.class);
        return Robolectric.buildActivity(StartActivity.class, intent).setup();
    }

    /** A registration link as the QR code or a mail carries it: cellcast://register/CODE. */
    public static Intent registerLink(String code) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("cellcast://register/" + code));
    }

    /**
     * Registers this device with a code that needs nothing typed (e.g. ACME1) through the launcher's
     * registration screen, and waits until the loading screen sends it home. Returns the home intent.
     */
    public static Intent registerAndReachHome(String code) {
        agreeEula();
        launch(registerLink(code));
        return nextStarted(60000, FullScreenFragmentActivity.class, FragmentLayout.class);
    }

    /** Opens the home screen the app started (phone: FullScreenFragmentActivity with its pending fragment). */
    public static Activity openHome(Intent home) {
        Class<? extends Activity> c = home.getComponent().getClassName().equals(FragmentLayout.class.getName())
                ? FragmentLayout.class : FullScreenFragmentActivity.class;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, home).setup();
        homes.add(controller);
        return controller.get();
    }

    /**
     * Types the given texts into the text fields of the dialog on screen (in order) and presses its
     * positive button. Returns false when no dialog shows.
     */
    public static boolean answerDialog(String... texts) {
        if (!waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000)) {
            return false;
        }
        Dialog d = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(d.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length && i < fields.size(); i++) {
            fields.get(i).setText(texts[i]);
        }
        d.findViewById(android.R.id.button1).performClick();
        idle();
        return true;
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The device goes offline (airplane mode) or back online. */
    public static void airplaneMode(boolean on) {
        android.provider.Settings.Global.putInt(app().getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
    }

    /** Idles until the main looper has nothing left to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
