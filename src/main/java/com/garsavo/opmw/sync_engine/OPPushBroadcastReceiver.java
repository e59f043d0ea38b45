package com.garsavo.opmw.sync_engine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.Connector;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.ui.StartActivity;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

/**
 * Receives notifications pushed from Firebase.
 */
public class OPPushBroadcastReceiver extends FirebaseMessagingService {

    private final static boolean DBG = false;
    private final static String LOG_TAG = "OPPushBroadcastReceiver" ;
    private final static String SUBJECT = "Push Notification";
    public static final int NOTIFICATION_ID = 14200;
    public static int CURRENT_NOTIF_ID = 14200;
    public static ConcurrentHashMap<Integer, String> usedIds = new ConcurrentHashMap<>();

    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;


    private void sendNotification(String title, String message, String action) {
        try {
            Intent notificationIntent = new Intent(this, StartActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (message != null && message.contains("cellcast://")) {
                String url = message.substring(message.indexOf("cellcast://"));
                notificationIntent.setData(Uri.parse(url));
                message = message.substring(0, message.indexOf("cellcast://")).trim();
            }
            // A non-empty action is set after any link taken from the message body, so the action
            // wins when both are present.
            if (action != null && !action.equals("")) {
                notificationIntent.setData(Uri.parse(action));
            }

            // The id starts at NOTIFICATION_ID and rises by one for each tracked entry still
            // showing. An entry no longer showing is dropped from the map, and its key becomes the
            // current id.
            CURRENT_NOTIF_ID = OPPushBroadcastReceiver.NOTIFICATION_ID;
            try {
                for (ConcurrentHashMap.Entry<Integer, String> entry : OPPushBroadcastReceiver.usedIds.entrySet()) {
                    // test if notification is still being shown
                    if (isNotificationStillShown(entry)) {
                        CURRENT_NOTIF_ID++;
                    }
                    // if notification is not active, remove it from the map and update CURRENT_NOTIF_ID
                    else {
                        OPPushBroadcastReceiver.usedIds.remove(entry.getKey());
                        CURRENT_NOTIF_ID = entry.getKey();
                    }
                }
            } catch (Exception e) {}
            // Move past any id that is still tracked.
            while (OPPushBroadcastReceiver.usedIds.containsKey(CURRENT_NOTIF_ID)) CURRENT_NOTIF_ID++;
            // The map stores the tap intent's link, from which isNotificationStillShown rebuilds
            // that intent; an empty string stands in for no link.
            OPPushBroadcastReceiver.usedIds.put(CURRENT_NOTIF_ID, notificationIntent.getData() != null ? notificationIntent.getDataString() : "");

            int pendingIntentFlag;

            // FLAG_IMMUTABLE exists only from API 23 (M). FLAG_ONE_SHOT lets the tap intent fire
            // once.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT;
            }

            // The notification id is used as the request code, so each notification gets its own
            // PendingIntent with its own data URI.
            PendingIntent contentIntent = PendingIntent.getActivity(this, CURRENT_NOTIF_ID, notificationIntent, pendingIntentFlag);
            String CHANNEL_ID = getString(R.string.default_notification_channel_id);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.tab_icon)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setContentIntent(contentIntent);

            NotificationManager mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The channel name equals its id. Creating a channel that already exists leaves it
                // in place.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
            }

            mNotificationManager.notify(CURRENT_NOTIF_ID, mBuilder.build());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to show push notification", e);
        }
    }

    /**
     * Reports an entry as showing while a PendingIntent with the same request code, data and flags
     * still exists. FLAG_NO_CREATE returns null instead of creating one.
     */
    public boolean isNotificationStillShown(ConcurrentHashMap.Entry<Integer, String> oldEntry) {
        boolean shown = false;
        Intent intentAlarm = new Intent(this, StartActivity.class);
        if (!oldEntry.getValue().isEmpty()) intentAlarm.setData(Uri.parse(oldEntry.getValue()));

        // Check if pending intent already exists
        if (PendingIntent.getActivity(this, oldEntry.getKey(), intentAlarm, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE) != null) {
            shown = true;
        }
        return shown;
    }

    // Handle remote message
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Check if message contains a data payload with optional "title", "text" and "link" keys.
            if (message.getData().size() > 0) {
                Map<String, String> messageData = message.getData();
                // A missing "title" falls back to the SUBJECT text. A missing body or link becomes
                // an empty string.
                String title = messageData.containsKey("title") ? messageData.get("title").toString() : SUBJECT;
                String body = messageData.containsKey("text") ? messageData.get("text").toString() : "";
                String link = messageData.containsKey("link") ? messageData.get("link").toString() : "";
                sendNotification(title, body, link);
            }
            // message.getNotification() will contain a notification when the payload includes the notification key.
            if (message.getNotification() != null) {
                String title = message.getNotification().getTitle();
                String body = message.getNotification().getBody();
                String link = message.getNotification().getClickAction();
                sendNotification(title, body, link);
            }

        } catch( Exception e ) {}
    }

    @Override
    public void onNewToken(String registrationData) {
        // Sends the new token to the gateway. Failures go to Crashlytics, and errors from
        // Crashlytics itself are ignored.
        try {
            // on new token, we need to re-register with the gateway.
            ApplicationState app = (ApplicationState) getApplication();
            if (app != null) {
                Connector conn = app.connector;
                if (conn != null) {
                    conn.sendUpdateRequest(Request.getPostSerialNumberURL(registrationData, app), "", 0);
                }
            }
        } catch (Throwable t){
            try {
                FirebaseCrashlytics.getInstance().recordException(t);
            } catch (Throwable t1) {}
        }
    }
}
