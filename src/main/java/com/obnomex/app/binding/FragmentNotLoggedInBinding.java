/*
 * Inflates a layout rooted in a NestedScrollView that must contain a login button and a register
 * button, exposing both as fields and throwing a NullPointerException naming the first one that is
 * absent.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class FragmentNotLoggedInBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Typed as MaterialButton. If the view with this id is of another class, the assignment from
   * findViewById in inflate throws ClassCastException instead of yielding null.
   */
  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final MaterialButton registerButton;

  /**
   * Private and reached only after both lookups have succeeded, so both fields are non-null.
   */
  private FragmentNotLoggedInBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton loginButton, @NonNull MaterialButton registerButton) {
    this.rootView = rootView;
    this.loginButton = loginButton;
    this.registerButton = registerButton;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotLoggedInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout's own root for the cast. The addView
    // below does the attaching when it is requested.
    View root = inflater.inflate(R.layout.fragment_not_logged_in, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // login_button is checked before register_button, so if both are missing the message names
      // login_button.
      MaterialButton loginButton = root.findViewById(R.id.login_button);
      if (loginButton == null) {
        id = R.id.login_button;
        break missingId;
      }

      MaterialButton registerButton = root.findViewById(R.id.register_button);
      if (registerButton == null) {
        id = R.id.register_button;
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a NestedScrollView.
      return new FragmentNotLoggedInBinding((NestedScrollView) root, loginButton,
          registerButton);
    }
    // The missing id is shown in package:type/entry form.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
