/*
 * Inflates a layout rooted in a NestedScrollView, requires four ids and exposes the back button
 * and the RecyclerView as fields. The lookups run in a fixed order, and the first absent id aborts
 * construction with a NullPointerException naming it.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class FragmentMenuRegionsBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final RecyclerView regionsList;

  /**
   * Private and reached only after all four lookups have succeeded, so the stored fields are never
   * null.
   */
  private FragmentMenuRegionsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton backButton, @NonNull MaterialButton myRegionAppBarButton,
      @NonNull RecyclerView regionsList, @NonNull AppCompatTextView tvDescription) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.regionsList = regionsList;
  }

  /**
   * Returns the same root instance on every call.
   */
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMenuRegionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout's root, which the
    // NestedScrollView cast needs. Attaching happens through the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_menu_regions, parent, false);
    // attachToParent true with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // back_button is checked first, so a layout lacking it reports that id even if later ids are
      // also missing.
      MaterialButton backButton = root.findViewById(R.id.back_button);
      if (backButton == null) {
        id = R.id.back_button;
        break missingId;
      }

      MaterialButton myRegionAppBarButton = root.findViewById(R.id.my_region_app_bar_button);
      if (myRegionAppBarButton == null) {
        id = R.id.my_region_app_bar_button;
        break missingId;
      }

      RecyclerView regionsList = root.findViewById(R.id.regions_list);
      if (regionsList == null) {
        id = R.id.regions_list;
        break missingId;
      }

      AppCompatTextView tvDescription = root.findViewById(R.id.tv_description);
      if (tvDescription == null) {
        id = R.id.tv_description;
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a NestedScrollView.
      return new FragmentMenuRegionsBinding((NestedScrollView) root, backButton,
          myRegionAppBarButton, regionsList, tvDescription);
    }
    // The message contains the package:type/entry name of the first id that was not found.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
