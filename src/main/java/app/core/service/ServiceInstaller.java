package app.core.service;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Records the installation in the default preferences ("installed_before" and the time), so that
 * FirstRunTask installs only once, then runs the callback.
 */
public final class ServiceInstaller {

    private ServiceInstaller() {
    }

    public static void install(final Context context, final InstallCallback callback) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("installed_before", "yes")
                .putLong("install_timestamp", System.currentTimeMillis())
                .apply();
        callback.run();
    }
}
