/*
 * Inflates item_buy_option, a FrameLayout-rooted item layout, and binds its five required child
 * views into public fields. inflate optionally adds the root to the given parent, then checks IDs
 * in order: bestseller_label, description_list, linear_layout, region_selection_button and
 * title_text. The first missing one breaks out of the labeled block and is reported by resource
 * name in a NullPointerException. Because the root is attached before the checks, a failed check
 * throws after the view has already been added to the parent.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.obnomex.app.util.ui.NPGLinearLayoutCompat;

import net.netzindianer.lr.R;

public final class BuyOptionBinding {
  private final FrameLayout root;

  public final MaterialButton bestsellerLabel;

  public final RecyclerView descriptionList;

  public final NPGLinearLayoutCompat linearLayout;

  public final MaterialButton regionSelectionButton;

  public final AppCompatTextView titleText;

  private BuyOptionBinding(FrameLayout root, MaterialButton bestsellerLabel,
      RecyclerView descriptionList, NPGLinearLayoutCompat linearLayout,
      MaterialButton regionSelectionButton, AppCompatTextView titleText) {
    this.root = root;
    this.bestsellerLabel = bestsellerLabel;
    this.descriptionList = descriptionList;
    this.linearLayout = linearLayout;
    this.regionSelectionButton = regionSelectionButton;
    this.titleText = titleText;
  }

  public FrameLayout getRoot() {
    return root;
  }

  public static BuyOptionBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout params, but attachToRoot is false, so attaching depends only on
    // attachToParent.
    View rootView = inflater.inflate(R.layout.item_buy_option, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or addView throws.
      parent.addView(rootView);
    }
    // Updated before each lookup so that, after a break, it names the first ID that found nothing.
    int id;
    missingId: {
      id = R.id.bestseller_label;
      // findViewById is generic, so a view with this ID but a different type fails with
      // ClassCastException on assignment rather than with the missing-view error.
      MaterialButton bestsellerLabel = rootView.findViewById(id);
      if (bestsellerLabel == null) {
        break missingId;
      }

      id = R.id.description_list;
      RecyclerView descriptionList = rootView.findViewById(id);
      if (descriptionList == null) {
        break missingId;
      }

      id = R.id.linear_layout;
      NPGLinearLayoutCompat linearLayout = rootView.findViewById(id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.region_selection_button;
      MaterialButton regionSelectionButton = rootView.findViewById(id);
      if (regionSelectionButton == null) {
        break missingId;
      }

      id = R.id.title_text;
      AppCompatTextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      // Root cast happens last; a layout whose root is not a FrameLayout throws ClassCastException
      // after every ID lookup has succeeded.
      return new BuyOptionBinding((FrameLayout) rootView, bestsellerLabel, descriptionList,
          linearLayout, regionSelectionButton, titleText);
    }
    // The message carries the full resource name, for example one ending in :id/title_text when
    // that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
