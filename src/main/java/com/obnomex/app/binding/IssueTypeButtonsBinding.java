/*
 * Binds an existing button row view rather than inflating one, checking that the row holds a
 * divider and the HTML and PDF type buttons. ArchiveFragmentBinding calls it once the row has been
 * found, and it throws a NullPointerException naming the first child id that is missing.
 */
package com.obnomex.app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.netzindianer.lr.R;

public final class IssueTypeButtonsBinding {
  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatTextView htmlButton;

  @NonNull
  public final AppCompatTextView pdfButton;

  private IssueTypeButtonsBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull AppCompatTextView htmlButton, @NonNull AppCompatTextView pdfButton) {
    this.divider = divider;
    this.htmlButton = htmlButton;
    this.pdfButton = pdfButton;
  }

  @NonNull
  public static IssueTypeButtonsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The search starts at the row passed in, so it covers only that row and its descendants.
      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.type_html_button;
      AppCompatTextView htmlButton = (AppCompatTextView) rootView.findViewById(id);
      if (htmlButton == null) {
        break missingId;
      }

      id = R.id.type_pdf_button;
      AppCompatTextView pdfButton = (AppCompatTextView) rootView.findViewById(id);
      if (pdfButton == null) {
        break missingId;
      }

      return new IssueTypeButtonsBinding((ConstraintLayout) rootView, divider, htmlButton,
          pdfButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
