/*
 * Injection entry point that HiltPuzzleOverviewFragment casts its component to.
 */
package com.obnomex.app.epaper.puzzle.ui;

public interface PuzzleOverviewFragmentInjector {
    void injectPuzzleOverviewFragment(PuzzleOverviewFragment puzzleOverviewFragment);
}
