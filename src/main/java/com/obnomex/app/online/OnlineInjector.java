/*
 * generatedComponent's result must implement this, because Hilt_OnlineActivity casts to it.
 */
package com.obnomex.app.online;

public interface OnlineInjector {
   void injectOnlineActivity(OnlineActivity activity);
}
