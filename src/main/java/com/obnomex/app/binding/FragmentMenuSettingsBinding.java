/*
 * Inflates a settings layout rooted in a ScrollView and gives typed access to its switches,
 * buttons, radio group and dividers. inflate checks nineteen ids in alphabetical order of their
 * names. Only if every one is found does it call the private constructor, which fills the public
 * fields. The first absent id ends the method with a NullPointerException naming it, so a caller
 * either gets a complete binding or none. The class keeps no state besides these view references,
 * so reading or changing switch and radio states is left to the caller.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import net.netzindianer.lr.R;

public final class FragmentMenuSettingsBinding {
  /**
   * The cast in inflate requires the framework ScrollView here, not the NestedScrollView used by
   * the other region and login layouts.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The field name differs from its id: this field is filled from app_starting_point_radio_group,
   * so searching the layout for the field name finds nothing.
   */
  @NonNull
  public final RadioGroup startingPointRadioGroup;

  /**
   * Filled from auto_delete_downloaded_editions_switch. The id is longer than the field name.
   */
  @NonNull
  public final SwitchMaterial autoDeleteEditionsSwitch;

  /**
   * Filled from auto_download_latest_edition_switch.
   */
  @NonNull
  public final SwitchMaterial autoDownloadLatestSwitch;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialButton cancelSubscriptionButton;

  @NonNull
  public final MaterialButton deleteAccountButton;

  /**
   * The divider fields are typed as plain View, so a view of any class carrying these ids
   * satisfies the lookups. The ids are written with an underscore before the digit (divider_2),
   * but the fields are not (divider2).
   */
  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final View divider4;

  @NonNull
  public final MaterialButton myRegionButton;

  @NonNull
  public final MaterialButton privacySettingsButton;

  @NonNull
  public final MaterialButton pushNotificationsButton;

  @NonNull
  public final MaterialButton restorePurchasesButton;

  /**
   * Private and called only from inflate after all nineteen lookups have returned non-null, so
   * every field it assigns is non-null.
   */
  private FragmentMenuSettingsBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatTextView appSettingsLabel,
      @NonNull RadioGroup startingPointRadioGroup,
      @NonNull SwitchMaterial autoDeleteEditionsSwitch,
      @NonNull SwitchMaterial autoDownloadLatestSwitch, @NonNull MaterialButton backButton,
      @NonNull MaterialButton cancelSubscriptionButton,
      @NonNull AppCompatTextView configureEPaperLabel, @NonNull MaterialButton deleteAccountButton,
      @NonNull View divider2, @NonNull View divider3, @NonNull View divider4,
      @NonNull MaterialRadioButton epaperRadioButton, @NonNull MaterialButton myRegionButton,
      @NonNull MaterialRadioButton onlineRadioButton,
      @NonNull MaterialButton privacySettingsButton,
      @NonNull MaterialButton pushNotificationsButton,
      @NonNull MaterialButton restorePurchasesButton, @NonNull MaterialButton settingsButton,
      @NonNull AppCompatTextView settingsStartingPointLabel) {
    this.rootView = rootView;
    this.startingPointRadioGroup = startingPointRadioGroup;
    this.autoDeleteEditionsSwitch = autoDeleteEditionsSwitch;
    this.autoDownloadLatestSwitch = autoDownloadLatestSwitch;
    this.backButton = backButton;
    this.cancelSubscriptionButton = cancelSubscriptionButton;
    this.deleteAccountButton = deleteAccountButton;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider4 = divider4;
    this.myRegionButton = myRegionButton;
    this.privacySettingsButton = privacySettingsButton;
    this.pushNotificationsButton = pushNotificationsButton;
    this.restorePurchasesButton = restorePurchasesButton;
  }

  /**
   * Returns the same ScrollView instance on every call.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false, because addView is called on it
   * otherwise.
   */
  @NonNull
  public static FragmentMenuSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's own root rather than parent, which the
    // ScrollView cast below depends on.
    View root = inflater.inflate(R.layout.fragment_menu_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // app_settings_label is first in the alphabetical order, so its absence is reported ahead of
      // any other missing id.
      AppCompatTextView appSettingsLabel = root.findViewById(R.id.app_settings_label);
      if (appSettingsLabel == null) {
        id = R.id.app_settings_label;
        break missingId;
      }

      // The variable takes the field's name, not the id's, so the mismatch with
      // app_starting_point_radio_group is resolved here.
      RadioGroup startingPointRadioGroup = root.findViewById(R.id.app_starting_point_radio_group);
      if (startingPointRadioGroup == null) {
        id = R.id.app_starting_point_radio_group;
        break missingId;
      }

      SwitchMaterial autoDeleteEditionsSwitch = root.findViewById(R.id.auto_delete_downloaded_editions_switch);
      if (autoDeleteEditionsSwitch == null) {
        id = R.id.auto_delete_downloaded_editions_switch;
        break missingId;
      }

      SwitchMaterial autoDownloadLatestSwitch = root.findViewById(R.id.auto_download_latest_edition_switch);
      if (autoDownloadLatestSwitch == null) {
        id = R.id.auto_download_latest_edition_switch;
        break missingId;
      }

      MaterialButton backButton = root.findViewById(R.id.back_button);
      if (backButton == null) {
        id = R.id.back_button;
        break missingId;
      }

      MaterialButton cancelSubscriptionButton = root.findViewById(R.id.cancel_subscription_button);
      if (cancelSubscriptionButton == null) {
        id = R.id.cancel_subscription_button;
        break missingId;
      }

      AppCompatTextView configureEPaperLabel = root.findViewById(R.id.configure_e_paper_label);
      if (configureEPaperLabel == null) {
        id = R.id.configure_e_paper_label;
        break missingId;
      }

      MaterialButton deleteAccountButton = root.findViewById(R.id.delete_account_button);
      if (deleteAccountButton == null) {
        id = R.id.delete_account_button;
        break missingId;
      }

      View divider2 = root.findViewById(R.id.divider_2);
      if (divider2 == null) {
        id = R.id.divider_2;
        break missingId;
      }

      View divider3 = root.findViewById(R.id.divider_3);
      if (divider3 == null) {
        id = R.id.divider_3;
        break missingId;
      }

      View divider4 = root.findViewById(R.id.divider_4);
      if (divider4 == null) {
        id = R.id.divider_4;
        break missingId;
      }

      // Both radio buttons are required for inflate to succeed. A layout missing either one throws
      // at this point.
      MaterialRadioButton epaperRadioButton = root.findViewById(R.id.epaper_radio_button);
      if (epaperRadioButton == null) {
        id = R.id.epaper_radio_button;
        break missingId;
      }

      MaterialButton myRegionButton = root.findViewById(R.id.my_region_button);
      if (myRegionButton == null) {
        id = R.id.my_region_button;
        break missingId;
      }

      MaterialRadioButton onlineRadioButton = root.findViewById(R.id.online_radio_button);
      if (onlineRadioButton == null) {
        id = R.id.online_radio_button;
        break missingId;
      }

      MaterialButton privacySettingsButton = root.findViewById(R.id.privacy_settings_button);
      if (privacySettingsButton == null) {
        id = R.id.privacy_settings_button;
        break missingId;
      }

      MaterialButton pushNotificationsButton = root.findViewById(R.id.push_notifications_button);
      if (pushNotificationsButton == null) {
        id = R.id.push_notifications_button;
        break missingId;
      }

      MaterialButton restorePurchasesButton = root.findViewById(R.id.restore_purchases_button);
      if (restorePurchasesButton == null) {
        id = R.id.restore_purchases_button;
        break missingId;
      }

      // If settings_button were the only absent id, all earlier lookups would succeed and the
      // message would end with id/settings_button.
      MaterialButton settingsButton = root.findViewById(R.id.settings_button);
      if (settingsButton == null) {
        id = R.id.settings_button;
        break missingId;
      }

      AppCompatTextView settingsStartingPointLabel = root.findViewById(R.id.settings_starting_point_label);
      if (settingsStartingPointLabel == null) {
        id = R.id.settings_starting_point_label;
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a ScrollView.
      return new FragmentMenuSettingsBinding((ScrollView) root, appSettingsLabel,
          startingPointRadioGroup, autoDeleteEditionsSwitch, autoDownloadLatestSwitch, backButton,
          cancelSubscriptionButton, configureEPaperLabel, deleteAccountButton, divider2, divider3,
          divider4, epaperRadioButton, myRegionButton, onlineRadioButton, privacySettingsButton,
          pushNotificationsButton, restorePurchasesButton, settingsButton,
          settingsStartingPointLabel);
    }
    String missingId = root.getResources().getResourceName(id);
    // When attachToParent was true, the root is already in parent at this point, even though no
    // binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
