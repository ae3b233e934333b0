/*
 * Inflates one navigation menu row and exposes its arrow, divider, full-width button and text
 * button views for an adapter or list builder to populate. inflate always passes the parent for
 * layout params and attaches only on request. It then verifies the four ids in order before
 * constructing the holder, so every field is non-null once an instance exists.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class MenuNavigationItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View arrowButton;

  @NonNull
  public final View divider;

  @NonNull
  public final MaterialButton fullButton;

  @NonNull
  public final View textButton;

  private MenuNavigationItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull View arrowButton, @NonNull View divider, @NonNull MaterialButton fullButton,
      @NonNull View textButton) {
    this.rootView = rootView;
    this.arrowButton = arrowButton;
    this.divider = divider;
    this.fullButton = fullButton;
    this.textButton = textButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuNavigationItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // parent is marked non-null because a row is always inflated against its list container. The
    // false flag defers attachment to the explicit branch below.
    View root = inflater.inflate(R.layout.item_menu_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.arrow_button;
      // arrowButton, divider and textButton are fetched as plain View with no cast, so any widget
      // type in the layout satisfies these lookups. Only full_button must be a MaterialButton.
      View arrowButton = root.findViewById(id);
      if (arrowButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = root.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.full_button;
      MaterialButton fullButton = (MaterialButton) root.findViewById(id);
      if (fullButton == null) {
        break missingId;
      }

      id = R.id.text_button;
      View textButton = root.findViewById(id);
      if (textButton == null) {
        break missingId;
      }

      // The row root must be a ConstraintLayout; otherwise this cast throws ClassCastException.
      return new MenuNavigationItemBinding((ConstraintLayout) root, arrowButton, divider,
          fullButton, textButton);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
