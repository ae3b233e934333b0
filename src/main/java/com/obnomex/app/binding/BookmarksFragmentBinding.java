/*
 * Inflates the bookmarks fragment layout and checks that its divider, type selection row, app bar,
 * navigation host container and header are all present before returning a binding. Only the root,
 * the divider, the app bar and the type selection binding stay reachable afterwards; the other
 * lookups act purely as presence checks. A missing view stops the checks at once and throws a
 * NullPointerException naming that view's resource.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.appbar.AppBarLayout;

import net.netzindianer.lr.R;

public final class BookmarksFragmentBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final View appBarDivider;

  /**
   * Wraps the included type selection row through TypeSelectionBinding.bind instead of exposing
   * the raw view.
   */
  @NonNull
  public final TypeSelectionBinding bookmarkTypeButtons;

  @NonNull
  public final AppBarLayout bookmarksAppBarLayout;

  private BookmarksFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull View appBarDivider, @NonNull TypeSelectionBinding bookmarkTypeButtons,
      @NonNull AppBarLayout bookmarksAppBarLayout,
      @NonNull CoordinatorLayout bookmarksContentContainer,
      @NonNull FragmentContainerView bookmarksNavHostFragment,
      @NonNull LinearLayoutCompat headerContainer) {
    this.rootView = rootView;
    this.appBarDivider = appBarDivider;
    this.bookmarkTypeButtons = bookmarkTypeButtons;
    this.bookmarksAppBarLayout = bookmarksAppBarLayout;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookmarksFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When parent is given, it only shapes the root's layout params here; attaching happens below,
    // so the inflated root, not parent, is what gets bound.
    View rootView = inflater.inflate(R.layout.fragment_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    int id;
    // The id assigned before each lookup is the one the error message uses if that lookup comes
    // back null.
    missingId: {
      id = R.id.app_bar_divider;
      View appBarDivider = rootView.findViewById(id);
      if (appBarDivider == null) {
        break missingId;
      }

      id = R.id.bookmark_type_buttons;
      View bookmarkTypeButtons = rootView.findViewById(id);
      if (bookmarkTypeButtons == null) {
        break missingId;
      }
      // Bound only after the null check above, so the nested binding is always built from a view
      // known to exist.
      TypeSelectionBinding binding_bookmarkTypeButtons = TypeSelectionBinding.bind(bookmarkTypeButtons);

      id = R.id.bookmarks_app_bar_layout;
      AppBarLayout bookmarksAppBarLayout = (AppBarLayout) rootView.findViewById(id);
      if (bookmarksAppBarLayout == null) {
        break missingId;
      }

      // The content container is the root itself, so it needs no lookup and can never be the
      // missing view.
      CoordinatorLayout bookmarksContentContainer = (CoordinatorLayout) rootView;

      id = R.id.bookmarks_nav_host_fragment;
      FragmentContainerView bookmarksNavHostFragment = (FragmentContainerView) rootView.findViewById(id);
      if (bookmarksNavHostFragment == null) {
        break missingId;
      }

      id = R.id.header_container;
      LinearLayoutCompat headerContainer = (LinearLayoutCompat) rootView.findViewById(id);
      if (headerContainer == null) {
        break missingId;
      }

      return new BookmarksFragmentBinding((CoordinatorLayout) rootView, appBarDivider,
          binding_bookmarkTypeButtons, bookmarksAppBarLayout, bookmarksContentContainer,
          bookmarksNavHostFragment, headerContainer);
    }
    // Reached only through a break; for example, if just the header is absent, id is still
    // R.id.header_container and that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
