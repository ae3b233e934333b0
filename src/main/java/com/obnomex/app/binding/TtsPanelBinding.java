/*
 * Binds an already inflated tts panel view, a LinearLayoutCompat, to typed references for its
 * close button, divider, logo, title and NPGNestedWebView. There is no inflate method; the caller
 * passes a view whose hierarchy contains all five ids. bind checks them in order and throws a
 * NullPointerException naming the first missing id.
 */
package com.obnomex.app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.button.MaterialButton;
import com.obnomex.app.util.web.ui.NPGNestedWebView;

import net.netzindianer.lr.R;

public final class TtsPanelBinding {
  private final LinearLayoutCompat rootView;

  public final MaterialButton closeButton;

  public final View divider;

  public final AppCompatImageView logo;

  public final TextView title;

  public final NPGNestedWebView webView;

  private TtsPanelBinding(LinearLayoutCompat rootView,
      MaterialButton closeButton, View divider,
      AppCompatImageView logo, TextView title,
      NPGNestedWebView webView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.divider = divider;
    this.logo = logo;
    this.title = title;
    this.webView = webView;
  }

  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * There is no null check on rootView. A null argument fails with a NullPointerException at the
   * first findViewById call, and no id is reported.
   */
  public static TtsPanelBinding bind(View rootView) {
    // On a missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.close_button;
      MaterialButton closeButton = (MaterialButton) rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.logo;
      AppCompatImageView logo = (AppCompatImageView) rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      // The title id is taken from a library's R class instead of the app's own, so the panel
      // layout must use that exact id.
      id = com.cleverpush.R.id.title;
      TextView title = (TextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.web_view;
      NPGNestedWebView webView = (NPGNestedWebView) rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The root cast happens only after all five lookups succeed, so a wrong root type is
      // reported as a ClassCastException, not as a missing view.
      return new TtsPanelBinding((LinearLayoutCompat) rootView, closeButton, divider, logo, title,
          webView);
    }
    // Reached only through a break, with id holding the one lookup that returned null; for
    // example, a missing logo gives a message naming the logo resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
