/*
 * Inflates one TMGS list item whose root is a SwipeLayout. It exposes the delete button, the main
 * content area, the bookmark button and the date, body and title texts. inflate looks up the child
 * views by id. The root itself is reused as swipeView without a lookup, so rootView and swipeView
 * are the same object. The first missing id ends the lookup with a NullPointerException naming it.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.obnomex.uilib.SwipeLayout;

import net.netzindianer.lr.R;

public final class ItemTmgsBinding {
  private final SwipeLayout rootView;

  public final MaterialButton deleteButton;

  public final ConstraintLayout mainView;

  public final SwipeLayout swipeView;

  public final MaterialButton bookmarkButton;

  public final TextView dateText;

  public final TextView bodyText;

  public final TextView titleText;

  /**
   * rightView is required by inflate but not stored in any field.
   */
  private ItemTmgsBinding(SwipeLayout rootView,
      MaterialButton deleteButton, ConstraintLayout mainView,
      SwipeLayout swipeView, ConstraintLayout rightView,
      MaterialButton bookmarkButton, TextView dateText,
      TextView bodyText, TextView titleText) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.mainView = mainView;
    this.swipeView = swipeView;
    this.bookmarkButton = bookmarkButton;
    this.dateText = dateText;
    this.bodyText = bodyText;
    this.titleText = titleText;
  }

  public SwipeLayout getRoot() {
    return rootView;
  }

  public static ItemTmgsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_tmgs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // On a missing view, break out and report its resource name.
    int id;
    missingId: {
      // The ids for the delete and main views carry a p4p_tmgs prefix; the field names drop it and
      // follow the view's role, so search by id when editing the layout.
      id = R.id.p4p_tmgs_delete_view;
      MaterialButton deleteButton = (MaterialButton) root.findViewById(id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.p4p_tmgs_main_view;
      ConstraintLayout mainView = (ConstraintLayout) root.findViewById(id);
      if (mainView == null) {
        break missingId;
      }

      // The swipe view is the root itself, so no lookup or null check is needed. If root is not a
      // SwipeLayout, this cast throws ClassCastException before right_view is checked.
      SwipeLayout swipeView = (SwipeLayout) root;

      id = R.id.right_view;
      ConstraintLayout rightView = (ConstraintLayout) root.findViewById(id);
      if (rightView == null) {
        break missingId;
      }

      id = R.id.tmgs_item_bookmark_btn;
      MaterialButton bookmarkButton = (MaterialButton) root.findViewById(id);
      if (bookmarkButton == null) {
        break missingId;
      }

      id = R.id.tmgs_item_date_text;
      TextView dateText = (TextView) root.findViewById(id);
      if (dateText == null) {
        break missingId;
      }

      // tmgs_item_text is bound to bodyText and tmgs_item_title_text to titleText, so the two
      // similarly named ids must not be swapped in the layout.
      id = R.id.tmgs_item_text;
      TextView bodyText = (TextView) root.findViewById(id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.tmgs_item_title_text;
      TextView titleText = (TextView) root.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      // The same SwipeLayout is passed twice, once as the root and once as the swipeView field.
      return new ItemTmgsBinding(swipeView, deleteButton, mainView, swipeView,
          rightView, bookmarkButton, dateText, bodyText, titleText);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
