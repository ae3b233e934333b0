/*
 * Binds an already-inflated PDF reader toolbar, whose root must be a ConstraintLayout, and exposes
 * its back, menu and share buttons and its title text. bind checks the four IDs in order and
 * throws a NullPointerException naming the first missing one. ActivityPdfReaderBinding calls bind
 * on its toolbar include, so any missing toolbar view makes that activity binding fail too.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class PdfReaderToolbarBinding {
  public final MaterialButton backButton;

  public final MaterialButton menuButton;

  public final MaterialButton shareButton;

  public final AppCompatTextView titleText;

  private PdfReaderToolbarBinding(ConstraintLayout rootLayout, MaterialButton backButton,
      MaterialButton menuButton, MaterialButton shareButton, AppCompatTextView titleText) {
    this.backButton = backButton;
    this.menuButton = menuButton;
    this.shareButton = shareButton;
    this.titleText = titleText;
  }

  /**
   * rootView is the toolbar view itself, not the activity root; lookups search only its subtree.
   */
  public static PdfReaderToolbarBinding bind(View rootView) {
    int id;
    missingId: {
      // Toolbar IDs use a pdf_reader_button prefix, so they do not collide with back_button and
      // menu_button in other layouts.
      id = R.id.pdf_reader_button_back;
      MaterialButton backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.pdf_reader_button_menu;
      MaterialButton menuButton = rootView.findViewById(id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.pdf_reader_button_share;
      MaterialButton shareButton = rootView.findViewById(id);
      if (shareButton == null) {
        break missingId;
      }

      // The title is an AppCompatTextView under a button-style ID; a view of another type with
      // this ID throws ClassCastException on assignment.
      id = R.id.pdf_reader_button_title;
      AppCompatTextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      // The root cast comes after all lookups; a toolbar root of another type throws
      // ClassCastException here.
      return new PdfReaderToolbarBinding((ConstraintLayout) rootView, backButton, menuButton,
          shareButton, titleText);
    }
    // id names whichever of the four lookups failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
