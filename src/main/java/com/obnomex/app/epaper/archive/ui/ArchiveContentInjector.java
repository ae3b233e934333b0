/*
 * Cast target on the generated component for injecting a DeleteModeDialog.
 */
package com.obnomex.app.epaper.archive.ui;

public interface ArchiveContentInjector {
  void injectContent(DeleteModeDialog content);
}
