/*
 * Binds an already-inflated navigation bar, whose root must be a ConstraintLayout, without
 * inflating anything. bind requires back_button, logo_button and menu_button in that order and
 * exposes the back and menu buttons. The first missing ID is reported in a NullPointerException by
 * resource name, and the class offers no getRoot.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class NavBarBinding {
  public final MaterialButton backButton;

  public final MaterialButton menuButton;

  private NavBarBinding(ConstraintLayout rootLayout, MaterialButton backButton,
      AppCompatImageView logoButton, MaterialButton menuButton) {
    this.backButton = backButton;
    this.menuButton = menuButton;
  }

  /**
   * rootView must be the bar's root and already contain all three views; a null rootView throws at
   * the first lookup.
   */
  public static NavBarBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.back_button;
      MaterialButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      // logo_button must exist for bind to succeed, even though no field holds it.
      id = R.id.logo_button;
      AppCompatImageView logoButton = rootView.findViewById(id);
      if (logoButton == null) {
        break missingId;
      }

      id = R.id.menu_button;
      MaterialButton menuButton = rootView.findViewById(id);
      if (menuButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout.
      return new NavBarBinding((ConstraintLayout) rootView, backButton, logoButton, menuButton);
    }
    // Reports the full resource name of the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
