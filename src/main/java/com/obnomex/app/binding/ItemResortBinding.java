/*
 * Inflates one resort item: a LinearLayoutCompat with a MaterialButton and a nested RecyclerView
 * for its articles. inflate requires the list first, then the button, and throws a
 * NullPointerException naming the first missing id.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class ItemResortBinding {
  private final LinearLayoutCompat rootView;

  public final RecyclerView resortArticlesList;

  public final MaterialButton resortButton;

  private ItemResortBinding(LinearLayoutCompat rootView,
      RecyclerView resortArticlesList, MaterialButton resortButton) {
    this.rootView = rootView;
    this.resortArticlesList = resortArticlesList;
    this.resortButton = resortButton;
  }

  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  public static ItemResortBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_resort, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // On a missing view, break out and report its resource name.
    int id;
    missingId: {
      // The nested list is looked up before the button, so if both ids are missing the error names
      // resort_articles_list.
      id = R.id.resort_articles_list;
      RecyclerView resortArticlesList = (RecyclerView) root.findViewById(id);
      if (resortArticlesList == null) {
        break missingId;
      }

      id = R.id.resort_button;
      MaterialButton resortButton = (MaterialButton) root.findViewById(id);
      if (resortButton == null) {
        break missingId;
      }

      // The root must be a LinearLayoutCompat, or this cast throws ClassCastException instead of
      // returning a binding.
      return new ItemResortBinding((LinearLayoutCompat) root, resortArticlesList, resortButton);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
