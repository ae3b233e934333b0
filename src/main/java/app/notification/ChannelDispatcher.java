/*
 * Maps notification type prefixes to policies backed by channels, and creates, reuses or replaces
 * Android notification channels for them. createPolicy picks a single, silent or multiple policy,
 * or an inert one for any other type. Each ChannelPolicy calls getOrCreateChannel when it is built
 * and again from updateSound, on API 26 and later only. Policies hand out notification ids from a
 * stored rotating counter and create DefaultNotification or ImageNotification builders. Those
 * builders post through the dispatcher's NotificationManager, which is fetched on first use.
 * Subclasses supply the channel group name, which serves as the default tag and fallback title.
 */
package app.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.netzindianer.lr.R;

/**
 * Notification dispatcher that creates and reuses Android notification channels.
 */
public abstract class ChannelDispatcher extends NotificationDispatcher {

    /**
     * Filled on the first call of getNotificationManager, which every use in this class goes
     * through.
     */
    private NotificationManager notificationManager;

    /**
     * Chooses a policy by the prefix of type, so "NO_MAIN_SINGLE_X" still gets the single policy.
     * Single policies use one id (min 1, range 1) and multiple ones use ids 100 to 199. The silent
     * variants drop the given sound, and a null type yields null.
     */
    @Override
    protected NotificationPolicy createPolicy(final String type, final Uri sound) {
        if (type == null) return null;
        if (type.startsWith("NO_MAIN_SINGLE")) {
            return new SingleChannelPolicy("mainSingleNotificationChannel", 1, sound);
        }
        if (type.startsWith("NO_MAIN_SILENT")) {
            return new SingleChannelPolicy("mainSilentNotificationChannel", 1, null);
        }
        // the silent type must be checked first, it shares the prefix of the multiple type
        if (type.startsWith("NO_MAIN_MULTIPLE_SILENT")) {
            return new MultipleChannelPolicy("mainMultipleSilentNotificationChannel", 100, 100, null);
        }
        if (type.startsWith("NO_MAIN_MULTIPLE")) {
            return new MultipleChannelPolicy("mainMultipleNotificationChannel", 100, 100, sound);
        }else {
            // Any other type gets an inert policy: no channel id, icon 0, id 0, and builders whose
            // show posts nothing and returns false.
            return new NotificationPolicy() {
                @Override
                public String getChannelId() {
                    return null;
                }
                @Override
                public void updateSound(final Uri sound) {}
                @Override
                public NotificationBuilder createBuilder(final Intent intent, final Map<String, String> notification_data) {
                    return new NotificationBuilder(this, intent) {
                        @Override
                        public boolean show() {
                            return false;
                        }
                    };
                }
                @Override
                public int getSmallIcon() {
                    return 0;
                }
                @Override
                public String getDefaultTag() {
                    return null;
                }
                @Override
                public int nextNotificationId() {
                     return 0;
                }
            };
        }
    }

