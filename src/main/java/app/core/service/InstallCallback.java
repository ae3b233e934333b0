package app.core.service;

import android.content.Context;

/**
 * Runs once the installation is recorded: marks the run as the first one after the installation.
 */
public final class InstallCallback implements Runnable {
    public final InstallTracker tracker;
    public final Context context;

    public InstallCallback(final InstallTracker tracker, final Context context) {
        this.tracker = tracker;
        this.context = context;
    }

    @Override public final void run() {
        tracker.setNewInstall(true);
    }
}
