/*
 * Inflates one region list item: a LinearLayoutCompat holding a divider view and a TextView with
 * the region_name id. inflate requires the divider, then the name, and throws a
 * NullPointerException naming the first missing id.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import net.netzindianer.lr.R;

public final class ItemRegionBinding {
  private final LinearLayoutCompat rootView;

  public final View divider;

  public final TextView regionName;

  private ItemRegionBinding(LinearLayoutCompat rootView, View divider, TextView regionName) {
    this.rootView = rootView;
    this.divider = divider;
    this.regionName = regionName;
  }

  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  public static ItemRegionBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_region, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // On a missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.divider;
      // The divider is fetched as a plain View, so any view type with this id satisfies the check;
      // only its presence matters.
      View divider = root.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.region_name;
      TextView regionName = (TextView) root.findViewById(id);
      if (regionName == null) {
        break missingId;
      }

      // The root must be a LinearLayoutCompat, or this cast throws ClassCastException after both
      // lookups succeed.
      return new ItemRegionBinding((LinearLayoutCompat) root, divider, regionName);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
