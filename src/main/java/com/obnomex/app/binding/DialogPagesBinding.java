/*
 * Inflates the pages dialog and exposes its close button and the RecyclerView used for page
 * thumbnails. inflate creates the tree without auto-attach and optionally adds it to the parent.
 * It then requires both child ids before building the holder, so callers can set an adapter on
 * thumbsList without null checks.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class DialogPagesBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final RecyclerView thumbsList;

  private DialogPagesBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull MaterialButton closeButton, @NonNull RecyclerView thumbsList) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.thumbsList = thumbsList;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps attachment under the explicit attachToParent branch; parent may be null
    // only when that flag is false.
    View root = inflater.inflate(R.layout.fragment_dialog_pages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    // Only two lookups guard construction; if close_button is absent, thumbs_list is never
    // searched and the message names close_button.
    missingId: {
      id = R.id.close_button;
      MaterialButton closeButton = (MaterialButton) root.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.thumbs_list;
      RecyclerView thumbsList = (RecyclerView) root.findViewById(id);
      if (thumbsList == null) {
        break missingId;
      }

      // The root must be a LinearLayoutCompat, or this cast throws ClassCastException.
      return new DialogPagesBinding((LinearLayoutCompat) root, closeButton, thumbsList);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
