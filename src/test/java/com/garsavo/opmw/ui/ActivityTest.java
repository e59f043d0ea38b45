/*
 * Signs in, opens activity 801 by its link and completes it with a unique comment and an evidence
 * file handed back from my media, then polls the server until both arrive. Storage is set up and
 * cleared through CoursePlayerTest's helpers, and the evidence file is deleted after each run.
 */
package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** An activity is opened from its overview, done with a comment and an uploaded evidence file. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    /**
     * Kept in a field so tearDown can delete it even when the test fails; it stays null if the
     * failure comes before the file is made.
     */
    File evidence;

    @Before
    public void setUp() {
        CoursePlayerTest.storageAsOnDevice();
    }

    @After
    public void tearDown() {
        CoursePlayerTest.clearStorage();
        if (evidence != null) evidence.delete();
    }

    @Test
    public void activityIsDoneWithCommentAndEvidence() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        ApplicationState rec = (ApplicationState) RuntimeEnvironment.getApplication();
        FullScreenFragmentActivity screen = open(start, "cellcast://activity/801");
        ActivityOverviewFragment overview = shown(screen, ActivityOverviewFragment.class);
        waitFor("the overview", () -> "Shadow a senior colleague".equals(
                ((TextView) overview.requireView().findViewById(R.id.title)).getText().toString()));

        overview.requireView().findViewById(R.id.complete_activity_btn).performClick();
        View view = shown(screen, ActivityFragment.class).requireView();
        waitFor("the activity", () -> view.findViewById(R.id.attachButton).isShown());
        // The timestamp makes the comment unique, so a match on the server cannot come from an
        // earlier run; it also names the evidence file.
        final String comment = "c14-" + System.currentTimeMillis();
        ((EditText) view.findViewById(R.id.commentText)).setText(comment);

        // Attach: my media is opened for a file, which it hands back to the activity to upload.
        view.findViewById(R.id.attachButton).performClick();
        // The attach click starts an activity that Robolectric only records; its fragment extra
        // shows my media was asked for.
        Intent media = shadowOf(screen).getNextStartedActivity();
        assertEquals("MyMediaFragment", media.getStringExtra("fragment"));
        evidence = new File(CoursePlayerTest.STORAGE, comment + ".txt");
        Files.write(evidence.toPath(), "notes from the shift".getBytes());
        // Delivers a result as though my media returned the evidence path under
        // "com.garsavo.opmw.file".
        shadowOf(screen).receiveResult(media, Activity.RESULT_OK, new Intent().putExtra("com.garsavo.opmw.file", evidence.getPath()));

        waitFor("the evidence and the comment on the gateway", () -> {
            // Each poll advances the main looper by 100 ms so posted and delayed upload work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The server's received count must equal the local length, 20 bytes for "notes
                // from the shift", so a partial upload does not pass.
                return get(Request.getCheckFileURL(rec, evidence.getName())).getLong("received") == evidence.length()
                        && String.valueOf(serverItem("activity", 801)).contains(comment);
            } catch (Exception e) {
                // A request error is rethrown unchecked instead of being counted as not yet
                // received.
                throw new RuntimeException(e);
            }
        });
    }
}
