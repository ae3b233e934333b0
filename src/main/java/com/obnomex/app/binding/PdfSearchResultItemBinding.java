/*
 * Inflates one PDF search result row and exposes its article title, resort title and the row
 * container. inflate optionally attaches the row to the parent and requires both title ids. It
 * then reuses the root itself as the container, so container and getRoot return the same object.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;

import net.netzindianer.lr.R;

public final class PdfSearchResultItemBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView articleTitle;

  @NonNull
  public final TextView resortTitle;

  /**
   * This is the row's root layout and not a separate child, so a click listener set here covers
   * the whole row.
   */
  @NonNull
  public final LinearLayoutCompat container;

  private PdfSearchResultItemBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull TextView articleTitle, @NonNull TextView resortTitle,
      @NonNull LinearLayoutCompat container) {
    this.rootView = rootView;
    this.articleTitle = articleTitle;
    this.resortTitle = resortTitle;
    this.container = container;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfSearchResultItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_pdf_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.article_title;
      TextView articleTitle = (TextView) root.findViewById(id);
      if (articleTitle == null) {
        break missingId;
      }

      id = R.id.resort_title;
      TextView resortTitle = (TextView) root.findViewById(id);
      if (resortTitle == null) {
        break missingId;
      }

      // No lookup is made for the container because the root view is it. This cast fails with
      // ClassCastException if the root is not a LinearLayoutCompat.
      LinearLayoutCompat container = (LinearLayoutCompat) root;

      // The same object is passed as both root and container, which is why only the two title ids
      // can trigger the missing-view exception.
      return new PdfSearchResultItemBinding(container, articleTitle, resortTitle,
          container);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
