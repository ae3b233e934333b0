/*
 * Inflates the settings dialog layout without a parent and holds typed references to its
 * auto-delete and auto-download enable and disable buttons and its divider. The static inflate
 * method is the only way to build an instance. It looks up every required view by id in a fixed
 * order. The first missing view ends the lookup and raises a NullPointerException naming that id's
 * resource. Callers then read the public fields and place getRoot() in a container themselves.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import net.netzindianer.lr.R;

public final class FragmentDialogSettingsBinding {
  /**
   * The inflated root is cast to CoordinatorLayout in inflate, so the layout's top element must be
   * that type or a ClassCastException is thrown.
   */
  private final CoordinatorLayout rootView;

  public final TextView autoDeleteDisableButton;

  public final TextView autoDeleteEnableButton;

  public final TextView autoDownloadDisableButton;

  public final TextView autoDownloadEnableButton;

  public final View divider;

  /**
   * The constructor receives both description texts, the content container and the indicator, but
   * keeps none of them; inflate only checks that they exist.
   */
  private FragmentDialogSettingsBinding(CoordinatorLayout rootView,
      TextView autoDeleteDisableButton, TextView autoDeleteEnableButton,
      TextView autoDeleteText, TextView autoDownloadDisableButton,
      TextView autoDownloadEnableButton, TextView autoDownloadText,
      ConstraintLayout contentContainer,
      AppCompatImageView contentIndicator, View divider) {
    this.rootView = rootView;
    this.autoDeleteDisableButton = autoDeleteDisableButton;
    this.autoDeleteEnableButton = autoDeleteEnableButton;
    this.autoDownloadDisableButton = autoDownloadDisableButton;
    this.autoDownloadEnableButton = autoDownloadEnableButton;
    this.divider = divider;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static FragmentDialogSettingsBinding inflate(LayoutInflater inflater) {
    // With a null parent the root's layout params from the XML are not resolved against any
    // container, and nothing is attached, so the caller must add getRoot() to a view hierarchy.
    View root = inflater.inflate(R.layout.fragment_dialog_settings, null, false);
    // On a missing view, break out and report its resource name.
    int id;
    // After a break, id still holds the last id tried, so the message names exactly the missing
    // view. For example, if auto_download_text is absent, the first five lookups succeed, the
    // sixth breaks out, and the error names auto_download_text.
    missingId: {
      id = R.id.auto_delete_disable_button;
      TextView autoDeleteDisableButton = (TextView) root.findViewById(id);
      if (autoDeleteDisableButton == null) {
        break missingId;
      }

      id = R.id.auto_delete_enable_button;
      TextView autoDeleteEnableButton = (TextView) root.findViewById(id);
      if (autoDeleteEnableButton == null) {
        break missingId;
      }

      // This text view must exist even though no field exposes it.
      id = R.id.auto_delete_text;
      TextView autoDeleteText = (TextView) root.findViewById(id);
      if (autoDeleteText == null) {
        break missingId;
      }

      id = R.id.auto_download_disable_button;
      TextView autoDownloadDisableButton = (TextView) root.findViewById(id);
      if (autoDownloadDisableButton == null) {
        break missingId;
      }

      id = R.id.auto_download_enable_button;
      TextView autoDownloadEnableButton = (TextView) root.findViewById(id);
      if (autoDownloadEnableButton == null) {
        break missingId;
      }

      id = R.id.auto_download_text;
      TextView autoDownloadText = (TextView) root.findViewById(id);
      if (autoDownloadText == null) {
        break missingId;
      }

      id = R.id.content_container;
      ConstraintLayout contentContainer = (ConstraintLayout) root.findViewById(id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.content_indicator;
      AppCompatImageView contentIndicator = (AppCompatImageView) root.findViewById(id);
      if (contentIndicator == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = root.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      // The root cast runs only after every lookup has succeeded, so a wrong root type shows up as
      // a ClassCastException rather than as a missing-view error.
      return new FragmentDialogSettingsBinding((CoordinatorLayout) root,
          autoDeleteDisableButton, autoDeleteEnableButton, autoDeleteText, autoDownloadDisableButton,
          autoDownloadEnableButton, autoDownloadText, contentContainer, contentIndicator, divider);
    }
    // This point is reached only through a break; getResourceName turns the numeric id into a
    // readable resource name for the message.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
