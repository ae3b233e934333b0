/*
 * Binds an already-inflated type selector, whose root must be a ConstraintLayout, and exposes its
 * divider and two text-view buttons for the epaper and online types. bind checks divider,
 * type_epaper_button and type_online_button in that order. It throws a NullPointerException naming
 * the first missing ID, and the class offers no getRoot.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.netzindianer.lr.R;

public final class TypeSelectionBinding {
  public final View divider;

  public final AppCompatTextView epaperButton;

  public final AppCompatTextView onlineButton;

  private TypeSelectionBinding(ConstraintLayout rootLayout, View divider,
      AppCompatTextView epaperButton, AppCompatTextView onlineButton) {
    this.divider = divider;
    this.epaperButton = epaperButton;
    this.onlineButton = onlineButton;
  }

  /**
   * rootView must be the selector's root with all three views inside; a null rootView throws at
   * the first lookup.
   */
  public static TypeSelectionBinding bind(View rootView) {
    int id;
    missingId: {
      // findViewById returns the first divider in rootView's tree, so a nested view with the same
      // ID could be picked instead.
      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.type_epaper_button;
      AppCompatTextView epaperButton = rootView.findViewById(id);
      if (epaperButton == null) {
        break missingId;
      }

      id = R.id.type_online_button;
      AppCompatTextView onlineButton = rootView.findViewById(id);
      if (onlineButton == null) {
        break missingId;
      }

      // The cast to ConstraintLayout throws ClassCastException if rootView is another type, after
      // all three lookups have passed.
      return new TypeSelectionBinding((ConstraintLayout) rootView, divider, epaperButton,
          onlineButton);
    }
    // Reports the full resource name of the first missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
