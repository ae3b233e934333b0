/*
 * Inflates the puzzle variant of the not-logged-in dialog and hands back its close, login and
 * register buttons in an immutable holder. The flow matches the plain dialog binding: inflate
 * without auto-attach, optionally add to the parent, verify five required ids in order, then
 * construct. One difference is that this layout's top container is checked as a plain
 * LinearLayout. The other is that a different layout resource is inflated.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class DialogNotLoggedInPuzzleBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final MaterialButton registerButton;

  private DialogNotLoggedInPuzzleBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayoutCompat bottomContainer, @NonNull MaterialButton closeButton,
      @NonNull MaterialButton loginButton, @NonNull MaterialButton registerButton,
      @NonNull LinearLayout topContainer) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.loginButton = loginButton;
    this.registerButton = registerButton;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNotLoggedInPuzzleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attachment happens in the next step, and it
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_dialog_not_logged_in_puzzle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    // The first failed lookup exits the block, with id still holding that view's id for the error
    // message below.
    missingId: {
      id = R.id.bottom_container;
      LinearLayoutCompat bottomContainer = (LinearLayoutCompat) root.findViewById(id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.close_button;
      MaterialButton closeButton = (MaterialButton) root.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.login_button;
      MaterialButton loginButton = (MaterialButton) root.findViewById(id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.register_button;
      MaterialButton registerButton = (MaterialButton) root.findViewById(id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.top_container;
      // The cast is to LinearLayout, not LinearLayoutCompat, so the puzzle layout must declare
      // top_container with a type assignable to LinearLayout.
      LinearLayout topContainer = (LinearLayout) root.findViewById(id);
      if (topContainer == null) {
        break missingId;
      }

      // The root must be a NestedScrollView; a different top element makes this cast throw
      // ClassCastException.
      return new DialogNotLoggedInPuzzleBinding((NestedScrollView) root, bottomContainer,
          closeButton, loginButton, registerButton, topContainer);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
