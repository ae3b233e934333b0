package com.obnomex.util;

import android.content.Intent;

/**
 * Builds the intents the app starts itself with.
 */
public class IntentFactory {

    private static final IntentFactory INSTANCE = new IntentFactory();

    public static IntentFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A new intent that opens the app like its launcher icon does, or null when it has none.
     */
    public Intent createLaunchIntent() {
        return LaunchHelper.getLaunchConfig().getIntent();
    }
}
