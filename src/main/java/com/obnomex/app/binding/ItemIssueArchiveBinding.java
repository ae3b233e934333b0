/*
 * Inflates a ConstraintLayout-rooted layout and requires eight ids, exposing two FrameLayouts, an
 * image view and two MaterialButtons as fields. Lookups run in alphabetical order of id name, and
 * the first absent id aborts with a NullPointerException naming it. A successful call always
 * returns a binding whose fields are all non-null.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.obnomex.app.util.ui.FitFolderShapeableImageView;

import net.netzindianer.lr.R;

public final class ItemIssueArchiveBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as FrameLayout, not a button class, so only View and FrameLayout API is available
   * through this field without a cast.
   */
  @NonNull
  public final FrameLayout issueButton;

  /**
   * Filled from issue_deleteMark. Ids in this layout use camelCase after the issue_ prefix, so the
   * exact spelling matters when editing the layout.
   */
  @NonNull
  public final AppCompatImageView deleteMarkImage;

  @NonNull
  public final MaterialButton downloadButton;

  @NonNull
  public final FrameLayout progressOverlay;

  @NonNull
  public final MaterialButton updateButton;

  /**
   * Private and called only after all eight lookups succeed.
   */
  private ItemIssueArchiveBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout issueButton, @NonNull FitFolderShapeableImageView issueCover,
      @NonNull AppCompatImageView deleteMarkImage, @NonNull MaterialButton downloadButton,
      @NonNull LinearProgressIndicator downloadProgress, @NonNull TextView nameLabel,
      @NonNull FrameLayout progressOverlay, @NonNull MaterialButton updateButton) {
    this.rootView = rootView;
    this.issueButton = issueButton;
    this.deleteMarkImage = deleteMarkImage;
    this.downloadButton = downloadButton;
    this.progressOverlay = progressOverlay;
    this.updateButton = updateButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIssueArchiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout's root for the ConstraintLayout cast.
    // Attaching, when requested, is done by addView below.
    View root = inflater.inflate(R.layout.item_issue_archive, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // issue_button is checked first, so it is the id reported if it is missing, whatever else is
      // also absent.
      FrameLayout issueButton = root.findViewById(R.id.issue_button);
      if (issueButton == null) {
        id = R.id.issue_button;
        break missingId;
      }

      // The cover must be declared in the layout with the FitFolderShapeableImageView class. A
      // view of another class with this id makes the assignment throw ClassCastException rather
      // than reach the null check.
      FitFolderShapeableImageView issueCover = root.findViewById(R.id.issue_cover);
      if (issueCover == null) {
        id = R.id.issue_cover;
        break missingId;
      }

      AppCompatImageView deleteMarkImage = root.findViewById(R.id.issue_deleteMark);
      if (deleteMarkImage == null) {
        id = R.id.issue_deleteMark;
        break missingId;
      }

      MaterialButton downloadButton = root.findViewById(R.id.issue_downloadButton);
      if (downloadButton == null) {
        id = R.id.issue_downloadButton;
        break missingId;
      }

      LinearProgressIndicator downloadProgress = root.findViewById(R.id.issue_downloadProgress);
      if (downloadProgress == null) {
        id = R.id.issue_downloadProgress;
        break missingId;
      }

      TextView nameLabel = root.findViewById(R.id.issue_nameLabel);
      if (nameLabel == null) {
        id = R.id.issue_nameLabel;
        break missingId;
      }

      FrameLayout progressOverlay = root.findViewById(R.id.issue_progressOverlay);
      if (progressOverlay == null) {
        id = R.id.issue_progressOverlay;
        break missingId;
      }

      MaterialButton updateButton = root.findViewById(R.id.issue_updateButton);
      if (updateButton == null) {
        id = R.id.issue_updateButton;
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a ConstraintLayout.
      return new ItemIssueArchiveBinding((ConstraintLayout) root, issueButton, issueCover,
          deleteMarkImage, downloadButton, downloadProgress, nameLabel, progressOverlay,
          updateButton);
    }
    // The message gives the package:type/entry name of the first missing id.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
