/*
 * Builds the single-puzzle screen holder with its back button and NPGWebView. inflate creates the
 * tree and optionally attaches it, then delegates all checks to bind. That way, callers who
 * already hold an inflated view can use bind alone. bind verifies four ids in order and constructs
 * the holder only when all of them are present.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.obnomex.app.util.web.ui.NPGWebView;

import net.netzindianer.lr.R;

public final class PuzzleSingleBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final NPGWebView webView;

  private PuzzleSingleBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull AppCompatImageView logoButton,
      @NonNull ConstraintLayout puzzleSingleHeader, @NonNull NPGWebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.webView = webView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * parent carries no nullability annotation, yet attachToParent true calls addView on it, so
   * callers must pass a parent whenever they ask for attachment.
   */
  @NonNull
  public static PuzzleSingleBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.puzzle_single, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Delegating means inflate and bind share one set of checks, so a layout change only needs the
    // lookups in bind updated.
    return bind(root);
  }

  /**
   * rootView must be the top of the puzzle layout, because lookups search only it and its
   * descendants.
   */
  @NonNull
  public static PuzzleSingleBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.back_button;
      MaterialButton backButton = (MaterialButton) rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.logo_button;
      AppCompatImageView logoButton = (AppCompatImageView) rootView.findViewById(id);
      if (logoButton == null) {
        break missingId;
      }

      id = R.id.puzzle_single_header;
      ConstraintLayout puzzleSingleHeader = (ConstraintLayout) rootView.findViewById(id);
      if (puzzleSingleHeader == null) {
        break missingId;
      }

      id = R.id.web_view;
      NPGWebView webView = (NPGWebView) rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout. The logo and header must be present, but only
      // backButton and webView are kept as fields.
      return new PuzzleSingleBinding((ConstraintLayout) rootView, backButton, logoButton,
          puzzleSingleHeader, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
