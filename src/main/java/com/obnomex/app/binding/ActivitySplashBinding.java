/*
 * Inflates the activity_splash layout, whose root must be a ConstraintLayout. It confirms that the
 * splash_nav_host_fragment container exists and throws a NullPointerException naming that ID if it
 * does not.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import net.netzindianer.lr.R;

public final class ActivitySplashBinding {
  private final ConstraintLayout root;

  private ActivitySplashBinding(ConstraintLayout root, FragmentContainerView splashNavHostFragment) {
    this.root = root;
  }

  public ConstraintLayout getRoot() {
    return root;
  }

  public static ActivitySplashBinding inflate(LayoutInflater inflater) {
    View rootView = inflater.inflate(R.layout.activity_splash, null, false);
    int id;
    missingId: {
      id = R.id.splash_nav_host_fragment;
      FragmentContainerView splashNavHostFragment = rootView.findViewById(id);
      if (splashNavHostFragment == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new ActivitySplashBinding((ConstraintLayout) rootView, splashNavHostFragment);
    }
    // The only way here is the break above, so id is always splash_nav_host_fragment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
