/*
 * Starts the app the way Android does: it reads the launch intent from the manifest, builds
 * StartActivity, and checks that a fresh install goes to OnPointOnboarding. It then draws that
 * screen into a PNG. Native graphics mode makes the drawn bitmap hold real pixels.
 */
package com.garsavo.opmw.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The start, as Android does it: the application class and the launcher that the manifest names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** A new install opens the onboarding; the screen is left in target/screenshots/start.png. */
    @Test
    public void newInstallGoesToOnboarding() throws Exception {
        // Android log output goes to stdout, so the start's logging appears in the test output.
        ShadowLog.stream = System.out;
        // The launch intent comes from the package manager, which checks the manifest's launcher
        // entry rather than a class the test picks.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garsavo.opmw");
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // Tasks posted to the main thread run here, before the started intent is read.
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(OnPointOnboarding.class.getName(), next.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(OnPointOnboarding.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        screenshot(onboarding, "start");
    }

    /**
     * The decor view is measured and laid out at a fixed 480 by 800 px before drawing. Without
     * this it has zero size and the bitmap would stay blank.
     */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // mkdirs returns false when the folder already exists, and that case is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
