/*
 * Inflates the sollazo home layout and checks that its title label and web view exist before
 * building the binding. inflate does not let the inflater attach; it adds the root to parent
 * itself when asked, then looks up both ids in order and throws with the first missing one's
 * resource name. Only the web view and the root are kept; the label is required but dropped.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obnomex.app.util.web.ui.TouchyWebView;

import net.netzindianer.lr.R;

/**
 * Binding for fragment_epaper_home_sollazo: a ConstraintLayout holding a title label and a
 * TouchyWebView.
 */
public final class FragmentEpaperHomeSollazoBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TouchyWebView webView;

  private FragmentEpaperHomeSollazoBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView titleLabel, @NonNull TouchyWebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEpaperHomeSollazoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null because addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_epaper_home_sollazo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.title_label;
      AppCompatTextView titleLabel = root.findViewById(id);
      if (titleLabel == null) {
        break missingId;
      }

      // Checked only after title_label is found, so a layout missing both reports title_label.
      id = R.id.web_view;
      TouchyWebView webView = root.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; the cast fails otherwise, even when both views were
      // found.
      return new FragmentEpaperHomeSollazoBinding((ConstraintLayout) root, titleLabel, webView);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
