/*
 * Inflates the info dialog layout and gives callers typed references to its title, description and
 * icon views through one immutable holder. The static inflate method builds the view tree, looks
 * up each required child in a fixed order, and calls the private constructor only after all three
 * lookups succeed. As a result, an instance never holds a missing view. The caller shows getRoot
 * as the dialog's content.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import net.netzindianer.lr.R;

public final class DialogInfoBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView infoDescription;

  @NonNull
  public final AppCompatImageView infoIcon;

  @NonNull
  public final TextView infoTitle;

  private DialogInfoBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView infoDescription, @NonNull AppCompatImageView infoIcon,
      @NonNull TextView infoTitle) {
    this.rootView = rootView;
    this.infoDescription = infoDescription;
    this.infoIcon = infoIcon;
    this.infoTitle = infoTitle;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater attaches the root nowhere and gives it no container layout
    // params, so the caller must place getRoot itself.
    View root = inflater.inflate(R.layout.fragment_dialog_info, null, false);
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.info_description;
      TextView infoDescription = (TextView) root.findViewById(id);
      if (infoDescription == null) {
        break missingId;
      }

      id = R.id.info_icon;
      AppCompatImageView infoIcon = (AppCompatImageView) root.findViewById(id);
      if (infoIcon == null) {
        break missingId;
      }

      id = R.id.info_title;
      TextView infoTitle = (TextView) root.findViewById(id);
      if (infoTitle == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a CoordinatorLayout; any other root type
      // throws ClassCastException here instead of returning.
      return new DialogInfoBinding((CoordinatorLayout) root, infoDescription, infoIcon,
          infoTitle);
    }
    // getResourceName turns the numeric id back into a "package:id/entry" name, so a missing icon
    // yields a message ending in id/info_icon.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
