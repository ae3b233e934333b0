/*
 * Declares what a notification kind supplies: ids, default tag, small icon, channel id, sound
 * updates and builders.
 */
package app.notification;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

public interface NotificationPolicy {

    int nextNotificationId();

    String getDefaultTag();

    int getSmallIcon();

    String getChannelId();

    void updateSound(final Uri sound);

    NotificationBuilder createBuilder(final Intent intent, final Map<String, String> notification_data);
}
