/*
 * Inflates the child navigation menu page, a scroll view holding a back button, an app bar button
 * and a navigation list, and exposes them as typed fields. The three lookups run inside a labelled
 * block; the first null breaks out, and the id left in id names the missing view in the thrown
 * exception.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class MenuChildNavigationBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialButton myRegionAppBarButton;

  @NonNull
  public final RecyclerView navigationList;

  private MenuChildNavigationBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton backButton, @NonNull MaterialButton myRegionAppBarButton,
      @NonNull RecyclerView navigationList) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.myRegionAppBarButton = myRegionAppBarButton;
    this.navigationList = navigationList;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuChildNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that the scroll view root, not parent, is returned and bound; parent
    // still provides the layout params.
    View rootView = inflater.inflate(R.layout.fragment_menu_child_navigation, parent, false);
    // A true flag with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(rootView);
    }
    int id;
    missingId: {
      id = R.id.back_button;
      MaterialButton backButton = (MaterialButton) rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.my_region_app_bar_button;
      MaterialButton myRegionAppBarButton = (MaterialButton) rootView.findViewById(id);
      if (myRegionAppBarButton == null) {
        break missingId;
      }

      id = R.id.navigation_list;
      RecyclerView navigationList = (RecyclerView) rootView.findViewById(id);
      if (navigationList == null) {
        break missingId;
      }

      // The root must be a NestedScrollView, or this cast throws ClassCastException.
      return new MenuChildNavigationBinding((NestedScrollView) rootView, backButton,
          myRegionAppBarButton, navigationList);
    }
    // Reached only through a break, with id still set to the failing lookup; for example, if only
    // the list is absent, R.id.navigation_list is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
