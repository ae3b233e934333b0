/*
 * Contract through which the activity component fills an NPGPdfArticleViewActivity's members.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

public interface ActivityInjector {
  void inject(NPGPdfArticleViewActivity activity);
}
