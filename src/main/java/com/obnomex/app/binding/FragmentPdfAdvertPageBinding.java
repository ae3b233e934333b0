/*
 * Inflates the PDF advert page layout, whose root is a ConstraintLayout, and exposes the
 * FrameLayout with id advert_container. If that id is absent, inflate throws a
 * NullPointerException naming its resource.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.netzindianer.lr.R;

public final class FragmentPdfAdvertPageBinding {
  private final ConstraintLayout rootView;

  public final FrameLayout advertContainer;

  private FragmentPdfAdvertPageBinding(ConstraintLayout rootView,
      FrameLayout advertContainer) {
    this.rootView = rootView;
    this.advertContainer = advertContainer;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FragmentPdfAdvertPageBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_pdf_advert_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // With a single required view no labeled block is needed; the id is used directly for both the
    // lookup and the error message.
    FrameLayout advertContainer = (FrameLayout) root.findViewById(R.id.advert_container);
    if (advertContainer == null) {
      String missingId = root.getResources().getResourceName(R.id.advert_container);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new FragmentPdfAdvertPageBinding((ConstraintLayout) root, advertContainer);
  }
}
