/*
 * Member-injection entry point the puzzle dialog base casts its component to.
 */
package com.obnomex.app.main.common.notloggedin.ui;

public interface NotLoggedInPuzzleDialogInjector {
    void inject(NotLoggedInPuzzleDialogFragment fragment);
}
