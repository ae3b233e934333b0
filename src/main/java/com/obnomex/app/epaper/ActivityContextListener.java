package com.obnomex.app.epaper;

import android.content.Context;

import androidx.activity.m.b_2;

class ActivityContextListener implements b_2 {

  final Hilt_EpaperActivity activity;

  ActivityContextListener(Hilt_EpaperActivity activity) {
    this.activity = activity;
  }

  @Override
  public void a(Context context) {
    // Hilt_EpaperActivity.inject() does nothing after its first run, so repeats are ignored.
    activity.inject();
  }
}
