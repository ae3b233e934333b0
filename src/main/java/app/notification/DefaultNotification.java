/*
 * Builds and posts a standard text notification for a channel policy. show takes the next id from
 * the policy, and buildNotification fills a NotificationCompat builder with a content intent tied
 * to that id. postNotification then sends it through the owning dispatcher's NotificationManager.
 */
package app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.core.App;

public class DefaultNotification extends NotificationBuilder {
    /**
     * Holds the image that ImageNotification's cache callbacks store under their media URL.
     */
    protected Object cachedImage = null;

    public DefaultNotification(final ChannelDispatcher.ChannelPolicy policy, final Intent intent){
        super(policy, intent);
        // The system default notification sound applies unless the caller overrides it with
        // setSound. On API 26 and later the channel's sound governs.
        this.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Always returns false. Posting under a reused id replaces the earlier notification with that
     * id.
     */
    @Override
    public boolean show() {
        final int id = this.policy.nextNotificationId();
        postNotification(buildNotification(id), id);
        return false;
    }

    protected NotificationCompat.Builder buildNotification(final int id){
        // The request code id + 3000 keeps the pending intents of different ids apart, so each
        // notification opens its own intent; for example, id 105 uses 3105.
        final PendingIntent _pintent = PendingIntent.getActivity(App.get(), (id + 3000), intent, PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder _notification_builder = new NotificationCompat.Builder(App.get(), policy.getChannelId());
        _notification_builder.setSmallIcon(policy.getSmallIcon());
        _notification_builder.setAutoCancel(true);
        _notification_builder.setContentIntent(_pintent);
        _notification_builder.setStyle(new NotificationCompat.BigTextStyle());

        if (title != null) {
            _notification_builder.setContentTitle(title);
        } else {
            // Without a title, the policy's default tag is shown, which is the dispatcher's
            // channel group.
            _notification_builder.setContentTitle(policy.getDefaultTag());
        }
        if (text != null) {
            _notification_builder.setContentText(text);
        }
        if (sound != null) {
            _notification_builder.setSound(sound);
        }

        return _notification_builder;
    }

    protected void postNotification(final NotificationCompat.Builder _notification_builder, final int id) {
        // The cast holds because the constructor accepts only a ChannelPolicy. A null manager
        // skips posting.
        final NotificationManager nmgr = ((ChannelDispatcher.ChannelPolicy) this.policy).getDispatcher().getNotificationManager();
        if (nmgr != null) {
            nmgr.notify(id, _notification_builder.build());
        }
    }

}
