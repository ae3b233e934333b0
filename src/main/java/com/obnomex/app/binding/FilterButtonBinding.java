/*
 * Binds a filter button card by finding its divider, icon and two text views under a given root,
 * in a fixed order, and failing on the first one that is missing. The divider and both text views
 * are kept for callers, along with the root card that getRoot returns; the icon must be present
 * but is not stored.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;

import net.netzindianer.lr.R;

public final class FilterButtonBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatTextView filterTypeText;

  @NonNull
  public final AppCompatTextView filterTypeValue;

  /**
   * filterTypeIcon is checked by bind but dropped here.
   */
  private FilterButtonBinding(@NonNull MaterialCardView rootView, @NonNull View divider,
      @NonNull AppCompatImageView filterTypeIcon, @NonNull AppCompatTextView filterTypeText,
      @NonNull AppCompatTextView filterTypeValue) {
    this.rootView = rootView;
    this.divider = divider;
    this.filterTypeText = filterTypeText;
    this.filterTypeValue = filterTypeValue;
  }

  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterButtonBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      // If the divider exists but the icon does not, id now names filter_type_icon, and that name
      // is what the exception reports.
      id = R.id.filter_type_icon;
      AppCompatImageView filterTypeIcon = rootView.findViewById(id);
      if (filterTypeIcon == null) {
        break missingId;
      }

      id = R.id.filter_type_text;
      AppCompatTextView filterTypeText = rootView.findViewById(id);
      if (filterTypeText == null) {
        break missingId;
      }

      id = R.id.filter_type_value;
      AppCompatTextView filterTypeValue = rootView.findViewById(id);
      if (filterTypeValue == null) {
        break missingId;
      }

      // The cast to MaterialCardView comes last; a root of another view type passes every lookup
      // and then fails with ClassCastException.
      return new FilterButtonBinding((MaterialCardView) rootView, divider, filterTypeIcon,
          filterTypeText, filterTypeValue);
    }
    // Reached only through a break, so id is always one of the four looked-up ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
