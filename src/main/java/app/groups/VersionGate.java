/*
 * Decides whether the running app must be updated by checking currentVersion against a minimum
 * version. That minimum is the Android.minVersion entry for the matching Android release if there
 * is one, otherwise its default entry, otherwise the app-wide minimum from the config. The answer
 * is whether VersionUtils.compare of the chosen minimum and currentVersion gives -1.
 */
package app.groups;

import android.os.Build;

import com.obnomex.p4p.core.App;
import com.obnomex.util.VersionUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class VersionGate {

    private AppConfig config;

    public VersionGate(AppConfig config) {

        this.config = config;
    }

    /** vergleicht die Mindestversion der App mit referenceVersion */
    private boolean isOlderThan(String referenceVersion) {

        // Only a result of exactly -1 counts, so equal versions give false.
        return VersionUtils
                .compare(
                        config.getMinAndroidAppVersion(),
                        referenceVersion)
                == -1;
    }

    /** ermittelt die Mindestversion aus Android.minVersion passend zur
     *   Android-Version und vergleicht sie mit currentVersion */

    public boolean isUpdateRequired(final String currentVersion) {

        JSONObject config = this.config.getSettings();
        if (config == null) {
            return isOlderThan(currentVersion);
        }
        JSONObject android = config.optJSONObject("Android");
        if (android == null) {
            return isOlderThan(currentVersion);
        }
        JSONObject minVersions = android.optJSONObject("minVersion");
        if (minVersions == null) { // nur gewünschte Mindestversion prüfen
            return isOlderThan(currentVersion);
        }
        Map<String, String> minMap = new HashMap<String, String>();
        Iterator<String> keys = minVersions.keys();
        String key;
        String version;
        while (keys.hasNext()) {
            key = keys.next();
            version = minVersions.optString(key);
            if (version != null || version.length() == 0 || !(Pattern.matches(".*[a-zA-Z].*", version))) {
                minMap.put(key, version);
            }
        }

        String sdk = Build.VERSION
                .RELEASE;
        String minVersion = null;
        // Tries the release string and then ever shorter prefixes, one character shorter each
        // time. For release 8.1.0 the keys tried are 8.1.0, 8.1., 8.1, 8. and 8, and the first key
        // present wins.
        for (int i = 0; i < sdk.length(); i++) {
            String v = sdk.substring(0, sdk.length() - i);
            if (minMap.containsKey(v)) {
                minVersion = minMap.get(v);
                break;
            }
        }
        // The default key applies only when no prefix matched.
        if (minVersion == null) {
            if (minMap.containsKey("default")) {
                minVersion = minMap.get("default");
            }
        }
        // An empty or absent minimum falls back to the app-wide minimum from the config.
        if (minVersion == null || minVersion.length() == 0) { // nur gewünschte Mindestversion prüfen
            return isOlderThan(currentVersion);
        }
        if (VersionUtils
                .compare(
                        minVersion,
                        currentVersion)
                == -1) {
            return true;
        } else {
            return false;
        }
    }
}
