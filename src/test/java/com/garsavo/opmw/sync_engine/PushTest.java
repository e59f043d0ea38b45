package com.garsavo.opmw.sync_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        Notification n = null;
        for (Notification shown : shadowOf(manager).getAllNotifications())
            if ("New course".equals(shown.extras.getString(Notification.EXTRA_TITLE))) n = shown;
        assertNotNull(n);
        assertEquals("Your course is ready", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("cellcast://assignment/course/301", tap.getDataString());
    }
}
