/*
 * Builds the CloudManager for the current user from app settings. When the old manager has the
 * same appId and ssoId, it is kept and a syncNow is queued on it. Otherwise a new manager is
 * created in a per-user folder and its init load is started. When the old manager had no ssoId and
 * the new one has one for the same appId, a merge is queued first. Any exception is reported and
 * yields null.
 */
package app.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.util.HashUtils;

import app.appid.AppIdManager;
import app.groups.AppConfig;

import java.io.File;
import java.util.Objects;

public class CloudManagerFactory {
    public CloudManager createManager(CloudManager oldManager) {
        try {
            AppConfig c = App.get().getCurrentAppContext().getSettings();
            AppIdManager.UserId appId = App.get().getAppIdManager().getUserId();
            String url = c.getParameters().optString("PITCService", null);
            // Both URLs get a trailing slash so the endpoint names CloudManager appends form
            // paths; "x" becomes "x/" and values then go to "x/kvstore".
            if (url.endsWith("/") == false) {
                url += "/";
            }
            String baseUrl = c.getParameters().optString("PITCContentUrl");
            if (baseUrl.endsWith("/") == false) {
                baseUrl += "/";
            }

            // Same user means equal appId and either both ssoIds null or equal non-null ssoIds.
            if (oldManager != null && oldManager.appId.equals(appId.appId) &&
                    (appId.ssoId == null && oldManager.ssoId == null || appId.ssoId != null && appId.ssoId.equals(oldManager.ssoId))) {
                oldManager.syncNow();
                return oldManager;
            }

            File root = App.get().getStorageProvider().getFilesFolder();
            String folderHash = "cm"+HashUtils.hash((appId.ssoId == null ? appId.appId : appId.ssoId) + App.get().getAppConfig().getCachePassword());
            File dir = new File(root, folderHash);
            if(!dir.exists()){
                dir.mkdirs();
            }
            String pinHash = App.get().getAppConfig().getGeneralModelPassword();
            String cacheSalt = App.get().getAppConfig().getCachePassword();
            // The general model password becomes the key for both encrypted store files.
            CloudManager m = new CloudManager(dir, cacheSalt, pinHash, url, baseUrl, appId.appId, appId.ssoId);
            if (oldManager != null && oldManager.appId.equals(m.appId) &&
                    (oldManager.ssoId == null && m.ssoId != null)) {
                m.mergeToSso(oldManager);
            }
            m.startInit();
            return m;
        }catch (Throwable e){
            CloudError.initError(null, e);
            return null;
        }
    }
}
