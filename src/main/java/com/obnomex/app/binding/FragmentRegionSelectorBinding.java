/*
 * Inflates the region selector layout with no parent and binds its card container and region list.
 * The two ids are checked in order, and the first missing one is reported by resource name in a
 * NullPointerException. Callers get the root and the RecyclerView; the card must exist but is not
 * kept.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import net.netzindianer.lr.R;

public final class FragmentRegionSelectorBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView regionsList;

  private FragmentRegionSelectorBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView contentContainer, @NonNull RecyclerView regionsList) {
    this.rootView = rootView;
    this.regionsList = regionsList;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegionSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root comes back unattached, and nothing here adds it, so the caller must
    // place it wherever it is shown.
    View root = inflater.inflate(R.layout.fragment_region_selector, null, false);
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.content_container;
      MaterialCardView contentContainer = root.findViewById(id);
      if (contentContainer == null) {
        break missingId;
      }

      // Looked up only after content_container is found, so if both are absent, content_container
      // is the one reported.
      id = R.id.regions_list;
      RecyclerView regionsList = root.findViewById(id);
      if (regionsList == null) {
        break missingId;
      }

      // The cast needs a CoordinatorLayout root and throws ClassCastException otherwise, after
      // both lookups pass.
      return new FragmentRegionSelectorBinding((CoordinatorLayout) root, contentContainer,
          regionsList);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
