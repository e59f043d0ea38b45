/*
 * Tests the slide-show path end to end: sign in, open item 230 from a cellcast link, confirm the
 * download, then drive the Launcher activity that the app starts. Progress is seen by polling the
 * static Launcher.m_gc.m_ip through pausedOnSlide, so the player's own thread and the test meet
 * only through that static and waitFor. The second test builds the Launcher straight from an
 * intent and tears it down at once, then runs the main looper past its delayed work.
 */
package com.garsavo.opmw.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.impatica.core.ImIplayer;
import com.garsavo.opmw.impatica.ui.Launcher;
import com.garsavo.opmw.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {

    /** The stand-in's slide n waits for a key at frame 2n. */
    private static boolean pausedOnSlide(int slide) {
        // m_gc is null before the player starts and after it ends, so this check lets waitFor keep
        // polling instead of throwing.
        ImIplayer ip = Launcher.m_gc == null ? null : Launcher.m_gc.m_ip;
        // For example, slide 3 matches only while the frame label is 6 and the player is paused
        // waiting for a key; passing through frame 6 without stopping does not count.
        return ip != null && ip.currentFrameLabel == 2 * slide && ip.m_pausestate == ImIplayer.PAUSEKEY;
    }

    /** The slide show is downloaded and opens in the player; "next" and "previous" move one slide, and leaving keeps that slide as the bookmark. */
    @Test
    public void slideShowPlaysAndKeepsItsPlace() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        open(start, "cellcast://nugget/230/true");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] play = new Intent[1];
        // The intent is stored in a one-element array because a lambda can only capture
        // effectively final locals.
        waitFor("the download and launch", () -> (play[0] = lastStarted()) != null);
        assertEquals(String.valueOf(play[0].getExtras()), Launcher.class.getName(), play[0].getComponent().getClassName());
        // A partial download fails here, because the file's length must equal the server's
        // asset_filesize.
        assertEquals(serverItem("nugget", 230).getInt("asset_filesize"), new File(play[0].getStringExtra("com.garsavo.opmw.filename")).length());

        ActivityController<Launcher> player = Robolectric.buildActivity(Launcher.class, play[0]).setup();
        final int[] shown = new int[1];
        // The first slide shown may be 1 or 2, and the assignment records which one is checked. If
        // slide 1 matches, short-circuiting keeps shown at 1; otherwise shown stays 2 for the next
        // poll.
        waitFor("a slide", () -> pausedOnSlide(shown[0] = 1) || pausedOnSlide(shown[0] = 2));
        shadowOf(player.get()).clickMenuItem(R.id.next);
        // If shown is 1, this waits for frame 4, which is slide 2.
        waitFor("the next slide", () -> pausedOnSlide(shown[0] + 1));
        shadowOf(player.get()).clickMenuItem(R.id.previous);
        waitFor("the slide before it", () -> pausedOnSlide(shown[0]));
        Thread.sleep(300); // the player's thread takes the slide as its bookmark once it has drawn it
        player.pause().stop().destroy();
        // The bookmark holds the frame label, so returning to slide 1 must store 2.
        assertEquals(2 * shown[0], rec.db.getUserAssignmentBookmark(PrefsUtils.getUserId(rec), 230, "nugget"));
    }

    /** Leaving the player at once (before its 250 ms orientation check) must not crash the app. */
    @Test
    public void leavingThePlayerAtOnce() {
        signIn("alice", "alice123");
        Intent play = new Intent(RuntimeEnvironment.getApplication(), Launcher.class)
                .putExtra("com.garsavo.opmw.filename", new File(RuntimeEnvironment.getApplication().getCacheDir(), "230.imp").getPath())
                .putExtra("com.garsavo.opmw.nuggetid", 230);
        Robolectric.buildActivity(Launcher.class, play).setup().pause().stop().destroy();
        // Running the looper 300 ms past setup lets the delayed orientation check fire after
        // destroy; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
