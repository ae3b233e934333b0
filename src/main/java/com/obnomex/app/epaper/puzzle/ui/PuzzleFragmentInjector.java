/*
 * Contract that the fragment's component is cast to so it can inject a PuzzleFragment.
 */
package com.obnomex.app.epaper.puzzle.ui;

public interface PuzzleFragmentInjector {
    void injectPuzzleFragment(PuzzleFragment puzzleFragment);
}
