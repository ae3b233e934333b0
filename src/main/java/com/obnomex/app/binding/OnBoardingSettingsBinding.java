/*
 * Inflates the onboarding settings screen: a ViewPager2 of pages with a dots TabLayout, next and
 * skip controls, and a scroll view. inflate optionally attaches the tree and checks seven ids in
 * order, failing on the first absent one. Only then does it build the holder, which keeps five of
 * them as fields. Callers typically pair dotsTabLayout with viewPager to show the page position
 * and advance pages from nextButton.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import net.netzindianer.lr.R;

public final class OnBoardingSettingsBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TabLayout dotsTabLayout;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final MaterialButton nextButton;

  /**
   * skipButton is a TextView, not a MaterialButton, so callers set its click listener as they
   * would on any TextView.
   */
  @NonNull
  public final TextView skipButton;

  @NonNull
  public final ViewPager2 viewPager;

  private OnBoardingSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull TabLayout dotsTabLayout, @NonNull NestedScrollView nestedScrollView,
      @NonNull MaterialButton nextButton, @NonNull AppCompatImageView onBoardingLogo,
      @NonNull TextView settingsInfoText, @NonNull TextView skipButton,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.dotsTabLayout = dotsTabLayout;
    this.nestedScrollView = nestedScrollView;
    this.nextButton = nextButton;
    this.skipButton = skipButton;
    this.viewPager = viewPager;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnBoardingSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only. Attachment waits for the attachToParent branch, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_on_boarding_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    // The order is fixed, so a layout missing both dots_tab_layout and view_pager reports
    // dots_tab_layout, the first one checked.
    missingId: {
      id = R.id.dots_tab_layout;
      TabLayout dotsTabLayout = (TabLayout) root.findViewById(id);
      if (dotsTabLayout == null) {
        break missingId;
      }

      id = R.id.nested_scroll_view;
      NestedScrollView nestedScrollView = (NestedScrollView) root.findViewById(id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.next_button;
      MaterialButton nextButton = (MaterialButton) root.findViewById(id);
      if (nextButton == null) {
        break missingId;
      }

      // The logo and info text must be present for inflate to succeed, even though the holder does
      // not expose them.
      id = R.id.on_boarding_logo;
      AppCompatImageView onBoardingLogo = (AppCompatImageView) root.findViewById(id);
      if (onBoardingLogo == null) {
        break missingId;
      }

      id = R.id.settings_info_text;
      TextView settingsInfoText = (TextView) root.findViewById(id);
      if (settingsInfoText == null) {
        break missingId;
      }

      id = R.id.skip_button;
      TextView skipButton = (TextView) root.findViewById(id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = (ViewPager2) root.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws ClassCastException after all lookups
      // have passed.
      return new OnBoardingSettingsBinding((FrameLayout) root, dotsTabLayout, nestedScrollView,
          nextButton, onBoardingLogo, settingsInfoText, skipButton, viewPager);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
