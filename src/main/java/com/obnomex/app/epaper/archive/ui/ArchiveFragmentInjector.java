/*
 * Cast target on the generated component for injecting an ArchiveFragment.
 */
package com.obnomex.app.epaper.archive.ui;

public interface ArchiveFragmentInjector {
  void injectFragment(ArchiveFragment fragment);
}
