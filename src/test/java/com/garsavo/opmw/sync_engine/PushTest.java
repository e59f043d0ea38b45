/*
 * Checks that pushed messages turn into notifications whose tap opens the start activity on the
 * cellcast link in the message text. Three messages go to one service instance; then every
 * notification the shadowed manager holds is read, those titled "New course" are kept, and each
 * one's text joined with its tap URI is compared as a set against the three expected strings.
 */
package com.garsavo.opmw.sync_engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garsavo.opmw.ui.StartActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Each pushed message shows its own notification, whose tap opens the app on the link it carries. */
    @Test
    public void pushMessagesShowNotificationsThatOpenTheirLinks() {
        OPPushBroadcastReceiver service = Robolectric.buildService(OPPushBroadcastReceiver.class).create().get();
        // Ids 301 to 303 give three distinct links, so the set below only reaches three entries if
        // no notification replaced or merged with another.
        for (int id = 301; id <= 303; id++)
            service.onMessageReceived(new RemoteMessage.Builder("app@push.example")
                    .addData("title", "New course")
                    .addData("text", "Course " + id + " is ready cellcast://assignment/course/" + id)
                    .build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> shown = new HashSet<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Notifications with any other title are skipped, so only the pushed ones are counted.
            if (!"New course".equals(n.extras.getString(Notification.EXTRA_TITLE))) continue;
            // getSavedIntent reads back the intent inside the PendingIntent, showing which
            // activity and data URI a tap would launch.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
            shown.add(n.extras.getString(Notification.EXTRA_TEXT) + " " + tap.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Course 301 is ready cellcast://assignment/course/301",
                "Course 302 is ready cellcast://assignment/course/302", "Course 303 is ready cellcast://assignment/course/303")), shown);
    }
}
