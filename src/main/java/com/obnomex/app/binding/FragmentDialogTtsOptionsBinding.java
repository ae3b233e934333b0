/*
 * Inflates the tts options dialog layout and wraps its nested content view in a
 * PlaylistButtonsBinding, exposed as the content field. inflate checks the content view, the
 * container and the indicator in that order. It binds the nested layout as soon as content is
 * found and throws a NullPointerException naming the first missing id.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import net.netzindianer.lr.R;

public final class FragmentDialogTtsOptionsBinding {
  private final CoordinatorLayout rootView;

  public final PlaylistButtonsBinding content;

  /**
   * The container and indicator are verified by inflate but not stored.
   */
  private FragmentDialogTtsOptionsBinding(CoordinatorLayout rootView,
      PlaylistButtonsBinding content, ConstraintLayout contentContainer,
      AppCompatImageView contentIndicator) {
    this.rootView = rootView;
    this.content = content;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static FragmentDialogTtsOptionsBinding inflate(LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.fragment_dialog_tts_options, null, false);
    // On a missing view, break out and report its resource name.
    int id;
    missingId: {
      // This id comes from a library's R class rather than the app's own, so the layout must
      // declare that same id for the lookup to succeed.
      id = com.cleverpush.R.id.content;
      View content = root.findViewById(id);
      if (content == null) {
        break missingId;
      }
      // Binding happens before the container and indicator checks, so any failure inside
      // PlaylistButtonsBinding.bind surfaces before a missing container or indicator would be
      // reported.
      PlaylistButtonsBinding binding_content = PlaylistButtonsBinding.bind(content);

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

      return new FragmentDialogTtsOptionsBinding((CoordinatorLayout) root, binding_content,
          contentContainer, contentIndicator);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
