/*
 * The generated service component implements this; Hilt_NPGMediaBrowserService casts to it to
 * inject the service.
 */
package com.obnomex.app.engine.audio;

public interface MediaBrowserServiceInjector {
  void injectService(NPGMediaBrowserService service);
}
