package com.obnomex.util;

import android.content.Intent;

import com.obnomex.p4p.core.App;

/**
 * Finds how the app is started from outside, e.g. from a notification.
 */
public class LaunchHelper {

    public static class LaunchConfig {
        protected final Intent intent;

        protected LaunchConfig(Intent intent) {
            this.intent = intent;
        }

        public boolean hasIntent() {
            return intent != null;
        }

        /**
         * The launcher intent of the app, or null when it has none. Each config holds its own
         * intent, so callers may change it.
         */
        public Intent getIntent() {
            return intent;
        }
    }

    /**
     * Built on each call from the package manager's launch intent for this app.
     */
    public static LaunchConfig getLaunchConfig() {
        App app = App.getInstance();
        return new LaunchConfig(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }
}
