/*
 * Inflates fragment_menu, a NestedScrollView root with a search field, a focusable view and a
 * nested navigation host container. inflate optionally attaches the root to the parent. It then
 * checks focusable_view, menu_content_nav_host_fragment, search_input and search_layout in that
 * order inside a labeled block. The first missing one ends the block and its resource name goes
 * into a NullPointerException. The scroll view is the root itself, so it is cast rather than
 * looked up.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.netzindianer.lr.R;

public final class MenuBinding {
  /**
   * Same object as scrollView, since the menu layout's root is the scroll view.
   */
  private final NestedScrollView root;

  public final View focusableView;

  public final NestedScrollView scrollView;

  public final TextInputEditText searchInput;

  private MenuBinding(NestedScrollView root, View focusableView,
      FragmentContainerView menuContentNavHostFragment, NestedScrollView scrollView,
      TextInputEditText searchInput, TextInputLayout searchLayout) {
    this.root = root;
    this.focusableView = focusableView;
    this.scrollView = scrollView;
    this.searchInput = searchInput;
  }

  public NestedScrollView getRoot() {
    return root;
  }

  public static MenuBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout params while attachToRoot stays false; attaching is done below
    // only on request.
    View rootView = inflater.inflate(R.layout.fragment_menu, parent, false);
    if (attachToParent) {
      // Runs before the ID checks, so a failing check leaves the view already added to parent.
      parent.addView(rootView);
    }
    int id;
    missingId: {
      id = R.id.focusable_view;
      View focusableView = rootView.findViewById(id);
      if (focusableView == null) {
        break missingId;
      }

      id = R.id.menu_content_nav_host_fragment;
      // Required although no field keeps it; a layout without this container cannot be bound.
      FragmentContainerView menuContentNavHostFragment = rootView.findViewById(id);
      if (menuContentNavHostFragment == null) {
        break missingId;
      }

      // The cast sits between lookups but depends on none of them; a root of another type throws
      // ClassCastException here, after the first two IDs have been found.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.search_input;
      TextInputEditText searchInput = rootView.findViewById(id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.search_layout;
      TextInputLayout searchLayout = rootView.findViewById(id);
      if (searchLayout == null) {
        break missingId;
      }

      // scrollView fills both the root and the scrollView parameter because they are one view.
      return new MenuBinding(scrollView, focusableView, menuContentNavHostFragment,
          scrollView, searchInput, searchLayout);
    }
    // Names the first missing ID in the order focusable_view, nav host, search_input,
    // search_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
