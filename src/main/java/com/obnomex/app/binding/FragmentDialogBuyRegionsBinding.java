/*
 * Inflates a layout rooted in a NestedScrollView and exposes its single RecyclerView, throwing if
 * the regions_list id is not found anywhere in the inflated tree.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import net.netzindianer.lr.R;

public final class FragmentDialogBuyRegionsBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final RecyclerView regionsList;

  private FragmentDialogBuyRegionsBinding(@NonNull NestedScrollView rootView,
      @NonNull RecyclerView regionsList) {
    this.rootView = rootView;
    this.regionsList = regionsList;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogBuyRegionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout's own root, which the
    // NestedScrollView cast relies on. The manual addView that follows provides the attach
    // behaviour instead.
    View root = inflater.inflate(R.layout.fragment_dialog_buy_regions, parent, false);
    // If attachToParent is true and parent is null, addView throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      RecyclerView regionsList = root.findViewById(R.id.regions_list);
      if (regionsList == null) {
        id = R.id.regions_list;
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a NestedScrollView.
      return new FragmentDialogBuyRegionsBinding((NestedScrollView) root, regionsList);
    }
    // regions_list is the only id checked, so this message always names it.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
