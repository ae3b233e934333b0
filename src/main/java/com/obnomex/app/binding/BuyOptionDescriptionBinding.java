/*
 * Inflates the buy option description item, whose root is a single AppCompatTextView that also
 * serves as the description field, so no child lookups are needed.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import net.netzindianer.lr.R;

public final class BuyOptionDescriptionBinding {
  @NonNull
  private final AppCompatTextView rootView;

  @NonNull
  public final AppCompatTextView description;

  private BuyOptionDescriptionBinding(@NonNull AppCompatTextView rootView,
      @NonNull AppCompatTextView description) {
    this.rootView = rootView;
    this.description = description;
  }

  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyOptionDescriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent, when given, supplies only layout params; attaching is left to the flag below, and
    // parent must be non-null when that flag is true.
    View rootView = inflater.inflate(R.layout.item_buy_option_description, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view is itself the description text view
    AppCompatTextView description = (AppCompatTextView) rootView;

    // Both arguments are the same view object, so getRoot() and description refer to one text
    // view.
    return new BuyOptionDescriptionBinding((AppCompatTextView) rootView, description);
  }
}
