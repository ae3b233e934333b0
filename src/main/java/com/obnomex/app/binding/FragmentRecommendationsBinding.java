/*
 * Inflates the recommendations layout, adds it to parent when asked, and wraps the root
 * FragmentContainerView; no child ids are checked.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;

import net.netzindianer.lr.R;

public final class FragmentRecommendationsBinding {
  @NonNull
  private final FragmentContainerView rootView;

  private FragmentRecommendationsBinding(@NonNull FragmentContainerView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecommendationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_recommendations, parent, false);
    // Inflation always passes false, so this is the only place the root joins parent; a null
    // parent with a true flag throws here.
    if (attachToParent) {
      parent.addView(root);
    }
    // This null check runs after any addView call, so it cannot stop that call from running.
    if (root == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentRecommendationsBinding((FragmentContainerView) root);
  }
}
