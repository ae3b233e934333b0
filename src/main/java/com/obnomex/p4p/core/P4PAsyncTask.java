/*
 * Adds shortcuts to AsyncTask that run the task on one of three shared executors: App's scheduled
 * executor, App's single-thread executor, or DownloadManager's executor. Each pair of overloads
 * differs only in whether parameters are passed.
 */
package com.obnomex.p4p.core;

import android.os.AsyncTask;

import app.appid.callback.DownloadManager;

public abstract class P4PAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {
    public void executeOnP4PExecutor(_PARAMS... params) {
        executeOnExecutor(App.get().getScheduledExecutor(),params);
    }

    public void executeOnP4PReportingExecutor(_PARAMS... params) {
        executeOnExecutor(App.get().getSingleThreadExecutor(),params);
    }

    public void executeOnZipDownloadExecutor(_PARAMS... params) {
        executeOnExecutor(DownloadManager.getExecutor(),params);
    }

    public void executeOnP4PExecutor() {
        // The cast makes null the whole parameter array rather than one element, so doInBackground
        // receives null instead of an empty array.
        executeOnExecutor(App.get().getScheduledExecutor(),(_PARAMS[]) null);
    }

    public void executeOnP4PReportingExecutor() {
        executeOnExecutor(App.get().getSingleThreadExecutor(),(_PARAMS[]) null);
    }

    public void executeOnZipDownloadExecutor() {
        executeOnExecutor(DownloadManager.getExecutor(),(_PARAMS[]) null);
    }
}
