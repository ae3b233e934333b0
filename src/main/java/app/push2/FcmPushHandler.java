/*
 * Requests the current FCM token on construction and turns a Firebase RemoteMessage into the
 * title, message, sound, action and data that PushManager.onPushMessageReceived shows, unless the
 * download policy claims the push first. Each text field is taken from the notification part of
 * the message when present, and from the data map otherwise. A custom sound name is handed to the
 * notification dispatcher, while the Uri passed on is either the default notification ringtone or
 * null for silence.
 */
package app.push2;

import android.media.RingtoneManager;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obnomex.p4p.core.App;
import com.obnomex.push.BaseFirebaseMessagingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase-cloud-messagin specific push-notification logic
 * - sound overriding with sound:0
 * - processing apps{}-field extensions which may come with push-messages
 */
public abstract class FcmPushHandler extends PushManager {
    public FcmPushHandler() {
        BaseFirebaseMessagingService.Companion companion = BaseFirebaseMessagingService.Companion;

        // The token request is started here and its result goes to FcmTokenListener; the
        // constructor does not wait for it.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new com.obnomex.push.FcmTokenListener(true)); //request the current FCM token
    }


    //Handle incoming push message
    public boolean onFCMRemoteMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        // The acction key wins over action when both are present; action is read only when acction
        // is absent or null.
        String action = null;
        if (remoteMessage.getData() != null)
            action = remoteMessage.getData().get("acction");

        if (action == null)
            action = remoteMessage.getData().get("action");

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Uri sound = null; //custom may not provide sound key

        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getSound() != null) {
            App.get().getNotificationDispatcher().setCustomSound(remoteMessage.getNotification().getSound());
        } else if (remoteMessage.getData() != null && remoteMessage.getData().get("sound") != null) {
            App.get().getNotificationDispatcher().setCustomSound(remoteMessage.getData().get("sound"));
        }

        // When the action parses as a JSON object, its sound field replaces any custom sound set
        // above, and null is passed if the object has no sound field.
        if (action != null) {
            try {
                JSONObject actionAsJson = new JSONObject(action);
                App.get().getNotificationDispatcher().setCustomSound(actionAsJson.optString("sound", null));
            } catch (JSONException t) { //action is not JSON
            }
        }


        // A data sound of exactly 0 leaves sound null, so onPushMessageReceived takes its
        // silent-policy branch; any other value, or none, gives the default notification ringtone.
        if (remoteMessage.getData() != null && remoteMessage.getData().get("sound") != null && remoteMessage.getData().get("sound").equals("0")) {
            sound = null;
        } else {
            sound = defaultSound;
        } //sound=default,0

        JSONObject appsdata = null;
        // Invalid apps JSON leaves appsdata null, which only removes the apps.alert fallback for
        // the message.
        if (remoteMessage.getData() != null && remoteMessage.getData().get("apps") != null) {
            try {
                appsdata = new JSONObject(remoteMessage.getData().get("apps"));
            } catch (JSONException t) {
                //invalid data passed to apps
            }
        }

        // Title comes from the notification part first, then from data title, and stays null if
        // neither exists.
        String title = null;
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null) {
            title = remoteMessage.getNotification().getTitle();
        }

        if (title == null && remoteMessage.getData() != null && remoteMessage.getData().get("title") != null) {
            title = remoteMessage.getData().get("title");
        }

        String message = null;
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
            message = remoteMessage.getNotification().getBody();
        }


        // Message fallback order is notification body, then apps.alert, then data message; e.g.
        // data {message: Hi} with no notification part and no apps gives Hi.
        if (message == null && appsdata != null && appsdata.has("alert"))
            message = appsdata.optString("alert");

        if (message == null && remoteMessage.getData() != null && remoteMessage.getData().get("message") != null) {
            message = remoteMessage.getData().get("message");
        }

        // If the download policy reports that it processed the push, no notification is shown and
        // true is returned.
        if (App.get().getDownloadPolicy().processPush(action, remoteMessage.getData())) {
            //already handled by an extension
            return true;
        }

        return onPushMessageReceived(title, message, sound, action, remoteMessage.getData());
    }

}
