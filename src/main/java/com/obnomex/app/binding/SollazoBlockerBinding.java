/*
 * Inflates the fragment_sollazo_blocker layout into a FrameLayout root and exposes its consent
 * button. inflate optionally attaches the root to the parent before any check. It then looks up
 * sollazoBlocker_consentButton and sollazoBlocker_footer in that order and turns the first missing
 * one into a NullPointerException carrying its resource name.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

/**
 * Views of fragment_sollazo_blocker. Both the consent button and the footer must exist for inflate
 * to return.
 */
public final class SollazoBlockerBinding {
  /**
   * The inflated root, cast to FrameLayout in inflate.
   */
  private final FrameLayout root;

  public final MaterialButton consentButton;

  private SollazoBlockerBinding(FrameLayout root, MaterialButton consentButton,
      TextView sollazoBlockerFooter) {
    this.root = root;
    this.consentButton = consentButton;
  }

  public FrameLayout getRoot() {
    return root;
  }

  public static SollazoBlockerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent gives layout params; attachToRoot false leaves attaching to the attachToParent
    // branch.
    View rootView = inflater.inflate(R.layout.fragment_sollazo_blocker, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, and runs before the ID checks.
      parent.addView(rootView);
    }
    int id;
    missingId: {
      // Checked first, so when both views are missing the message names the consent button.
      id = R.id.sollazoBlocker_consentButton;
      MaterialButton consentButton = rootView.findViewById(id);
      if (consentButton == null) {
        break missingId;
      }

      id = R.id.sollazoBlocker_footer;
      TextView sollazoBlockerFooter = rootView.findViewById(id);
      if (sollazoBlockerFooter == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a FrameLayout.
      return new SollazoBlockerBinding((FrameLayout) rootView, consentButton, sollazoBlockerFooter);
    }
    // id holds the lookup that failed, giving its full resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
