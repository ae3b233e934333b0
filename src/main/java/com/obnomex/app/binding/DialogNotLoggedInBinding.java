/*
 * Inflates the not-logged-in dialog and exposes its close, login and register buttons as final
 * fields. inflate passes the parent to the inflater only for layout params and attaches the result
 * itself when asked. It then checks five ids in a fixed order before calling the private
 * constructor. Both container lookups must also succeed, so the layout has to contain them for
 * inflate to return. Callers wire their click handling through the button fields and display
 * getRoot.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class DialogNotLoggedInBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final MaterialButton registerButton;

  private DialogNotLoggedInBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayoutCompat bottomContainer, @NonNull MaterialButton closeButton,
      @NonNull MaterialButton loginButton, @NonNull MaterialButton registerButton,
      @NonNull LinearLayoutCompat topContainer) {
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
  public static DialogNotLoggedInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag stops the inflater from attaching the view; attachToParent decides that just
    // below, and when it is true, parent must be non-null for addView to work.
    View root = inflater.inflate(R.layout.fragment_dialog_not_logged_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    // Checks run in the order written, so when several views are absent only the first one is
    // named: a layout lacking both bottom_container and close_button reports bottom_container.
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
      LinearLayoutCompat topContainer = (LinearLayoutCompat) root.findViewById(id);
      if (topContainer == null) {
        break missingId;
      }

      // The root must be a NestedScrollView, or this cast throws before any holder is built.
      return new DialogNotLoggedInBinding((NestedScrollView) root, bottomContainer, closeButton,
          loginButton, registerButton, topContainer);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
