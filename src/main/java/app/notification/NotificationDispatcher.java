package app.notification;

import android.content.Intent;
import android.net.Uri;

import com.obnomex.p4p.core.App;

import java.util.HashMap;

/**
 * Hands out one cached policy per notification type.
 */
public abstract class NotificationDispatcher {
    protected HashMap<String, NotificationPolicy> policies = new HashMap<>();
    protected Uri customSound;

    protected NotificationDispatcher(){
    }

    protected abstract NotificationPolicy createPolicy(final String type, final Uri sound);

    protected abstract boolean consumeInfo(final NotificationInfo info);


    /**
     * get the silent policy for default type with no sound
     */
    public final NotificationPolicy getSilentPolicy() {
        return getPolicy("NO_MAIN_SILENT", null);
    }

    /**
     * get the policy for simple message with sound
     */
    public final NotificationPolicy getSinglePolicy(final Uri sound){
        return getPolicy("NO_MAIN_SINGLE", sound);
    }

    /**
     * A push may name a sound of its own, a raw resource of the app ("chime" is res/raw/chime);
     * it replaces the sound of the notifications that sound until a push names another. Null,
     * empty, "0" and "default" go back to the given sound.
     */
    public void setCustomSound(final String name) {
        if (name == null || name.isEmpty() || name.equals("0") || name.equals("default")) {
            customSound = null;
        } else {
            customSound = Uri.parse("android.resource://" + App.get().getPackageName() + "/raw/" + name);
        }
    }

    /**
     * get the policy for simple message with the push's custom sound, else with the given sound
     */
    public final NotificationPolicy withSound(final Uri sound) {
        return getSinglePolicy(customSound != null ? customSound : sound);
    }

    /**
     * The first call creates the policy with this sound. Later calls keep the cached policy and
     * only update its sound.
     */
    protected NotificationPolicy getPolicy(final String type, final Uri sound) {

        NotificationPolicy npol = policies.get(type);
        if(npol == null){
            npol = createPolicy(type, sound);
            policies.put(type, npol);
        }else{
            npol.updateSound(sound);
        }
        return npol;
    }

    /**
     * Reads the notification extras of the intent into a NotificationInfo and removes
     * them when there is no info or the info was consumed.
     */
    public void handleIntent(final Intent intent) {
        if(intent != null) {
            boolean hasExtras = false;
            // Nothing happens unless at least one of the three extras is present.
            if (intent.hasExtra("extraNotificationTitle")
                    || intent.hasExtra("extraNotificationDescription")
                    || intent.hasExtra("extraNotificationAction")) {
                hasExtras = true;
            }
            if (hasExtras) {
                String notification_title = null;
                String notification_description = null;
                String notification_json_action = null;
                NotificationInfo info = null;

                if (intent.hasExtra("extraNotificationTitle")) {
                    notification_title = intent.getStringExtra("extraNotificationTitle");
                }
                if (intent.hasExtra("extraNotificationDescription")) {
                    notification_description = intent.getStringExtra("extraNotificationDescription");
                }
                if (intent.hasExtra("extraNotificationAction")) {
                    notification_json_action = intent.getStringExtra("extraNotificationAction");
                }

                // If all three read as null, no info is built and the extras are removed.
                if (notification_title != null || notification_description != null || notification_json_action != null) {
                    info = new NotificationInfo(intent, notification_title, notification_description, notification_json_action);
                }
                // Consumed info also removes the extras; otherwise they stay on the intent.
                if (info == null || consumeInfo(info)) {
                    intent.removeExtra("extraNotificationTitle");
                    intent.removeExtra("extraNotificationDescription");
                    intent.removeExtra("extraNotificationAction");
                }
            }
        }
    }
}
