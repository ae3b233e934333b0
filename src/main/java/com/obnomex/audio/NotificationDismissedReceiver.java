/*
 * Turns a notification-dismissed broadcast into a CLOSE_PLAYER start command for the media service
 * class the subclass names. The action is built from the subclass's prefix, so prefix app gives
 * app.mediabrowser.action.CLOSE_PLAYER.
 */
package com.obnomex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.audio.media.BaseMediaBrowserService;

public abstract class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure to start the service is swallowed, so handling the broadcast never throws.
        try {
            Intent closePlayerIntent = new Intent(context, getServiceClass());
            closePlayerIntent.setAction(getActionPrefix() + ".mediabrowser.action.CLOSE_PLAYER");
            context.startService(closePlayerIntent);
        }
        catch (Throwable e) {
        }
    }

    protected abstract Class<? extends BaseMediaBrowserService> getServiceClass();

    protected abstract String getActionPrefix();
}
