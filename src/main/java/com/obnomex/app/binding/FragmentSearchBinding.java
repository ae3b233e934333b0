/*
 * Binds the search screen from an already inflated root: bind looks up fourteen views by id in a
 * fixed order and builds the binding only if every one is found. Eleven of them, plus the root
 * through getRoot, are kept; the header container, no-results text and search input layout are
 * required but not stored. Several fields are typed as plain View, so a caller that needs a
 * specific widget type must cast them itself.
 */
package com.obnomex.app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.netzindianer.lr.R;

public final class FragmentSearchBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout searchAppBar;

  @NonNull
  public final View searchInfoText;

  @NonNull
  public final FrameLayout uselessContainer;

  @NonNull
  public final RecyclerView tmgsRecyclerView;

  @NonNull
  public final View tmgsSearchActionBtn;

  @NonNull
  public final View tmgsSearchBackArrowBtn;

  @NonNull
  public final View tmgsSearchClearEditBtn;

  @NonNull
  public final TextInputEditText tmgsSearchEdit;

  @NonNull
  public final View tmgsFilterBtnDates;

  @NonNull
  public final View tmgsFilterBtnOptions;

  @NonNull
  public final View tmgsFilterOptsContainer;

  /**
   * rootView and searchCoordinatorLayout receive the same object from bind; only the first is
   * stored.
   */
  private FragmentSearchBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayoutCompat headerContainer, @NonNull TextView noResultsText,
      @NonNull View searchInfoText, @NonNull AppBarLayout searchAppBar,
      @NonNull CoordinatorLayout searchCoordinatorLayout, @NonNull TextInputLayout searchLayout,
      @NonNull View tmgsFilterBtnDates, @NonNull View tmgsFilterBtnOptions,
      @NonNull View tmgsFilterOptsContainer, @NonNull RecyclerView tmgsRecyclerView,
      @NonNull View tmgsSearchActionBtn, @NonNull View tmgsSearchBackArrowBtn,
      @NonNull View tmgsSearchClearEditBtn, @NonNull TextInputEditText tmgsSearchEdit,
      @NonNull FrameLayout uselessContainer) {
    this.rootView = rootView;
    this.searchAppBar = searchAppBar;
    this.searchInfoText = searchInfoText;
    this.uselessContainer = uselessContainer;
    this.tmgsRecyclerView = tmgsRecyclerView;
    this.tmgsSearchActionBtn = tmgsSearchActionBtn;
    this.tmgsSearchBackArrowBtn = tmgsSearchBackArrowBtn;
    this.tmgsSearchClearEditBtn = tmgsSearchClearEditBtn;
    this.tmgsSearchEdit = tmgsSearchEdit;
    this.tmgsFilterBtnDates = tmgsFilterBtnDates;
    this.tmgsFilterBtnOptions = tmgsFilterBtnOptions;
    this.tmgsFilterOptsContainer = tmgsFilterOptsContainer;
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A failure stops at the first missing id in the order below, so ids further down are not
    // checked at all.
    missingId: {
      id = R.id.header_container;
      LinearLayoutCompat headerContainer = rootView.findViewById(id);
      if (headerContainer == null) {
        break missingId;
      }

      // The id names differ from the field names, as with p4p_tmgs_no_results_text for
      // noResultsText; the id is what must match the layout.
      id = R.id.p4p_tmgs_no_results_text;
      TextView noResultsText = rootView.findViewById(id);
      if (noResultsText == null) {
        break missingId;
      }

      id = R.id.p4p_tmgs_search_info_text;
      View searchInfoText = rootView.findViewById(id);
      if (searchInfoText == null) {
        break missingId;
      }

      id = R.id.search_app_bar_layout;
      AppBarLayout searchAppBar = rootView.findViewById(id);
      if (searchAppBar == null) {
        break missingId;
      }

      // No lookup here: the root itself serves as the search coordinator layout. The cast runs
      // after four lookups have passed and throws ClassCastException for any other root type,
      // before search_layout is checked.
      CoordinatorLayout searchCoordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.search_layout;
      TextInputLayout searchLayout = rootView.findViewById(id);
      if (searchLayout == null) {
        break missingId;
      }

      // These filter ids, like the other tmgs ids below, use camelCase names and must match the
      // layout spelling exactly.
      id = R.id.tmgsFilterBtnDates;
      View tmgsFilterBtnDates = rootView.findViewById(id);
      if (tmgsFilterBtnDates == null) {
        break missingId;
      }

      id = R.id.tmgsFilterBtnOptions;
      View tmgsFilterBtnOptions = rootView.findViewById(id);
      if (tmgsFilterBtnOptions == null) {
        break missingId;
      }

      id = R.id.tmgs_filter_opts_container;
      View tmgsFilterOptsContainer = rootView.findViewById(id);
      if (tmgsFilterOptsContainer == null) {
        break missingId;
      }

      id = R.id.tmgsRecyclerView;
      RecyclerView tmgsRecyclerView = rootView.findViewById(id);
      if (tmgsRecyclerView == null) {
        break missingId;
      }

      id = R.id.tmgsSearchActionBtn;
      View tmgsSearchActionBtn = rootView.findViewById(id);
      if (tmgsSearchActionBtn == null) {
        break missingId;
      }

      id = R.id.tmgsSearchBackArrowBtn;
      View tmgsSearchBackArrowBtn = rootView.findViewById(id);
      if (tmgsSearchBackArrowBtn == null) {
        break missingId;
      }

      id = R.id.tmgsSearchClearEditBtn;
      View tmgsSearchClearEditBtn = rootView.findViewById(id);
      if (tmgsSearchClearEditBtn == null) {
        break missingId;
      }

      id = R.id.tmgsSearchEdit;
      TextInputEditText tmgsSearchEdit = rootView.findViewById(id);
      if (tmgsSearchEdit == null) {
        break missingId;
      }

      // Last check, so useless_stuff is reported only when all thirteen earlier views exist.
      id = R.id.useless_stuff;
      FrameLayout uselessContainer = rootView.findViewById(id);
      if (uselessContainer == null) {
        break missingId;
      }

      // Arguments follow the constructor's order rather than the lookup order, and
      // searchCoordinatorLayout is passed twice, as the root and as the coordinator.
      return new FragmentSearchBinding(searchCoordinatorLayout, headerContainer, noResultsText,
          searchInfoText, searchAppBar, searchCoordinatorLayout, searchLayout, tmgsFilterBtnDates,
          tmgsFilterBtnOptions, tmgsFilterOptsContainer, tmgsRecyclerView, tmgsSearchActionBtn,
          tmgsSearchBackArrowBtn, tmgsSearchClearEditBtn, tmgsSearchEdit, uselessContainer);
    }
    // Example: if only tmgsSearchEdit is missing, twelve lookups pass, id holds
    // R.id.tmgsSearchEdit, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Returns the root passed to bind, already cast to CoordinatorLayout there.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }
}
