/*
 * Cast target on the generated component for injecting a SettingsDialog.
 */
package com.obnomex.app.epaper.archive.ui;

public interface ArchiveDetailInjector {
  void injectDetail(SettingsDialog settingsDialog);
}
