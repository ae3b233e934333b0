/*
 * Inflates item_article_overlay, a layout made of a single MaterialButton, and wraps that button
 * as both the root and overlayButton. No ID lookups take place, so no missing-view error is
 * possible.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;

import java.util.Objects;

import net.netzindianer.lr.R;

public final class ArticleOverlayBinding {
  private final MaterialButton root;

  public final MaterialButton overlayButton;

  private ArticleOverlayBinding(MaterialButton root, MaterialButton overlayButton) {
    this.root = root;
    this.overlayButton = overlayButton;
  }

  public MaterialButton getRoot() {
    return root;
  }

  public static ArticleOverlayBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent supply layout params while the view
    // is added only when attachToParent asks for it.
    View rootView = inflater.inflate(R.layout.item_article_overlay, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or addView throws.
      parent.addView(rootView);
    }
    Objects.requireNonNull(rootView, "rootView");

    // The whole layout is the button, so a root of another type fails this cast.
    MaterialButton overlayButton = (MaterialButton) rootView;

    return new ArticleOverlayBinding(overlayButton, overlayButton);
  }
}
