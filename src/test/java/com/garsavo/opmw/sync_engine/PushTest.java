package com.garsavo.opmw.sync_engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garsavo.opmw.ui.StartActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** S19: a pushed message shows a notification whose tap opens the app on the link it carries. */
    @Test
    public void pushMessageShowsNotificationThatOpensTheLink() {
        OPPushBroadcastReceiver service = Robolectric.buildService(OPPushBroadcastReceiver.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@push.example")
                .addData("title", "New course")
                .addData("text", "Your course is ready cellcast://assignment/course/301")
                .build());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("New course", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your course is ready", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("cellcast://assignment/course/301", tap.getDataString());
    }
}
