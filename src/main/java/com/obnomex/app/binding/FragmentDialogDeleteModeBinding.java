/*
 * Inflates a layout with a CoordinatorLayout root, checks five ids in order and exposes a divider
 * and two text views as fields. Unlike the other inflate methods here, it takes no parent and no
 * attach flag, so the caller must place the returned root into a hierarchy or window itself. A
 * missing id stops construction with a NullPointerException that names the id.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import net.netzindianer.lr.R;

public final class FragmentDialogDeleteModeBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView removeAllButton;

  @NonNull
  public final TextView selectForRemovalButton;

  /**
   * Private, so it is called only from inflate, after all five lookups have succeeded. Every field
   * it assigns is therefore non-null.
   */
  private FragmentDialogDeleteModeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ConstraintLayout contentContainer, @NonNull AppCompatImageView contentIndicator,
      @NonNull View divider, @NonNull TextView removeAllButton,
      @NonNull TextView selectForRemovalButton) {
    this.rootView = rootView;
    this.divider = divider;
    this.removeAllButton = removeAllButton;
    this.selectForRemovalButton = selectForRemovalButton;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Takes only an inflater. The result is never attached to anything by this method.
   */
  @NonNull
  public static FragmentDialogDeleteModeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the layout_
    // attributes on the layout's top element are not turned into LayoutParams on the returned
    // root.
    View root = inflater.inflate(R.layout.fragment_dialog_delete_mode, null, false);
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // content_container is checked first. If it is missing, it is the id reported, whatever else
      // is also absent.
      ConstraintLayout contentContainer = root.findViewById(R.id.content_container);
      if (contentContainer == null) {
        id = R.id.content_container;
        break missingId;
      }

      AppCompatImageView contentIndicator = root.findViewById(R.id.content_indicator);
      if (contentIndicator == null) {
        id = R.id.content_indicator;
        break missingId;
      }

      // divider is typed as a plain View, so a view of any class carrying this id satisfies the
      // lookup.
      View divider = root.findViewById(R.id.divider);
      if (divider == null) {
        id = R.id.divider;
        break missingId;
      }

      TextView removeAllButton = root.findViewById(R.id.remove_all_button);
      if (removeAllButton == null) {
        id = R.id.remove_all_button;
        break missingId;
      }

      TextView selectForRemovalButton = root.findViewById(R.id.select_for_removal_button);
      if (selectForRemovalButton == null) {
        id = R.id.select_for_removal_button;
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a CoordinatorLayout.
      return new FragmentDialogDeleteModeBinding((CoordinatorLayout) root, contentContainer,
          contentIndicator, divider, removeAllButton, selectForRemovalButton);
    }
    // getResourceName gives the package:type/entry form of the first missing id for the message.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
