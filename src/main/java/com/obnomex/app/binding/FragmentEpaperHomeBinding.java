/*
 * Inflates the e-paper home layout and collects the views callers use from it. inflate never lets
 * the inflater attach; it adds the result to parent itself when asked, and only then checks that
 * each required id exists, so a missing view throws after the root may already sit in the parent.
 * The filter buttons, home issue and issue type buttons are each found as plain views and wrapped
 * by their own bind methods, which check their inner views in turn. The root is stored and
 * returned by getRoot; the other checked views reach the constructor but are not kept.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;

import net.netzindianer.lr.R;

public final class FragmentEpaperHomeBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final SelectionButtonsBinding filterButtons;

  @NonNull
  public final ItemIssueEveningBinding homeIssue;

  @NonNull
  public final IssueTypeButtonsBinding issueTypeButtons;

  /**
   * coordinatorLayout is the same object as rootView, cast separately in inflate.
   */
  private FragmentEpaperHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull NestedScrollView epaperHomeNestedScrollView,
      @NonNull SelectionButtonsBinding filterButtons, @NonNull ItemIssueEveningBinding homeIssue,
      @NonNull IssueTypeButtonsBinding issueTypeButtons,
      @NonNull LinearLayoutCompat topContainer,
      @NonNull FragmentContainerView sollazoNavHostFragment) {
    this.rootView = rootView;
    this.filterButtons = filterButtons;
    this.homeIssue = homeIssue;
    this.issueTypeButtons = issueTypeButtons;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEpaperHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps attachment out of the inflater, so the same root is returned either way;
    // with attachToParent true, parent must be non-null because addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_epaper_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The root itself serves as the coordinator layout; this cast throws ClassCastException if
      // the layout's top view is another type, before any id is checked.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) root;

      id = R.id.epaper_home_nested_scroll_view;
      NestedScrollView epaperHomeNestedScrollView = root.findViewById(id);
      if (epaperHomeNestedScrollView == null) {
        break missingId;
      }

      id = R.id.filter_buttons;
      View filterButtons = root.findViewById(id);
      if (filterButtons == null) {
        break missingId;
      }
      // The nested bind runs right after its container is found, so a view missing inside
      // filter_buttons throws before home_issue is looked up.
      SelectionButtonsBinding binding_filterButtons = SelectionButtonsBinding.bind(filterButtons);

      id = R.id.home_issue;
      View homeIssue = root.findViewById(id);
      if (homeIssue == null) {
        break missingId;
      }
      ItemIssueEveningBinding binding_homeIssue = ItemIssueEveningBinding.bind(homeIssue);

      id = R.id.issue_type_buttons;
      View issueTypeButtons = root.findViewById(id);
      if (issueTypeButtons == null) {
        break missingId;
      }
      // Same pattern as the two bindings above: failures inside issue_type_buttons surface before
      // top_container is checked.
      IssueTypeButtonsBinding binding_issueTypeButtons = IssueTypeButtonsBinding.bind(issueTypeButtons);

      // top_container and sollazo_nav_host_fragment must exist for inflate to succeed, even though
      // neither is kept.
      id = R.id.top_container;
      LinearLayoutCompat topContainer = root.findViewById(id);
      if (topContainer == null) {
        break missingId;
      }

      id = R.id.sollazo_nav_host_fragment;
      FragmentContainerView sollazoNavHostFragment = root.findViewById(id);
      if (sollazoNavHostFragment == null) {
        break missingId;
      }

      return new FragmentEpaperHomeBinding((CoordinatorLayout) root, coordinatorLayout,
          epaperHomeNestedScrollView, binding_filterButtons, binding_homeIssue,
          binding_issueTypeButtons, topContainer, sollazoNavHostFragment);
    }
    // Example: with every view present except top_container, id holds R.id.top_container here and
    // the message names it.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
