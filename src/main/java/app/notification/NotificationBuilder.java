/*
 * Holds what a notification needs before it is shown: the policy, the tap intent, and an optional
 * sound, extras, title and text set through chainable setters. Subclasses read these fields in
 * show, so the setters must run before show.
 */
package app.notification;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

public abstract class NotificationBuilder {
    protected NotificationPolicy policy;
    protected Intent intent;
    protected Uri sound;
    protected Map<String, String> extras;
    protected String title;
    protected String text;

    NotificationBuilder(final NotificationPolicy policy, final Intent intent){
        this.policy = policy;
        this.intent = intent;
    }

    public abstract boolean show();

    public NotificationBuilder setText(final String text) {
        this.text = text;
        return this;
    }

    public NotificationBuilder setExtras(final Map<String, String> extras) {
        this.extras = extras;
        return this;
    }

    public NotificationBuilder setSound(final Uri uri) {
        this.sound = uri;
        return this;
    }

    public NotificationBuilder setTitle(final String title) {
        this.title = title;
        return this;
    }
}
