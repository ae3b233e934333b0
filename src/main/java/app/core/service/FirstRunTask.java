/*
 * Starts service installation only when the default shared preferences hold no installed_before
 * string. The install call gets an InstallCallback built from a new InstallTracker and the stored
 * context.
 */
package app.core.service;

import android.content.Context;

import androidx.preference.PreferenceManager;

public final class FirstRunTask implements Runnable {
    public final Context context;

    public FirstRunTask(final Context context) {
        this.context = context;
    }

    @Override public final void run() {
        // only install when no earlier installation has been recorded
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("installed_before", null) == null) {
            ServiceInstaller.install(context, new InstallCallback(new InstallTracker(), context));
        }
    }
}
