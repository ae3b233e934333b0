package com.obnomex.util.gui;

/**
 * Something that can show a progress indicator while a request runs.
 */
public interface ProgressProvider {

    void showProgress();

    void hideProgress();
}
