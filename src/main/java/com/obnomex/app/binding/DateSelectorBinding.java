/*
 * Inflates the date selector layout without a parent and checks each required view in turn: the
 * card container, the day name and day lists, the month label, and the next and previous month
 * buttons. Each failed lookup throws at once with the resource name of its id, so later views are
 * not checked. The card container must exist, but only the two lists, the label and the two
 * buttons are exposed as fields alongside the root.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import net.netzindianer.lr.R;

public final class DateSelectorBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Both lists are plain RecyclerViews here; no adapter or layout manager is set, so the caller
   * has to attach those before anything is shown.
   */
  @NonNull
  public final RecyclerView dayNamesList;

  @NonNull
  public final RecyclerView daysList;

  @NonNull
  public final AppCompatTextView monthLabel;

  @NonNull
  public final AppCompatImageButton nextMonthButton;

  @NonNull
  public final AppCompatImageButton previousMonthButton;

  private DateSelectorBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView contentContainer, @NonNull RecyclerView dayNamesList,
      @NonNull RecyclerView daysList, @NonNull AppCompatTextView monthLabel,
      @NonNull AppCompatImageButton nextMonthButton,
      @NonNull AppCompatImageButton previousMonthButton) {
    this.rootView = rootView;
    this.dayNamesList = dayNamesList;
    this.daysList = daysList;
    this.monthLabel = monthLabel;
    this.nextMonthButton = nextMonthButton;
    this.previousMonthButton = previousMonthButton;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DateSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no layout params are created for the root and nothing is attached; the
    // caller must add getRoot() to a window or container itself.
    View root = inflater.inflate(R.layout.fragment_date_selector, null, false);
    // viewId is reused for every lookup, so each error path reports the id that was just searched
    // for.
    int viewId = R.id.content_container;
    // The cast throws ClassCastException if the view with this id is not a MaterialCardView, which
    // is a different failure from the missing-view exception.
    MaterialCardView contentContainer = (MaterialCardView) root.findViewById(viewId);
    if (contentContainer == null) {
      String missingId = root.getResources().getResourceName(viewId);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    viewId = R.id.day_names_list;
    RecyclerView dayNamesList = (RecyclerView) root.findViewById(viewId);
    if (dayNamesList == null) {
      String missingId = root.getResources().getResourceName(viewId);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    viewId = R.id.days_list;
    RecyclerView daysList = (RecyclerView) root.findViewById(viewId);
    if (daysList == null) {
      String missingId = root.getResources().getResourceName(viewId);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    viewId = R.id.month_label;
    AppCompatTextView monthLabel = (AppCompatTextView) root.findViewById(viewId);
    if (monthLabel == null) {
      String missingId = root.getResources().getResourceName(viewId);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The next and previous buttons are looked up independently; the order only decides which
    // missing one is reported first.
    viewId = R.id.next_month_button;
    AppCompatImageButton nextMonthButton = (AppCompatImageButton) root.findViewById(viewId);
    if (nextMonthButton == null) {
      String missingId = root.getResources().getResourceName(viewId);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    viewId = R.id.previous_month_button;
    AppCompatImageButton previousMonthButton = (AppCompatImageButton) root.findViewById(viewId);
    if (previousMonthButton == null) {
      String missingId = root.getResources().getResourceName(viewId);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // contentContainer is passed to satisfy the constructor, which keeps only the root and the
    // five public views.
    return new DateSelectorBinding((CoordinatorLayout) root, contentContainer, dayNamesList,
        daysList, monthLabel, nextMonthButton, previousMonthButton);
  }
}
