package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.netzindianer.lr.R;

/**
 * Holds the page thumbnails sheet root, its close_button and its thumbs_list.
 */
public final class FragmentThumbnailsDialogBinding {
  private final ConstraintLayout rootView;

  public final View closeButton;

  public final RecyclerView thumbsList;

  private FragmentThumbnailsDialogBinding(ConstraintLayout rootView, View closeButton,
      RecyclerView thumbsList) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.thumbsList = thumbsList;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FragmentThumbnailsDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_thumbnails_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    View closeButton = root.findViewById(R.id.close_button);
    RecyclerView thumbsList = (RecyclerView) root.findViewById(R.id.thumbs_list);
    if (closeButton == null || thumbsList == null) {
      int id = closeButton == null ? R.id.close_button : R.id.thumbs_list;
      throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }
    return new FragmentThumbnailsDialogBinding((ConstraintLayout) root, closeButton, thumbsList);
  }
}
