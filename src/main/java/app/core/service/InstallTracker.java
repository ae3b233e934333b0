package app.core.service;

/**
 * Remembers whether this run of the app is its first one after the installation.
 */
public final class InstallTracker {
    private volatile boolean newInstall = false;

    public void setNewInstall(final boolean newInstall) {
        this.newInstall = newInstall;
    }

    public boolean isNewInstall() {
        return newInstall;
    }
}
