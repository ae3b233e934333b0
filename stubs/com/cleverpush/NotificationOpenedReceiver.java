// Stands in for the CleverPush SDK (com.cleverpush): receives the tap on a notification that
// CleverPushFcmListenerService showed and hands it to the opened-listener. Registered in the app's
// manifest.
package com.cleverpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class NotificationOpenedReceiver extends BroadcastReceiver {
    public static final String EXTRA_NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Notification notification = new Notification(new JSONObject(intent.getStringExtra(EXTRA_NOTIFICATION)));
            CleverPush.getInstance(context).fireNotificationOpened(new NotificationOpenedResult(notification));
        } catch (Exception e) {
            // not a notification of the channel
        }
    }
}
