/*
 * Inflates a region menu item whose entire layout is a single MaterialButton and wraps that button
 * as the root.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class MenuRegionItemBinding {
  @NonNull
  private final MaterialButton rootView;

  private MenuRegionItemBinding(@NonNull MaterialButton rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuRegionItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, the button is added to parent before the holder is built.
    View root = inflater.inflate(R.layout.item_menu_region, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    if (root == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookups are needed because the root itself is the button. The layout's top element
    // must be a MaterialButton or this cast throws.
    return new MenuRegionItemBinding((MaterialButton) root);
  }
}
