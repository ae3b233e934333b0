/*
 * Inflates the recommendations screen shown to users who are not logged in and exposes its login
 * and register buttons. inflate builds the tree without auto-attach and optionally attaches it. It
 * then checks login_button, register_button and top_container in that order, throwing with the
 * first missing id's name before any holder is built. getRoot returns the scrolling root for the
 * caller to display.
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

public final class NotLoggedInRecommendationsBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final MaterialButton registerButton;

  private NotLoggedInRecommendationsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton loginButton, @NonNull MaterialButton registerButton,
      @NonNull LinearLayoutCompat topContainer) {
    this.rootView = rootView;
    this.loginButton = loginButton;
    this.registerButton = registerButton;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static NotLoggedInRecommendationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params because the flag is false. parent must be non-null if
    // attachToParent is true, since addView is then called on it.
    View root = inflater.inflate(R.layout.fragment_not_logged_in_recommendations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    // After each null result the block exits early, leaving id set to that view, so the exception
    // names exactly which required view the layout lacks.
    missingId: {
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

      // top_container must exist as a LinearLayoutCompat for inflate to succeed, even though the
      // holder exposes only the two buttons.
      id = R.id.top_container;
      LinearLayoutCompat topContainer = (LinearLayoutCompat) root.findViewById(id);
      if (topContainer == null) {
        break missingId;
      }

      // The root must be a NestedScrollView; any other root type throws ClassCastException here.
      return new NotLoggedInRecommendationsBinding((NestedScrollView) root, loginButton,
          registerButton, topContainer);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
