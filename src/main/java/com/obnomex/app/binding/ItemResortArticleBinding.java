/*
 * Inflates one resort article item whose root element is a MaterialButton; root and button refer
 * to the same view.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class ItemResortArticleBinding {
  private final MaterialButton rootView;

  public final MaterialButton button;

  private ItemResortArticleBinding(MaterialButton rootView, MaterialButton button) {
    this.rootView = rootView;
    this.button = button;
  }

  public MaterialButton getRoot() {
    return rootView;
  }

  public static ItemResortArticleBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_resort_article, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // This explicit null check throws a NullPointerException with the message rootView. No id
    // lookup follows, because the button is the root itself.
    if (root == null) {
      throw new NullPointerException("rootView");
    }

    // The root view is the button itself.
    MaterialButton button = (MaterialButton) root;

    return new ItemResortArticleBinding(button, button);
  }
}
