/*
 * Inflates the on-boarding welcome screen, rooted in a NestedScrollView, and exposes its continue,
 * login and register buttons. inflate checks four ids in order: continue, login, logo, register.
 * It throws a NullPointerException naming the first missing one. The logo must exist but is not
 * kept.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class FragmentOnBoardingWelcomeBinding {
  private final NestedScrollView rootView;

  /**
   * Declared as TextView, so any TextView subclass with this id passes. The login and register
   * views must be MaterialButton, or their casts fail.
   */
  public final TextView continueButton;

  public final MaterialButton loginButton;

  public final MaterialButton registerButton;

  private FragmentOnBoardingWelcomeBinding(NestedScrollView rootView,
      TextView continueButton, MaterialButton loginButton,
      AppCompatImageView onBoardingLogo,
      MaterialButton registerButton) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.loginButton = loginButton;
    this.registerButton = registerButton;
  }

  public NestedScrollView getRoot() {
    return rootView;
  }

  public static FragmentOnBoardingWelcomeBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_on_boarding_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // On a missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.continue_button;
      TextView continueButton = (TextView) root.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.login_button;
      MaterialButton loginButton = (MaterialButton) root.findViewById(id);
      if (loginButton == null) {
        break missingId;
      }

      // The logo is looked up only to enforce that it exists; the constructor drops it.
      id = R.id.on_boarding_logo;
      AppCompatImageView onBoardingLogo = (AppCompatImageView) root.findViewById(id);
      if (onBoardingLogo == null) {
        break missingId;
      }

      id = R.id.register_button;
      MaterialButton registerButton = (MaterialButton) root.findViewById(id);
      if (registerButton == null) {
        break missingId;
      }

      return new FragmentOnBoardingWelcomeBinding((NestedScrollView) root, continueButton,
          loginButton, onBoardingLogo, registerButton);
    }
    // For example, with no login_button the checks stop at the second lookup, and the message
    // names login_button's resource rather than the logo or the register button.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
