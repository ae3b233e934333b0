/*
 * Binds an already-inflated filter-type card, whose root must be a MaterialCardView, without
 * inflating anything. bind checks five IDs in order: divider, dropdown icon, type icon, type text
 * and type value. It throws a NullPointerException naming the first ID that finds nothing. Only
 * after every lookup succeeds is the root cast and the binding built, so a caller gets either a
 * complete binding or an exception.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.card.MaterialCardView;

import net.netzindianer.lr.R;

public final class FilterTypeBinding {
  private final MaterialCardView root;

  public final View divider;

  public final AppCompatImageView filterTypeDropdownIcon;

  public final AppCompatTextView filterTypeText;

  public final AppCompatTextView filterTypeValue;

  private FilterTypeBinding(MaterialCardView root, View divider,
      AppCompatImageView filterTypeDropdownIcon, AppCompatImageView filterTypeIcon,
      AppCompatTextView filterTypeText, AppCompatTextView filterTypeValue) {
    this.root = root;
    this.divider = divider;
    this.filterTypeDropdownIcon = filterTypeDropdownIcon;
    this.filterTypeText = filterTypeText;
    this.filterTypeValue = filterTypeValue;
  }

  public MaterialCardView getRoot() {
    return root;
  }

  /**
   * rootView must be the card itself and must already contain the child views; a null rootView
   * throws at the first findViewById.
   */
  public static FilterTypeBinding bind(View rootView) {
    int id;
    missingId: {
      // findViewById searches rootView and its descendants and returns the first match, so if a
      // nested view also uses divider, the one found first is taken.
      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.filter_type_dropdown_icon;
      AppCompatImageView filterTypeDropdownIcon = rootView.findViewById(id);
      if (filterTypeDropdownIcon == null) {
        break missingId;
      }

      // filter_type_icon is required, so a card without it fails binding even though no public
      // field holds it.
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

      // A root of another type throws ClassCastException here, after all lookups have passed.
      return new FilterTypeBinding((MaterialCardView) rootView, divider, filterTypeDropdownIcon,
          filterTypeIcon, filterTypeText, filterTypeValue);
    }
    // id holds the failing lookup, so the message names the first missing view in the order
    // checked above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
