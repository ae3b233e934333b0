/*
 * Wraps an already inflated view tree in typed references instead of inflating one. bind searches
 * the given view and its descendants for eight ids, and if every one is found, returns a binding
 * that exposes six of the views. It accepts any view whose subtree holds those ids, provided the
 * view itself is a ConstraintLayout, so the caller decides how and where that view was created and
 * attached.
 */
package com.obnomex.app.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.obnomex.app.util.ui.FitFolderShapeableImageView;

import net.netzindianer.lr.R;

public final class ItemIssueEveningBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as FrameLayout, so click listeners and other View API apply, but no button-specific API
   * is available.
   */
  @NonNull
  public final FrameLayout issueButton;

  @NonNull
  public final FrameLayout issueCoverContainer;

  @NonNull
  public final MaterialButton downloadButton;

  /**
   * Typed as FrameLayout rather than a text view, so text API is not reachable through this field.
   */
  @NonNull
  public final FrameLayout eveningLabel;

  @NonNull
  public final FrameLayout progressOverlay;

  @NonNull
  public final MaterialButton updateButton;

  /**
   * Private and called only from bind, after all eight lookups have succeeded.
   */
  private ItemIssueEveningBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout issueButton, @NonNull FitFolderShapeableImageView issueCover,
      @NonNull FrameLayout issueCoverContainer, @NonNull MaterialButton downloadButton,
      @NonNull LinearProgressIndicator downloadProgress, @NonNull FrameLayout eveningLabel,
      @NonNull FrameLayout progressOverlay, @NonNull MaterialButton updateButton) {
    this.rootView = rootView;
    this.issueButton = issueButton;
    this.issueCoverContainer = issueCoverContainer;
    this.downloadButton = downloadButton;
    this.eveningLabel = eveningLabel;
    this.progressOverlay = progressOverlay;
    this.updateButton = updateButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No inflating or attaching happens here: rootView is used as given, and nothing is added to or
   * removed from any parent. rootView must be non-null, because findViewById is called on it
   * first.
   */
  @NonNull
  public static ItemIssueEveningBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // findViewById also matches rootView itself, so an id placed on the root element would be
      // found too. Ids are checked in alphabetical order, and the first missing one is reported.
      FrameLayout issueButton = rootView.findViewById(R.id.issue_button);
      if (issueButton == null) {
        id = R.id.issue_button;
        break missingId;
      }

      // A view with this id that is not a FitFolderShapeableImageView makes the assignment throw
      // ClassCastException.
      FitFolderShapeableImageView issueCover = rootView.findViewById(R.id.issue_cover);
      if (issueCover == null) {
        id = R.id.issue_cover;
        break missingId;
      }

      FrameLayout issueCoverContainer = rootView.findViewById(R.id.issue_coverContainer);
      if (issueCoverContainer == null) {
        id = R.id.issue_coverContainer;
        break missingId;
      }

      MaterialButton downloadButton = rootView.findViewById(R.id.issue_downloadButton);
      if (downloadButton == null) {
        id = R.id.issue_downloadButton;
        break missingId;
      }

      LinearProgressIndicator downloadProgress = rootView.findViewById(R.id.issue_downloadProgress);
      if (downloadProgress == null) {
        id = R.id.issue_downloadProgress;
        break missingId;
      }

      FrameLayout eveningLabel = rootView.findViewById(R.id.issue_eveningLabel);
      if (eveningLabel == null) {
        id = R.id.issue_eveningLabel;
        break missingId;
      }

      FrameLayout progressOverlay = rootView.findViewById(R.id.issue_progressOverlay);
      if (progressOverlay == null) {
        id = R.id.issue_progressOverlay;
        break missingId;
      }

      MaterialButton updateButton = rootView.findViewById(R.id.issue_updateButton);
      if (updateButton == null) {
        id = R.id.issue_updateButton;
        break missingId;
      }

      // The cast applies to the caller's view, so passing a root of another type throws
      // ClassCastException even when all eight ids were found.
      return new ItemIssueEveningBinding((ConstraintLayout) rootView, issueButton, issueCover,
          issueCoverContainer, downloadButton, downloadProgress, eveningLabel, progressOverlay,
          updateButton);
    }
    // The id name is resolved through the passed view's resources and appears in
    // package:type/entry form in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
