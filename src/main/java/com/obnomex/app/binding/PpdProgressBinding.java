/*
 * Binds an already-inflated progress include, whose root must be a ConstraintLayout, and exposes
 * its ProgressBar. bind requires ppdProgressBar and ppdProgressTextView in that order. It throws a
 * NullPointerException naming the first missing one; ActivityPdfReaderBinding relies on this for
 * its pdfReaderInclPPDBar include.
 */
package com.obnomex.app.binding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.netzindianer.lr.R;

public final class PpdProgressBinding {
  private final ConstraintLayout root;

  public final ProgressBar progressBar;

  private PpdProgressBinding(ConstraintLayout root, ProgressBar progressBar, TextView progressTextView) {
    this.root = root;
    this.progressBar = progressBar;
  }

  public ConstraintLayout getRoot() {
    return root;
  }

  /**
   * rootView is the include's root; a null rootView throws at the first findViewById.
   */
  public static PpdProgressBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.ppdProgressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // Required for bind to succeed even though no field keeps the text view.
      id = R.id.ppdProgressTextView;
      TextView progressTextView = rootView.findViewById(id);
      if (progressTextView == null) {
        break missingId;
      }

      // A root of another type throws ClassCastException here, after both lookups have passed.
      return new PpdProgressBinding((ConstraintLayout) rootView, progressBar, progressTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
