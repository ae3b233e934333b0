/*
 * generatedComponent's result must implement this, because Hilt_SplashActivity casts to it.
 */
package com.obnomex.app.main.splash;

public interface SplashInjector {
   void injectSplashActivity(SplashActivity activity);
}
