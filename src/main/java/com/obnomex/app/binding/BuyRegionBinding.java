/*
 * Inflates the buy region item, whose whole layout is one TextView, and wraps it so callers reach
 * that view through getRoot.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.netzindianer.lr.R;

public final class BuyRegionBinding {
  @NonNull
  private final TextView rootView;

  private BuyRegionBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyRegionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the TextView root is returned; it is added to parent afterwards only
    // when requested.
    View rootView = inflater.inflate(R.layout.item_buy_region, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout root is not a TextView.
    return new BuyRegionBinding((TextView) rootView);
  }
}
