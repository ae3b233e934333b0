/*
 * Inflates a services list item whose root is a single MaterialButton and exposes that same button
 * twice, as getRoot and as the button field.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class MoreServicesItemBinding {
  @NonNull
  private final MaterialButton rootView;

  @NonNull
  public final MaterialButton button;

  private MoreServicesItemBinding(@NonNull MaterialButton rootView,
      @NonNull MaterialButton button) {
    this.rootView = rootView;
    this.button = button;
  }

  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static MoreServicesItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_more_services, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    if (root == null) {
      throw new NullPointerException("rootView");
    }

    // button and the root are the same object, so styling or listeners set through either one
    // affect the one view.
    MaterialButton button = (MaterialButton) root;

    return new MoreServicesItemBinding((MaterialButton) root, button);
  }
}
