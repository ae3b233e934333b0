/*
 * Cast target for the dialog's component, used to inject a PuzzleSingleDialogFragment's members.
 */
package com.obnomex.app.epaper.puzzle.ui;

public interface PuzzleSingleDialogFragmentInjector {
    void injectPuzzleSingleDialogFragment(PuzzleSingleDialogFragment puzzleSingleDialogFragment);
}
