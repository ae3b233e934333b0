/*
 * Creates a single OfflineCloudManager in a folder named from a fixed prefix hashed with the cache
 * password, then starts its load. Once a manager exists, each later call returns it unchanged,
 * whoever the user is. Failures are reported through CloudError and give null.
 */
package app.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.util.HashUtils;

import java.io.File;

public class OfflineCloudManagerFactory extends CloudManagerFactory {
    @Override
    public CloudManager createManager(CloudManager oldManager) {
        if(oldManager != null){
            return oldManager;
        }
        try {
            File root =  App.get().getStorageProvider().getFilesFolder();
            String folderHash = "cm"+HashUtils.hash("OFFLINE_CLOUD"+App.get().getAppConfig().getCachePassword());
            File dir = new File(root, folderHash);
            if(!dir.exists()){
                dir.mkdirs();
            }
            String pinHash = App.get().getAppConfig().getGeneralModelPassword();
            CloudManager m = new OfflineCloudManager(dir, pinHash);
            m.startInit();
            return m;
        }catch (Throwable e){
            CloudError.initError(null, e);
            return null;
        }
    }
}
