/*
 * Inflates a layout whose top element is a MaterialCardView and holds typed references to its
 * views, so callers can reach them without repeated lookups. inflate builds the view tree and, if
 * asked, adds it to a parent. It then looks up sixteen ids one after another and passes the found
 * views to the private constructor, which fills the public fields. If any one id is absent, the
 * lookup stops and inflate throws instead of returning, so a binding exists only when every id in
 * the set was found.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.tabs.TabLayout;

import net.netzindianer.lr.R;

public final class FragmentDialogBuyBinding {
  /**
   * Top of the inflated tree. The cast in inflate puts it here, so it is the layout's own root and
   * never the parent passed to inflate.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Public view fields are final and set once in the constructor, so a binding always refers to
   * the views of the one tree it was built from. Inflating again produces a separate binding with
   * separate views.
   */
  @NonNull
  public final TextView agbButton;

  @NonNull
  public final MaterialButton buyButton;

  @NonNull
  public final RecyclerView buyOptionsList;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final TextView dataProtectionButton;

  @NonNull
  public final FrameLayout imageGradient;

  @NonNull
  public final TextView loginButton;

  @NonNull
  public final LinearLayoutCompat loginContainer;

  @NonNull
  public final TabLayout sectionTabLayout;

  @NonNull
  public final AppCompatTextView selectedOptionRules;

  private FragmentDialogBuyBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView agbButton, @NonNull MaterialButton buyButton,
      @NonNull RecyclerView buyOptionsList, @NonNull MaterialButton closeButton,
      @NonNull TextView dataProtectionButton, @NonNull ShapeableImageView image,
      @NonNull FrameLayout imageGradient, @NonNull TextView infoText, @NonNull TextView loginButton,
      @NonNull LinearLayoutCompat loginContainer, @NonNull LinearLayoutCompat paymentView,
      @NonNull NestedScrollView scrollLayout, @NonNull TabLayout sectionTabLayout,
      @NonNull AppCompatTextView selectedOptionRules, @NonNull TextView subtitleText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.agbButton = agbButton;
    this.buyButton = buyButton;
    this.buyOptionsList = buyOptionsList;
    this.closeButton = closeButton;
    this.dataProtectionButton = dataProtectionButton;
    this.imageGradient = imageGradient;
    this.loginButton = loginButton;
    this.loginContainer = loginContainer;
    this.sectionTabLayout = sectionTabLayout;
    this.selectedOptionRules = selectedOptionRules;
  }

  /**
   * Returns the same root on every call. When attachToParent was false, the caller still has to
   * add this view to a hierarchy.
   */
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false, because parent.addView is called on it
   * otherwise and would throw NullPointerException. A non-null parent also lets the inflater build
   * layout params for the root that match the parent's type.
   */
  @NonNull
  public static FragmentDialogBuyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is wanted. With true, LayoutInflater
    // returns the parent instead of the layout's root, and the MaterialCardView cast further down
    // would then be applied to the wrong view. The explicit addView below restores the attach
    // behaviour.
    View root = inflater.inflate(R.layout.fragment_dialog_buy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Ids are checked in alphabetical order of their names, so when several are absent only the
      // first one in that order is reported. For example, if both image and title_text are
      // missing, the message names image.
      TextView agbButton = root.findViewById(R.id.agb_button);
      if (agbButton == null) {
        id = R.id.agb_button;
        break missingId;
      }

      MaterialButton buyButton = root.findViewById(R.id.buy_button);
      if (buyButton == null) {
        id = R.id.buy_button;
        break missingId;
      }

      RecyclerView buyOptionsList = root.findViewById(R.id.buy_options_list);
      if (buyOptionsList == null) {
        id = R.id.buy_options_list;
        break missingId;
      }

      MaterialButton closeButton = root.findViewById(R.id.close_button);
      if (closeButton == null) {
        id = R.id.close_button;
        break missingId;
      }

      TextView dataProtectionButton = root.findViewById(R.id.data_protection_button);
      if (dataProtectionButton == null) {
        id = R.id.data_protection_button;
        break missingId;
      }

      ShapeableImageView image = root.findViewById(R.id.image);
      if (image == null) {
        id = R.id.image;
        break missingId;
      }

      FrameLayout imageGradient = root.findViewById(R.id.image_gradient);
      if (imageGradient == null) {
        id = R.id.image_gradient;
        break missingId;
      }

      TextView infoText = root.findViewById(R.id.info_text);
      if (infoText == null) {
        id = R.id.info_text;
        break missingId;
      }

      TextView loginButton = root.findViewById(R.id.login_button);
      if (loginButton == null) {
        id = R.id.login_button;
        break missingId;
      }

      LinearLayoutCompat loginContainer = root.findViewById(R.id.login_container);
      if (loginContainer == null) {
        id = R.id.login_container;
        break missingId;
      }

      LinearLayoutCompat paymentView = root.findViewById(R.id.payment_view);
      if (paymentView == null) {
        id = R.id.payment_view;
        break missingId;
      }

      // This id is referenced through a different package than the other ids. The scroll view in
      // the layout must carry that package's id, or this lookup returns null and inflate throws.
      NestedScrollView scrollLayout = root.findViewById(com.cleverpush.R.id.scroll_layout);
      if (scrollLayout == null) {
        id = com.cleverpush.R.id.scroll_layout;
        break missingId;
      }

      TabLayout sectionTabLayout = root.findViewById(R.id.section_tab_layout);
      if (sectionTabLayout == null) {
        id = R.id.section_tab_layout;
        break missingId;
      }

      AppCompatTextView selectedOptionRules = root.findViewById(R.id.selected_option_rules);
      if (selectedOptionRules == null) {
        id = R.id.selected_option_rules;
        break missingId;
      }

      TextView subtitleText = root.findViewById(R.id.subtitle_text);
      if (subtitleText == null) {
        id = R.id.subtitle_text;
        break missingId;
      }

      TextView titleText = root.findViewById(R.id.title_text);
      if (titleText == null) {
        id = R.id.title_text;
        break missingId;
      }

      // Reached only when all sixteen lookups returned non-null. The cast throws
      // ClassCastException if the layout's top element is not a MaterialCardView.
      return new FragmentDialogBuyBinding((MaterialCardView) root, agbButton, buyButton,
          buyOptionsList, closeButton, dataProtectionButton, image, imageGradient, infoText,
          loginButton, loginContainer, paymentView, scrollLayout, sectionTabLayout,
          selectedOptionRules, subtitleText, titleText);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message names
    // the missing view readably instead of by number.
    String missingId = root.getResources().getResourceName(id);
    // When attachToParent was true, the root was already added to parent before this throw, so
    // parent keeps the inflated tree even though no binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
