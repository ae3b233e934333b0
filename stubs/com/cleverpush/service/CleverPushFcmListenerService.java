// Stands in for the CleverPush SDK (com.cleverpush): its FCM service. A message of the channel
// carries the notification as JSON in its data ("notification"); the service shows it, and a tap
// goes through NotificationOpenedReceiver to the opened-listener.
package com.cleverpush.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cleverpush.Notification;
import com.cleverpush.NotificationOpenedReceiver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Turns a data message whose "notification" entry parses as JSON into a posted notification, and
 * drops all other messages. The JSON's hash is both the notification id and the broadcast request
 * code, so the same payload replaces its earlier notification.
 */
public class CleverPushFcmListenerService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "cleverpush";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String json = remoteMessage.getData().get("notification");
        if (json == null) {
            return;
        }
        Notification notification;
        try {
            notification = new Notification(new JSONObject(json));
        } catch (Exception e) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent opened = new Intent(this, NotificationOpenedReceiver.class)
                .putExtra(NotificationOpenedReceiver.EXTRA_NOTIFICATION, json);
        int requestCode = json.hashCode();
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, requestCode, opened,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        try {
            NotificationManagerCompat.from(this).notify(requestCode, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getText())
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build());
        } catch (SecurityException e) {
            // no permission to post notifications
        }
    }
}
