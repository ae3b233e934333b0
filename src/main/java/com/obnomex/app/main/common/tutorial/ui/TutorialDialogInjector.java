/*
 * Member-injection entry point the tutorial dialog base casts its component to.
 */
package com.obnomex.app.main.common.tutorial.ui;

public interface TutorialDialogInjector {
    void inject(TutorialDialogFragment fragment);
}
