/*
 * Lets subclasses implement only runInBackground, whose Boolean becomes the AsyncTask result.
 */
package com.obnomex.p4p.core;

import android.os.AsyncTask;

/**
 * Async task receiving boolean result
 */
public abstract class BooleanAsyncTask extends AsyncTask<Void, Void, Boolean> {

    protected abstract Boolean runInBackground();

    @Override
    protected Boolean doInBackground(Void... arg0) {
        return runInBackground();
    }

}
