/*
 * Binds a ConstraintLayout holding a date selection button and a region selection button, each
 * wrapped by its own binding class. bind finds each container by id and hands it to that class's
 * bind before moving on to the next id, so errors from inner views surface in the same order. The
 * root is cast but not stored.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.netzindianer.lr.R;

public final class SelectionButtonsBinding {
  @NonNull
  public final FilterButtonBinding dateSelectionButton;

  @NonNull
  public final FilterTypeBinding regionSelectionButton;

  private SelectionButtonsBinding(@NonNull ConstraintLayout rootView,
      @NonNull FilterButtonBinding dateSelectionButton,
      @NonNull FilterTypeBinding regionSelectionButton) {
    this.dateSelectionButton = dateSelectionButton;
    this.regionSelectionButton = regionSelectionButton;
  }

  @NonNull
  public static SelectionButtonsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.date_selection_button;
      View dateSelectionButton = rootView.findViewById(id);
      if (dateSelectionButton == null) {
        break missingId;
      }
      // FilterButtonBinding.bind throws for any view missing inside the date button; in that case
      // region_selection_button is never looked up.
      FilterButtonBinding binding_dateSelectionButton = FilterButtonBinding.bind(dateSelectionButton);

      id = R.id.region_selection_button;
      View regionSelectionButton = rootView.findViewById(id);
      if (regionSelectionButton == null) {
        break missingId;
      }
      // The found container is passed straight to FilterTypeBinding.bind, and any exception it
      // raises propagates out of this call.
      FilterTypeBinding binding_regionSelectionButton = FilterTypeBinding.bind(regionSelectionButton);

      // The cast to ConstraintLayout fails with ClassCastException for any other root type, after
      // both nested bindings are built.
      return new SelectionButtonsBinding((ConstraintLayout) rootView, binding_dateSelectionButton,
          binding_regionSelectionButton);
    }
    // Only a missing container reaches here, so the message names date_selection_button or
    // region_selection_button, whichever was set last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
