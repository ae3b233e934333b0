/*
 * Inflates the online bookmark row layout and looks up each required child view by id. It returns
 * a binding holding them, or throws NullPointerException naming the first id that was not found.
 * The layout's root must itself be a SwipeLayout, so getRoot and swipeView return the same view.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.obnomex.uilib.SwipeLayout;

import net.netzindianer.lr.R;

/**
 * One online bookmark row: the swipe layout with its delete button behind the main view.
 */
public final class ItemOnlineBookmarkBinding {
  private final SwipeLayout rootView;

  public final MaterialButton bookmarkButton;

  public final TextView bodyText;

  public final TextView dateText;

  public final MaterialButton deleteButton;

  public final LinearLayout mainView;

  public final SwipeLayout swipeView;

  public final TextView titleText;

  private ItemOnlineBookmarkBinding(SwipeLayout rootView, MaterialButton bookmarkButton,
      TextView bodyText, TextView dateText, MaterialButton deleteButton, LinearLayout mainView,
      SwipeLayout swipeView, TextView titleText) {
    this.rootView = rootView;
    this.bookmarkButton = bookmarkButton;
    this.bodyText = bodyText;
    this.dateText = dateText;
    this.deleteButton = deleteButton;
    this.mainView = mainView;
    this.swipeView = swipeView;
    this.titleText = titleText;
  }

  public SwipeLayout getRoot() {
    return rootView;
  }

  public static ItemOnlineBookmarkBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating without attaching returns the row itself rather than the parent. The row is added
    // by hand afterwards, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_online_bookmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Holds the id of the latest lookup, so the error after the block names the view that was
    // missing.
    int id;
    // Each break leaves the labeled block and falls through to the throw; only a full set of views
    // reaches the return.
    missingId: {
      id = R.id.bookmark_button;
      MaterialButton bookmarkButton = root.findViewById(id);
      if (bookmarkButton == null) {
        break missingId;
      }

      id = R.id.body_text;
      TextView bodyText = root.findViewById(id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = root.findViewById(id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.delete_button;
      MaterialButton deleteButton = root.findViewById(id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.main_view;
      LinearLayout mainView = root.findViewById(id);
      if (mainView == null) {
        break missingId;
      }

      // The root is cast without a lookup, so a layout whose root is not a SwipeLayout fails here
      // with ClassCastException.
      SwipeLayout swipeView = (SwipeLayout) root;

      id = R.id.title_text;
      TextView titleText = root.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      return new ItemOnlineBookmarkBinding((SwipeLayout) root, bookmarkButton, bodyText, dateText,
          deleteButton, mainView, swipeView, titleText);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
