/*
 * Inflates fragment_issue_drawer, a ConstraintLayout-rooted layout with a search field, clear and
 * close buttons, a focusable view and a nested navigation host container. inflate optionally
 * attaches the root to the parent. It then checks six IDs in order: clear_text_button,
 * close_button, focusable_view, issue_drawer_nav_host_fragment, search_input and search_layout.
 * The first missing ID is reported by resource name in a NullPointerException. All six must exist,
 * although the class exposes only some of them as fields.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import net.netzindianer.lr.R;

public final class IssueDrawerBinding {
  private final ConstraintLayout root;

  public final MaterialButton clearTextButton;

  public final MaterialButton closeButton;

  public final View focusableView;

  public final TextInputEditText searchInput;

  private IssueDrawerBinding(ConstraintLayout root, MaterialButton clearTextButton,
      MaterialButton closeButton, View focusableView, FragmentContainerView issueDrawerNavHostFragment,
      TextInputEditText searchInput, TextInputLayout searchLayout) {
    this.root = root;
    this.clearTextButton = clearTextButton;
    this.closeButton = closeButton;
    this.focusableView = focusableView;
    this.searchInput = searchInput;
  }

  public ConstraintLayout getRoot() {
    return root;
  }

  public static IssueDrawerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed for layout params only; the view is attached only when attachToParent
    // is true.
    View rootView = inflater.inflate(R.layout.fragment_issue_drawer, parent, false);
    if (attachToParent) {
      // Happens before the ID checks, so a missing view throws after the root is already in
      // parent.
      parent.addView(rootView);
    }
    int id;
    missingId: {
      id = R.id.clear_text_button;
      MaterialButton clearTextButton = rootView.findViewById(id);
      if (clearTextButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      MaterialButton closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      // The same ID focusable_view is used in activity_online and fragment_menu; this lookup
      // searches only this layout's tree.
      id = R.id.focusable_view;
      View focusableView = rootView.findViewById(id);
      if (focusableView == null) {
        break missingId;
      }

      // The nav host container is required here even though no field keeps it, so removing it from
      // the layout breaks inflation.
      id = R.id.issue_drawer_nav_host_fragment;
      FragmentContainerView issueDrawerNavHostFragment = rootView.findViewById(id);
      if (issueDrawerNavHostFragment == null) {
        break missingId;
      }

      id = R.id.search_input;
      TextInputEditText searchInput = rootView.findViewById(id);
      if (searchInput == null) {
        break missingId;
      }

      // search_layout is checked after search_input, so when both are missing, the error names
      // search_input.
      id = R.id.search_layout;
      TextInputLayout searchLayout = rootView.findViewById(id);
      if (searchLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new IssueDrawerBinding((ConstraintLayout) rootView, clearTextButton, closeButton,
          focusableView, issueDrawerNavHostFragment, searchInput, searchLayout);
    }
    // Reports the full resource name of the first missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
