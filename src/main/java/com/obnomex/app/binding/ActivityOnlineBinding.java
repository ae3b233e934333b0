/*
 * Looks up the views of the activity_online layout once and keeps typed references to them, so
 * callers use fields instead of repeated findViewById calls. inflate builds the layout and checks
 * each required ID in a fixed order inside a labeled block. It binds the nested header through
 * HeaderBinding and passes the found views to the private constructor. The first ID that finds no
 * view breaks out of the block and becomes a NullPointerException naming that resource, so either
 * every field is set or no binding is returned.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.netzindianer.lr.R;

public final class ActivityOnlineBinding {
  /**
   * Same object as the inflated layout root; it is a DrawerLayout only because inflate casts the
   * root view to that type.
   */
  private final DrawerLayout root;

  public final FrameLayout bottomNavigationContainer;

  public final BottomNavigationView bottomNavigationView;

  public final ConstraintLayout constraintLayout;

  public final View focusableView;

  /**
   * Binding for the included header layout, built by HeaderBinding.bind from the view with ID
   * header.
   */
  public final HeaderBinding header;

  private ActivityOnlineBinding(DrawerLayout root, FrameLayout bottomNavigationContainer,
      BottomNavigationView bottomNavigationView, ConstraintLayout layoutConstraint,
      FragmentContainerView drawerContainer, DrawerLayout drawerLayout, View focusableView,
      HeaderBinding header, FragmentContainerView mainNavHostFragment) {
    this.root = root;
    this.bottomNavigationContainer = bottomNavigationContainer;
    this.bottomNavigationView = bottomNavigationView;
    this.constraintLayout = layoutConstraint;
    this.focusableView = focusableView;
    this.header = header;
  }

  public DrawerLayout getRoot() {
    return root;
  }

  /**
   * Inflates with a null parent and attachToRoot false, so the root gets no layout params from a
   * parent and is not attached; the caller must place getRoot() itself.
   */
  public static ActivityOnlineBinding inflate(LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.activity_online, null, false);
    // Holds the ID looked up last, so after a break it still names the view that was missing, and
    // the error message reports exactly that one.
    int id;
    missingId: {
      id = R.id.bottom_navigation_container;
      FrameLayout bottomNavigationContainer = rootView.findViewById(id);
      if (bottomNavigationContainer == null) {
        break missingId;
      }

      id = R.id.bottom_navigation_view;
      BottomNavigationView bottomNavigationView = rootView.findViewById(id);
      if (bottomNavigationView == null) {
        break missingId;
      }

      id = R.id.constraint_layout;
      ConstraintLayout layoutConstraint = rootView.findViewById(id);
      if (layoutConstraint == null) {
        break missingId;
      }

      id = R.id.drawer_container;
      FragmentContainerView drawerContainer = rootView.findViewById(id);
      if (drawerContainer == null) {
        break missingId;
      }

      // The drawer is the root itself, so it needs no lookup or null check; the cast throws
      // ClassCastException if the layout's root is some other type.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.focusable_view;
      View focusableView = rootView.findViewById(id);
      if (focusableView == null) {
        break missingId;
      }

      id = R.id.header;
      View header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }
      // The header binding is built as soon as its view is found, which is before
      // main_nav_host_fragment is checked.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.main_nav_host_fragment;
      FragmentContainerView mainNavHostFragment = rootView.findViewById(id);
      if (mainNavHostFragment == null) {
        break missingId;
      }

      // drawerLayout is passed twice because the root and the drawer are the same view.
      return new ActivityOnlineBinding(drawerLayout, bottomNavigationContainer,
          bottomNavigationView, layoutConstraint, drawerContainer, drawerLayout, focusableView,
          binding_header, mainNavHostFragment);
    }
    // Reached only through a break; getResourceName gives the full package:type/entry name of the
    // failing ID, so a missing header yields a message ending in :id/header.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
