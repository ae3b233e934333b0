/*
 * Inflates the tutorial dialog layout, whose root must be a MaterialCardView, and exposes its
 * single NPGNestedWebView. When the web_view id is absent, inflate throws a NullPointerException
 * naming that resource.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.card.MaterialCardView;
import com.obnomex.app.util.web.ui.NPGNestedWebView;

import net.netzindianer.lr.R;

public final class FragmentDialogTutorialBinding {
  private final MaterialCardView rootView;

  public final NPGNestedWebView webView;

  private FragmentDialogTutorialBinding(MaterialCardView rootView,
      NPGNestedWebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  public MaterialCardView getRoot() {
    return rootView;
  }

  public static FragmentDialogTutorialBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach set to false lets the parent supply layout params.
    // The view is then added by hand before the lookup. If attachToParent is true, parent must not
    // be null.
    View root = inflater.inflate(R.layout.fragment_dialog_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    NPGNestedWebView webView = (NPGNestedWebView) root.findViewById(R.id.web_view);
    if (webView == null) {
      String missingId = root.getResources().getResourceName(R.id.web_view);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new FragmentDialogTutorialBinding((MaterialCardView) root, webView);
  }
}
