/*
 * Inflates the drawer layout and returns a binding whose only exposed view is the
 * CoordinatorLayout root. The close button and the nav host container are both required. inflate
 * looks them up in that order and throws a NullPointerException naming the first missing id, but
 * the constructor stores neither.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;

import net.netzindianer.lr.R;

public final class FragmentDrawerBinding {
  private final CoordinatorLayout rootView;

  private FragmentDrawerBinding(CoordinatorLayout rootView,
      AppCompatTextView closeDrawerButton,
      FragmentContainerView drawerNavHostFragment) {
    this.rootView = rootView;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static FragmentDrawerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the root is already added to parent before the lookups run. If a
    // required view is missing, the exception is thrown while the view stays attached.
    View root = inflater.inflate(R.layout.fragment_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // On a missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.close_drawer_button;
      AppCompatTextView closeDrawerButton = (AppCompatTextView) root.findViewById(id);
      if (closeDrawerButton == null) {
        break missingId;
      }

      id = R.id.drawer_nav_host_fragment;
      FragmentContainerView drawerNavHostFragment = (FragmentContainerView) root.findViewById(id);
      if (drawerNavHostFragment == null) {
        break missingId;
      }

      return new FragmentDrawerBinding((CoordinatorLayout) root, closeDrawerButton,
          drawerNavHostFragment);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
