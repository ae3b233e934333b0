/*
 * Inflates the main menu content page, a scroll view with account, subscription, legal, support
 * and settings buttons, five dividers, two lists and several labels, and returns them as one
 * binding. inflate checks every required view in alphabetical order of its id inside a labelled
 * block, so the first absent view stops the checks and is named in a NullPointerException. Three
 * of the checked views, the subscribe layout and the section and support labels, are passed to the
 * constructor but not kept, so the layout must contain them even though callers cannot reach them
 * through the binding.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class MenuContentBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton agbsButton;

  @NonNull
  public final MaterialButton dataProtectionButton;

  /**
   * The five dividers map one to one onto R.id.divider_1 through R.id.divider_5, and all five are
   * required.
   */
  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final View divider4;

  @NonNull
  public final View divider5;

  @NonNull
  public final MaterialButton downloadButton;

  @NonNull
  public final MaterialButton feedbackButton;

  @NonNull
  public final MaterialButton helpButton;

  @NonNull
  public final MaterialButton imprintButton;

  /**
   * The log-in and log-out buttons must both exist in the layout; any showing or hiding of either
   * is left to the caller.
   */
  @NonNull
  public final MaterialButton logInButton;

  @NonNull
  public final MaterialButton logOutButton;

  @NonNull
  public final AppCompatTextView moreFromLabel;

  /**
   * The two lists have no adapter or layout manager set here; the caller supplies them before any
   * items appear.
   */
  @NonNull
  public final RecyclerView moreServicesList;

  @NonNull
  public final MaterialButton myAccountButton;

  @NonNull
  public final MaterialButton myProfileButton;

  @NonNull
  public final RecyclerView navigationList;

  @NonNull
  public final MaterialButton newsLetterButton;

  @NonNull
  public final MaterialButton pushNotificationButton;

  @NonNull
  public final MaterialButton settingsButton;

  @NonNull
  public final MaterialButton subscribeToEpaperButton;

  /**
   * Despite the button-like name this is a LinearLayoutCompat container, not a MaterialButton, so
   * MaterialButton-specific methods are not available on it.
   */
  @NonNull
  public final LinearLayoutCompat subscribeToOnlineButton;

  /**
   * layoutSubscribe, sectionLabel and supportLabel arrive here only as proof that inflate found
   * them; none of them is assigned to a field.
   */
  private MenuContentBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton agbsButton, @NonNull MaterialButton dataProtectionButton,
      @NonNull View divider1, @NonNull View divider2, @NonNull View divider3,
      @NonNull View divider4, @NonNull View divider5, @NonNull MaterialButton downloadButton,
      @NonNull MaterialButton feedbackButton, @NonNull MaterialButton helpButton,
      @NonNull MaterialButton imprintButton, @NonNull LinearLayout layoutSubscribe,
      @NonNull MaterialButton logInButton, @NonNull MaterialButton logOutButton,
      @NonNull AppCompatTextView moreFromLabel, @NonNull RecyclerView moreServicesList,
      @NonNull MaterialButton myAccountButton, @NonNull MaterialButton myProfileButton,
      @NonNull RecyclerView navigationList, @NonNull MaterialButton newsLetterButton,
      @NonNull MaterialButton pushNotificationButton, @NonNull AppCompatTextView sectionLabel,
      @NonNull MaterialButton settingsButton, @NonNull MaterialButton subscribeToEpaperButton,
      @NonNull LinearLayoutCompat subscribeToOnlineButton,
      @NonNull AppCompatTextView supportLabel) {
    this.rootView = rootView;
    this.agbsButton = agbsButton;
    this.dataProtectionButton = dataProtectionButton;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider4 = divider4;
    this.divider5 = divider5;
    this.downloadButton = downloadButton;
    this.feedbackButton = feedbackButton;
    this.helpButton = helpButton;
    this.imprintButton = imprintButton;
    this.logInButton = logInButton;
    this.logOutButton = logOutButton;
    this.moreFromLabel = moreFromLabel;
    this.moreServicesList = moreServicesList;
    this.myAccountButton = myAccountButton;
    this.myProfileButton = myProfileButton;
    this.navigationList = navigationList;
    this.newsLetterButton = newsLetterButton;
    this.pushNotificationButton = pushNotificationButton;
    this.settingsButton = settingsButton;
    this.subscribeToEpaperButton = subscribeToEpaperButton;
    this.subscribeToOnlineButton = subscribeToOnlineButton;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the root parent-based layout params while
    // keeping the inflated scroll view as the returned and bound view.
    View rootView = inflater.inflate(R.layout.fragment_menu_content, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(rootView);
    }
    // Each lookup assigns its id here first, so after a break the value identifies the view that
    // was missing.
    int id;
    // Every null check breaks out of this block; the constructor call at its end runs only if all
    // twenty-six lookups succeed.
    missingId: {
      id = R.id.agbs_button;
      MaterialButton agbsButton = (MaterialButton) rootView.findViewById(id);
      if (agbsButton == null) {
        break missingId;
      }

      id = R.id.data_protection_button;
      MaterialButton dataProtectionButton = (MaterialButton) rootView.findViewById(id);
      if (dataProtectionButton == null) {
        break missingId;
      }

      id = R.id.divider_1;
      View divider1 = rootView.findViewById(id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider_2;
      View divider2 = rootView.findViewById(id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider_3;
      View divider3 = rootView.findViewById(id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.divider_4;
      View divider4 = rootView.findViewById(id);
      if (divider4 == null) {
        break missingId;
      }

      id = R.id.divider_5;
      View divider5 = rootView.findViewById(id);
      if (divider5 == null) {
        break missingId;
      }

      id = R.id.download_button;
      MaterialButton downloadButton = (MaterialButton) rootView.findViewById(id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.feedback_button;
      MaterialButton feedbackButton = (MaterialButton) rootView.findViewById(id);
      if (feedbackButton == null) {
        break missingId;
      }

      id = R.id.help_button;
      MaterialButton helpButton = (MaterialButton) rootView.findViewById(id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.imprint_button;
      MaterialButton imprintButton = (MaterialButton) rootView.findViewById(id);
      if (imprintButton == null) {
        break missingId;
      }

      // A plain LinearLayout, unlike the LinearLayoutCompat used for subscribeToOnlineButton; the
      // cast throws ClassCastException if the view type differs.
      id = R.id.layout_subscribe;
      LinearLayout layoutSubscribe = (LinearLayout) rootView.findViewById(id);
      if (layoutSubscribe == null) {
        break missingId;
      }

      id = R.id.log_in_button;
      MaterialButton logInButton = (MaterialButton) rootView.findViewById(id);
      if (logInButton == null) {
        break missingId;
      }

      id = R.id.log_out_button;
      MaterialButton logOutButton = (MaterialButton) rootView.findViewById(id);
      if (logOutButton == null) {
        break missingId;
      }

      id = R.id.more_from_label;
      AppCompatTextView moreFromLabel = (AppCompatTextView) rootView.findViewById(id);
      if (moreFromLabel == null) {
        break missingId;
      }

      // This id is written in camelCase, unlike most ids here, so the resource must carry exactly
      // this name.
      id = R.id.moreServicesList;
      RecyclerView moreServicesList = (RecyclerView) rootView.findViewById(id);
      if (moreServicesList == null) {
        break missingId;
      }

      id = R.id.my_account_button;
      MaterialButton myAccountButton = (MaterialButton) rootView.findViewById(id);
      if (myAccountButton == null) {
        break missingId;
      }

      id = R.id.my_profile_button;
      MaterialButton myProfileButton = (MaterialButton) rootView.findViewById(id);
      if (myProfileButton == null) {
        break missingId;
      }

      // Also a camelCase id; a rename in the layout to snake case would make this lookup return
      // null and fail inflation.
      id = R.id.navigationList;
      RecyclerView navigationList = (RecyclerView) rootView.findViewById(id);
      if (navigationList == null) {
        break missingId;
      }

      id = R.id.news_letter_button;
      MaterialButton newsLetterButton = (MaterialButton) rootView.findViewById(id);
      if (newsLetterButton == null) {
        break missingId;
      }

      id = R.id.push_notification_button;
      MaterialButton pushNotificationButton = (MaterialButton) rootView.findViewById(id);
      if (pushNotificationButton == null) {
        break missingId;
      }

      // Required only as a presence check: the label must be in the layout, but the binding keeps
      // no reference to it.
      id = R.id.section_label;
      AppCompatTextView sectionLabel = (AppCompatTextView) rootView.findViewById(id);
      if (sectionLabel == null) {
        break missingId;
      }

      id = R.id.settings_button;
      MaterialButton settingsButton = (MaterialButton) rootView.findViewById(id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.subscribe_to_epaper_button;
      MaterialButton subscribeToEpaperButton = (MaterialButton) rootView.findViewById(id);
      if (subscribeToEpaperButton == null) {
        break missingId;
      }

      // Cast to LinearLayoutCompat, so the view with this id must be that container type, not a
      // button.
      id = R.id.subscribe_to_online_button;
      LinearLayoutCompat subscribeToOnlineButton = (LinearLayoutCompat) rootView.findViewById(id);
      if (subscribeToOnlineButton == null) {
        break missingId;
      }

      // The last lookup; if it is the only missing view, the exception reports the support label's
      // resource name.
      id = R.id.support_label;
      AppCompatTextView supportLabel = (AppCompatTextView) rootView.findViewById(id);
      if (supportLabel == null) {
        break missingId;
      }

      // The root cast requires the layout's top view to be a NestedScrollView; every other
      // argument has already been null-checked and cast above.
      return new MenuContentBinding((NestedScrollView) rootView, agbsButton, dataProtectionButton,
          divider1, divider2, divider3, divider4, divider5, downloadButton, feedbackButton,
          helpButton, imprintButton, layoutSubscribe, logInButton, logOutButton, moreFromLabel,
          moreServicesList, myAccountButton, myProfileButton, navigationList, newsLetterButton,
          pushNotificationButton, sectionLabel, settingsButton, subscribeToEpaperButton,
          subscribeToOnlineButton, supportLabel);
    }
    // getResourceName yields the package:type/entry form, so, for example, a missing help button
    // is reported with id/help_button after its package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
