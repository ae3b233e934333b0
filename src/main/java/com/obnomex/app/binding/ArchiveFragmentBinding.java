/*
 * Inflates the archive fragment layout and resolves its required views into typed public final
 * fields. The static inflate method is the only way to build an instance: it inflates the layout,
 * optionally attaches it to the parent, then looks up each view by id in a fixed order inside a
 * labelled block. The first lookup that returns null breaks out of the block, and the id still
 * held at that moment is turned into a resource name for the thrown exception. The nested issue
 * type button row is wrapped in an IssueTypeButtonsBinding, which checks its own children the same
 * way.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import net.netzindianer.lr.R;

public final class ArchiveFragmentBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView deleteModeButton;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView emptyListInfo;

  /**
   * A nested binding rather than a plain view, giving typed access to the divider and the HTML and
   * PDF buttons inside the included button row.
   */
  @NonNull
  public final IssueTypeButtonsBinding issueTypeButtons;

  @NonNull
  public final RecyclerView issuesList;

  @NonNull
  public final TextView removeButton;

  @NonNull
  public final TextView settingsButton;

  /**
   * Receives every view that inflate checked, including the buttons container, content container
   * and header, but keeps only the root and the public fields, so those three are reachable only
   * through the view tree.
   */
  private ArchiveFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull CoordinatorLayout rootView_,
      @NonNull ConstraintLayout buttonsContainer, @NonNull TextView cancelButton,
      @NonNull ConstraintLayout contentContainer, @NonNull TextView deleteModeButton,
      @NonNull View divider, @NonNull TextView emptyListInfo,
      @NonNull LinearLayoutCompat headerContainer,
      @NonNull IssueTypeButtonsBinding issueTypeButtons, @NonNull RecyclerView issuesList,
      @NonNull TextView removeButton, @NonNull TextView settingsButton) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.cancelButton = cancelButton;
    this.deleteModeButton = deleteModeButton;
    this.divider = divider;
    this.emptyListInfo = emptyListInfo;
    this.issueTypeButtons = issueTypeButtons;
    this.issuesList = issuesList;
    this.removeButton = removeButton;
    this.settingsButton = settingsButton;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets parent supply the root's layout params while
    // the call still returns the inflated root itself rather than parent; attaching is done
    // separately just below.
    View rootView = inflater.inflate(R.layout.fragment_archive, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(rootView);
    }
    // Holds the id of the lookup in progress, so after a break it names exactly the view that was
    // missing.
    int id;
    // Each missing view breaks out of this block; the return inside it runs only when every lookup
    // has succeeded.
    missingId: {
      id = R.id.archive_app_bar_layout;
      AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(id);
      if (appBarLayout == null) {
        break missingId;
      }

      // The coordinator layout is the root itself, so no lookup is needed; the cast throws
      // ClassCastException if the layout root is some other type.
      CoordinatorLayout rootView_ = (CoordinatorLayout) rootView;

      id = R.id.buttons_container;
      ConstraintLayout buttonsContainer = (ConstraintLayout) rootView.findViewById(id);
      if (buttonsContainer == null) {
        break missingId;
      }

      // This id is taken from com.cleverpush.R, not the app's R class; the lookup succeeds only if
      // the layout's cancel view carries that id value.
      id = com.cleverpush.R.id.cancel_button;
      TextView cancelButton = (TextView) rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.content_container;
      ConstraintLayout contentContainer = (ConstraintLayout) rootView.findViewById(id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.delete_mode_button;
      TextView deleteModeButton = (TextView) rootView.findViewById(id);
      if (deleteModeButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.empty_list_info;
      TextView emptyListInfo = (TextView) rootView.findViewById(id);
      if (emptyListInfo == null) {
        break missingId;
      }

      id = R.id.header_container;
      LinearLayoutCompat headerContainer = (LinearLayoutCompat) rootView.findViewById(id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.issue_type_buttons;
      View issueTypeButtons = rootView.findViewById(id);
      if (issueTypeButtons == null) {
        break missingId;
      }
      // The included row is checked by IssueTypeButtonsBinding.bind, which throws its own
      // exception naming a missing child before any of the remaining lookups here run.
      IssueTypeButtonsBinding binding_issueTypeButtons = IssueTypeButtonsBinding.bind(issueTypeButtons);

      id = R.id.issues_list;
      RecyclerView issuesList = (RecyclerView) rootView.findViewById(id);
      if (issuesList == null) {
        break missingId;
      }

      id = R.id.remove_button;
      TextView removeButton = (TextView) rootView.findViewById(id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.settings_button;
      TextView settingsButton = (TextView) rootView.findViewById(id);
      if (settingsButton == null) {
        break missingId;
      }

      return new ArchiveFragmentBinding((CoordinatorLayout) rootView, appBarLayout, rootView_,
          buttonsContainer, cancelButton, contentContainer, deleteModeButton, divider,
          emptyListInfo, headerContainer, binding_issueTypeButtons, issuesList, removeButton,
          settingsButton);
    }
    // getResourceName returns the full package:type/entry form, so a missing settings button is
    // reported as its package followed by id/settings_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
