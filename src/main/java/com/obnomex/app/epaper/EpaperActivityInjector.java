/*
 * Cast target that Hilt_EpaperActivity applies to its generated component to inject
 * EpaperActivity.
 */
package com.obnomex.app.epaper;

public interface EpaperActivityInjector {
  void injectActivity(EpaperActivity activity);
}
