/*
 * Runs member injection of the held activity whenever a context becomes available. inject ignores
 * every call after the first.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class ContextAvailableListener implements OnContextAvailableListener {
  final Hilt_NPGPdfArticleViewActivity activity;

  ContextAvailableListener(Hilt_NPGPdfArticleViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onContextAvailable(Context context) {
    activity.inject();
  }
}
