/*
 * Bridges the context-available callback to injection. Once the activity's context exists, it
 * calls inject on the Hilt_EpaperActivity it was constructed with.
 */
package com.obnomex.app.epaper;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

class ActivityContextListener implements OnContextAvailableListener {

  final Hilt_EpaperActivity activity;

  ActivityContextListener(Hilt_EpaperActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onContextAvailable(Context context) {
    activity.inject();
  }
}
