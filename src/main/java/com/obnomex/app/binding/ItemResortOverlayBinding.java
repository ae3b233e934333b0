/*
 * Inflates the resort overlay item, a ConstraintLayout exposing an article image, an articles
 * RecyclerView, a MaterialCardView, a more button, a NestedScrollView and the resort name text.
 * inflate checks the six ids in alphabetical order of their resource names and keeps every view it
 * finds. The first missing view ends the lookup with a NullPointerException naming it.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import net.netzindianer.lr.R;

public final class ItemResortOverlayBinding {
  private final ConstraintLayout rootView;

  public final AppCompatImageView articleImage;

  public final RecyclerView articlesList;

  public final MaterialCardView card;

  public final MaterialButton moreButton;

  public final NestedScrollView nestedScrollView;

  public final TextView resortName;

  private ItemResortOverlayBinding(ConstraintLayout rootView,
      AppCompatImageView articleImage, RecyclerView articlesList,
      MaterialCardView card, MaterialButton moreButton,
      NestedScrollView nestedScrollView, TextView resortName) {
    this.rootView = rootView;
    this.articleImage = articleImage;
    this.articlesList = articlesList;
    this.card = card;
    this.moreButton = moreButton;
    this.nestedScrollView = nestedScrollView;
    this.resortName = resortName;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ItemResortOverlayBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the parent's type decide the root's layout
    // params; attaching follows only when requested.
    View root = inflater.inflate(R.layout.item_resort_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // On a missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.article_image;
      AppCompatImageView articleImage = (AppCompatImageView) root.findViewById(id);
      if (articleImage == null) {
        break missingId;
      }

      id = R.id.articles_list;
      RecyclerView articlesList = (RecyclerView) root.findViewById(id);
      if (articlesList == null) {
        break missingId;
      }

      id = R.id.card;
      // Each cast must match the view type declared in the layout. A mismatch throws
      // ClassCastException at the cast, before the null check on that line's result runs.
      MaterialCardView card = (MaterialCardView) root.findViewById(id);
      if (card == null) {
        break missingId;
      }

      id = R.id.more_button;
      MaterialButton moreButton = (MaterialButton) root.findViewById(id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.nested_scroll_view;
      NestedScrollView nestedScrollView = (NestedScrollView) root.findViewById(id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.resort_name;
      TextView resortName = (TextView) root.findViewById(id);
      if (resortName == null) {
        break missingId;
      }

      return new ItemResortOverlayBinding((ConstraintLayout) root, articleImage, articlesList,
          card, moreButton, nestedScrollView, resortName);
    }
    // Example: if only more_button is missing, the image, list and card are found, the fourth
    // lookup breaks out, and the message names more_button's resource.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
