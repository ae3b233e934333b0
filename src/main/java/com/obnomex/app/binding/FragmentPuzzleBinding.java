/*
 * Inflates the puzzle layout, whose root element is itself an NPGWebView, so the binding's root
 * and webView are the same object. Both inflate and bind cast the root directly without any id
 * lookup.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.app.util.web.ui.NPGWebView;

import java.util.Objects;

import net.netzindianer.lr.R;

public final class FragmentPuzzleBinding {
  private final NPGWebView rootView;

  public final NPGWebView webView;

  private FragmentPuzzleBinding(NPGWebView rootView, NPGWebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  public NPGWebView getRoot() {
    return rootView;
  }

  public static FragmentPuzzleBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_puzzle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Throws a NullPointerException with the message rootView if inflation returned null.
    Objects.requireNonNull(root, "rootView");

    // The root view is the web view itself.
    NPGWebView webView = (NPGWebView) root;

    return new FragmentPuzzleBinding(webView, webView);
  }

  /**
   * bind has no null check: a null rootView yields a binding with both fields null. A view of any
   * other type throws ClassCastException.
   */
  public static FragmentPuzzleBinding bind(View rootView) {
    NPGWebView webView = (NPGWebView) rootView;

    return new FragmentPuzzleBinding(webView, webView);
  }
}
