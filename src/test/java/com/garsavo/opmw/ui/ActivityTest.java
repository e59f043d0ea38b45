package com.garsavo.opmw.ui;

import static com.garsavo.opmw.ContentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garsavo.opmw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** C14: an activity is opened from its overview, evidence is attached and uploaded to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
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
    public void activityEvidenceIsUploaded() throws Exception {
        StartActivity start = signIn("alice", "alice123");
        FullScreenFragmentActivity screen = open(start, "cellcast://activity/801");
        assertTrue(String.valueOf(details(screen)), details(screen) instanceof ActivityOverviewFragment);
        waitFor("the overview", () -> "Shadow a senior colleague".equals(
                ((TextView) details(screen).requireView().findViewById(R.id.title)).getText().toString()));

        details(screen).requireView().findViewById(R.id.complete_activity_btn).performClick();
        assertTrue(String.valueOf(details(screen)), details(screen) instanceof ActivityFragment);
        waitFor("the activity", () -> details(screen).getView() != null && details(screen).requireView().findViewById(R.id.attachButton).isShown());

        // Attach: my media opens for a file, which comes back to the activity and is uploaded.
        details(screen).requireView().findViewById(R.id.attachButton).performClick();
        Intent media = shadowOf(screen).getNextStartedActivity();
        assertNotNull("attach opens my media", media);
        assertEquals("MyMediaFragment", media.getStringExtra("fragment"));
        evidence = new File(CoursePlayerTest.STORAGE, "c14-" + System.currentTimeMillis() + ".txt");
        Files.write(evidence.toPath(), "notes from the shift".getBytes());
        shadowOf(screen).receiveResult(media, Activity.RESULT_OK, new Intent()
                .putExtra("com.garsavo.opmw.file", evidence.getPath()).putExtra("com.garsavo.opmw.type", "file"));
        waitFor("the evidence on the gateway", () -> {
            try {
                return String.valueOf(serverItem("activity", 801)).contains(evidence.getName());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
