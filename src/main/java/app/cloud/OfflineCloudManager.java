/*
 * A CloudManager that keeps values and files on local disk only: sync, sync results and sso merges
 * are ignored, and syncNow just saves both stores.
 */
package app.cloud;

import java.io.File;

public class OfflineCloudManager extends CloudManager {
    protected OfflineCloudManager(File rootDir, String key) {
        super(rootDir, key);
    }

    @Override
    synchronized void applySyncResult(SyncTask task) {
        //do nothing
    }

    @Override
    public synchronized void sync() {
        //do nothing
    }

    @Override
    public synchronized void syncNow() {
        saveAll();
    }

    @Override
    public void mergeToSso(CloudManager previous) {
        //do nothing
    }

}
