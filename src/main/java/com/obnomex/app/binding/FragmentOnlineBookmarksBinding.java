/*
 * Inflates the online bookmarks screen: a FrameLayout holding a RecyclerView list and a TextView
 * with the no_bookmarks_text id. inflate requires both ids, the list first, and throws a
 * NullPointerException naming the first one missing.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.netzindianer.lr.R;

public final class FragmentOnlineBookmarksBinding {
  private final FrameLayout rootView;

  public final RecyclerView bookmarksList;

  public final TextView noBookmarksText;

  private FragmentOnlineBookmarksBinding(FrameLayout rootView,
      RecyclerView bookmarksList, TextView noBookmarksText) {
    this.rootView = rootView;
    this.bookmarksList = bookmarksList;
    this.noBookmarksText = noBookmarksText;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentOnlineBookmarksBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that layout params resolve against it; attaching happens separately
    // below, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_online_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // On a missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.bookmarks_list;
      RecyclerView bookmarksList = (RecyclerView) root.findViewById(id);
      if (bookmarksList == null) {
        break missingId;
      }

      // This view is checked only after the list is found, so if both views are missing the
      // message names bookmarks_list.
      id = R.id.no_bookmarks_text;
      TextView noBookmarksText = (TextView) root.findViewById(id);
      if (noBookmarksText == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException after both views
      // were found.
      return new FragmentOnlineBookmarksBinding((FrameLayout) root, bookmarksList,
          noBookmarksText);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
