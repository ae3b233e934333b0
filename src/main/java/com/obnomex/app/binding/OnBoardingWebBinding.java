/*
 * Binds an already inflated web onboarding view and exposes its skip text view and the NPGWebView.
 * Only bind is offered, so the caller inflates the layout itself and passes the root. The method
 * checks the logo, skip and web view ids in order and throws with the first missing id's name.
 */
package com.obnomex.app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.obnomex.app.util.web.ui.NPGWebView;

import net.netzindianer.lr.R;

public final class OnBoardingWebBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView skipButton;

  @NonNull
  public final NPGWebView webView;

  private OnBoardingWebBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageView onBoardingLogo, @NonNull TextView skipButton,
      @NonNull NPGWebView webView) {
    this.rootView = rootView;
    this.skipButton = skipButton;
    this.webView = webView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must already hold the full layout tree, because findViewById searches only this view
   * and its descendants.
   */
  @NonNull
  public static OnBoardingWebBinding bind(@NonNull View rootView) {
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.on_boarding_logo;
      AppCompatImageView onBoardingLogo = (AppCompatImageView) rootView.findViewById(id);
      if (onBoardingLogo == null) {
        break missingId;
      }

      id = R.id.skip_button;
      TextView skipButton = (TextView) rootView.findViewById(id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.web_view;
      // The cast requires web_view to be an NPGWebView; a plain WebView in the layout would throw
      // ClassCastException.
      NPGWebView webView = (NPGWebView) rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The supplied root must be a FrameLayout, so passing a child view or another root type
      // makes this cast throw.
      return new OnBoardingWebBinding((FrameLayout) rootView, onBoardingLogo, skipButton, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
