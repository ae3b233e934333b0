/*
 * Context-available listener that Hilt_NPGHtmlReaderActivity registers in its constructor. Once
 * the activity has a context, it calls the activity's inject, which injects at most once.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class ActivityContextListener implements OnContextAvailableListener {
    final Hilt_NPGHtmlReaderActivity hiltActivity;

    ActivityContextListener(Hilt_NPGHtmlReaderActivity activity) {
        this.hiltActivity = activity;
    }

    @Override
    public void onContextAvailable(Context context) {
        this.hiltActivity.inject();
    }
}
