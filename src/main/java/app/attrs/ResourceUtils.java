package app.attrs;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.p4p.core.App;

/**
 * Resources and system services of the running app, for code that has no Context at hand.
 */
public final class ResourceUtils {

  public static String getString(int resId) {
    return App.getInstance().getString(resId);
  }

  public static NotificationManagerCompat getNotificationManager() {
    return NotificationManagerCompat.from(App.getInstance());
  }
}
