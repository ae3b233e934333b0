/*
 * Inflates the context menu fragment layout with no parent and checks for its content view,
 * content container and indicator in that order, throwing a NullPointerException naming the first
 * one that is missing. The content view is wrapped in a ContextMenuBinding, which is the only
 * child the binding keeps; the container and indicator must exist but are not exposed.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import net.netzindianer.lr.R;

public final class ContextMenuFragmentBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ContextMenuBinding contentBinding;

  private ContextMenuFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ContextMenuBinding contentBinding,
      @NonNull ConstraintLayout contentContainer,
      @NonNull AppCompatImageView contentIndicator) {
    this.rootView = rootView;
    this.contentBinding = contentBinding;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContextMenuFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent no layout params are produced for the root and nothing is attached, so
    // the caller decides where the returned view goes.
    View root = inflater.inflate(R.layout.fragment_context_menu, null, false);
    // This lookup uses an id from com.cleverpush.R rather than the app's R class.
    int viewId = com.cleverpush.R.id.content;
    View content = root.findViewById(viewId);
    if (content == null) {
      String missingId = root.getResources().getResourceName(viewId);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Bound only after the null check above, so bind never receives null on this path.
    ContextMenuBinding contentBinding = ContextMenuBinding.bind(content);
    viewId = R.id.content_container;
    ConstraintLayout contentContainer = (ConstraintLayout) root.findViewById(viewId);
    if (contentContainer == null) {
      String missingId = root.getResources().getResourceName(viewId);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    viewId = R.id.content_indicator;
    AppCompatImageView contentIndicator = (AppCompatImageView) root.findViewById(viewId);
    if (contentIndicator == null) {
      String missingId = root.getResources().getResourceName(viewId);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root cast requires the layout's top view to be a CoordinatorLayout.
    return new ContextMenuFragmentBinding((CoordinatorLayout) root, contentBinding,
        contentContainer, contentIndicator);
  }
}