    /**
     * Returns the channel for channel_id and sound, creating it if needed, or null for a null id.
     * With no sound it looks up the exact id. With a sound it scans every channel whose id starts
     * with channel_id, keeps one whose sound matches and deletes the rest, since a channel's sound
     * cannot be changed once created.
     */
    @TargetApi(26)
    protected final NotificationChannel getOrCreateChannel(final String channel_id, final Uri sound){
        if(channel_id != null){
            NotificationChannel channel = null;
            if(sound == null) {
                channel = getNotificationManager().getNotificationChannel(channel_id);
            }else{
                List<NotificationChannel> channels = new ArrayList<NotificationChannel>(getNotificationManager().getNotificationChannels());

                // keep the channel with the requested sound, drop the ones with another sound
                for(final NotificationChannel c : channels){
                    if(c.getId().startsWith(channel_id)){
                        if(c.getSound() != null && c.getSound().equals(sound)){
                            channel = c;
                        }else{
                            getNotificationManager().deleteNotificationChannel(c.getId());
                        }
                    }
                }

            }

            // No usable channel was found, so derive the id to create. A sound other than the
            // system default appends its last path segment, so a raw resource URI ending in
            // /raw/chime under mainSingleNotificationChannel becomes
            // mainSingleNotificationChannel_SOUND_chime. The default sound keeps the base id.
            if(channel == null){
                Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                String adjust_id = channel_id;
                if(sound != null && ! sound.equals(defaultSound)){
                    List<String> segs = sound.getPathSegments();
                    if(segs != null && segs.size() > 0){
                        String name = segs.get(segs.size() - 1);
                        if(name != null && name.length() > 0){
                            adjust_id = String.format("%s_SOUND_%s", channel_id, name);
                        }
                    }
                }

                // The sounding channels are matched with startsWith because their ids may carry a
                // sound suffix. The silent ids are matched with equals, since they keep no suffix
                // when the sound is null.
                if(adjust_id.startsWith("mainSingleNotificationChannel")){
                    final CharSequence name = App.get().getString(R.string.mainSingleNotificationChannelName);
                    final String description = App.get().getString(R.string.mainSingleNotificationChannelDescription);
                    // High importance lets single notifications appear as heads-up. The custom
                    // sound is attached only when it differs from the system default; otherwise
                    // the channel keeps its default sound.
                    final int importance = NotificationManager.IMPORTANCE_HIGH;
                    channel = new NotificationChannel(adjust_id, name, importance);
                    channel.setDescription(description);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    if(sound != null && ! RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION ).equals(sound)) {
                        channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    }
                    getNotificationManager().createNotificationChannel(channel);
                }else if(adjust_id.startsWith("mainMultipleNotificationChannel")){
                    final CharSequence name = App.get().getString(R.string.mainMultipleNotificationChannelName);
                    final String description = App.get().getString(R.string.mainMultipleNotificationChannelDescription);
                    // Default importance lets these notifications make sound without popping up.
                    final int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    channel = new NotificationChannel(adjust_id, name, importance);
                    channel.setDescription(description);
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    if(sound != null && ! RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION ).equals(sound)) {
                        channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    }
                    getNotificationManager().createNotificationChannel(channel);
                }else if(adjust_id.equals("mainSilentNotificationChannel")){
                    final CharSequence name = App.get().getString(R.string.mainSilentNotificationChannelName);
                    final String description = App.get().getString(R.string.mainSilentNotificationChannelDescription);
                    final int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    channel = new NotificationChannel("mainSilentNotificationChannel", name, importance);
                    channel.setDescription(description);
                    channel.enableLights(true);
                    channel.enableVibration(false);
                    // setSound(null, null) removes the channel sound and vibration is off, so
                    // these notifications arrive quietly.
                    channel.setSound(null, null);
                    getNotificationManager().createNotificationChannel(channel);
                }else if(adjust_id.equals("mainMultipleSilentNotificationChannel")){
                    final CharSequence name = App.get().getString(R.string.mainMultipleSilentNotificationChannelName);
                    final String description = App.get().getString(R.string.mainMultipleSilentNotificationChannelDescription);
                    final int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    channel = new NotificationChannel("mainMultipleSilentNotificationChannel", name, importance);
                    channel.setDescription(description);
                    channel.enableLights(true);
                    channel.enableVibration(false);
                    channel.setSound(null, null);
                    getNotificationManager().createNotificationChannel(channel);
                }else{
                    // Any other id falls back to the system miscellaneous channel if it exists.
                    // Otherwise a channel is created under the id mainSingleNotificationChannel,
                    // using the default channel name as both name and description.
                    channel = getNotificationManager().getNotificationChannel("miscellaneous");
                    if(channel == null){
                        final CharSequence name = App.get().getString(R.string.default_notification_channel_name);
                        final String description = App.get().getString(R.string.default_notification_channel_name);
                        final int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        channel = new NotificationChannel("mainSingleNotificationChannel", name, importance);
                        channel.setDescription(description);
                        channel.enableLights(true);
                        channel.enableVibration(true);
                        getNotificationManager().createNotificationChannel(channel);
                    }
                }
            }
            return channel;
        }
        return null;
    }

    /**
     * Fetches the system NotificationManager once and caches it. It is used by the channel
     * handling here and by DefaultNotification.postNotification through
     * ChannelPolicy.getDispatcher.
     */
    protected NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Never consumes, so handleIntent leaves the notification extras on the intent whenever it
     * builds an info.
     */
    @Override
    protected boolean consumeInfo(final NotificationInfo info) {return false;}

    /**
     * Name used as each policy's default tag, which DefaultNotification shows as the title when
     * none is set.
     */
    public abstract String getChannelGroup();

    /**
     * Inner class, so it can reach the dispatcher's channel helpers and notification manager.
     * channelId is the base id, while the channel field holds the created channel, whose id may
     * carry a sound suffix.
     */
    public class ChannelPolicy implements  NotificationPolicy {
        protected int idMin;
        protected int idRange;
        protected String channelId;
        protected NotificationChannel channel;

        protected ChannelPolicy(final String chid, final int range, final int min, final Uri sound) {
            this.channelId = chid;
            this.idRange = range;
            this.idMin = min;
            // Channels exist only from API 26 on, so below that the channel stays null and
            // getChannelId falls back to the base id.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                this.channel = getOrCreateChannel(chid, sound);
            }
        }

        /**
         * The dispatcher that owns this policy.
         */
        protected ChannelDispatcher getDispatcher() {
            return ChannelDispatcher.this;
        }

        /**
         * Returns the real channel id, suffix included, so the builder posts to the channel that
         * has the requested sound.
         */
        @Override
        public String getChannelId() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if(channel != null){
                    return channel.getId();
                }
            }
            return channelId;
        }

        /**
         * getPolicy calls this when a policy is reused. With a non-null sound it may delete
         * channels that have another sound and create a suffixed one.
         */
        @Override
        public void updateSound(final Uri sound) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                this.channel = getOrCreateChannel(channelId, sound);
            }
        }

        /**
         * A non-empty media-url picks ImageNotification. The map is used only for this choice;
         * ImageNotification reads the URL again from its own extras, which the caller sets with
         * setExtras before show.
         */
        @Override
        public NotificationBuilder createBuilder(final Intent intent, final Map<String, String> notification_data) {

            String imgurl = notification_data != null ? notification_data.get("media-url") : null;
            if(imgurl != null && imgurl.length() > 0){
                return new ImageNotification(this, intent);
            }else {
                return new DefaultNotification(this, intent);
            }
        }

        /**
         * Platform drawable used as the small icon for every channel policy.
         */
        @Override
        public int getSmallIcon() {
            return android.R.drawable.stat_notify_error;
        }

        @Override
        public String getDefaultTag() {
            return getChannelGroup();
        }

        /**
         * Returns the next id in [idMin, idMin + idRange), wrapping around, persisted per channel.
         */
        @Override
        public synchronized int nextNotificationId() {
            // The counter is stored per base channelId in private preferences, so ids keep
            // rotating across restarts. With min 100 and range 100, idMax is 200: a stored 199 is
            // returned and 100 is saved next. With a range of 1, idMax is 2, so 1 is always
            // returned and each notification replaces the last.
            final int idMax = idMin + idRange;
            final SharedPreferences pref = App.get().getSharedPreferences("BaseNotificationPolicyChannelNextNotificationId", Context.MODE_PRIVATE);
            final int next = pref.getInt(channelId, idMin);
            final int next_next = next + 1 >= idMax ? idMin : next + 1;
            pref.edit().putInt(channelId, next_next).apply();
            return next;
        }
    }

    /**
     * Fixes the range to 1, so every notification of this policy reuses the id min.
     */
    protected class SingleChannelPolicy extends ChannelPolicy {
        protected SingleChannelPolicy(final String chid, final int min, final Uri sound) {
            super(chid, 1, min, sound);
        }
    }

    protected class MultipleChannelPolicy extends ChannelPolicy {
        protected MultipleChannelPolicy(final String chid, final int range, final int min, final Uri sound) {
            super(chid, range, min, sound);
        }
    }
}
