/*
 * Inflates the push-notification onboarding page and exposes its title, the topics RecyclerView
 * and two overscroll divider views. inflate builds the tree, optionally attaches it, and checks
 * five ids in a fixed order. The icon and title ids are taken from the com.cleverpush R class
 * rather than the app's own. The layout therefore has to use those library ids for the lookups to
 * match. Construction happens only after every lookup returns a view.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import net.netzindianer.lr.R;

public final class OnBoardingPushBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Both dividers are typed as plain View, so the layout may use any widget for them; callers
   * usually toggle visibility around topicsList scrolling.
   */
  @NonNull
  public final View bottomOverscrollDivider;

  @NonNull
  public final TextView title;

  @NonNull
  public final View topOverscrollDivider;

  @NonNull
  public final RecyclerView topicsList;

  private OnBoardingPushBinding(@NonNull ConstraintLayout rootView,
      @NonNull View bottomOverscrollDivider, @NonNull AppCompatImageView icon,
      @NonNull TextView title, @NonNull View topOverscrollDivider,
      @NonNull RecyclerView topicsList) {
    this.rootView = rootView;
    this.bottomOverscrollDivider = bottomOverscrollDivider;
    this.title = title;
    this.topOverscrollDivider = topOverscrollDivider;
    this.topicsList = topicsList;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnBoardingPushBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_on_boarding_push, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      // The divider lookups take no cast, so only their presence is required, not a particular
      // type.
      id = R.id.bottom_overscroll_divider;
      View bottomOverscrollDivider = root.findViewById(id);
      if (bottomOverscrollDivider == null) {
        break missingId;
      }

      // The id comes from the library's R class, so a layout declaring its own icon id would not
      // be found and inflate would throw naming this id.
      id = com.cleverpush.R.id.icon;
      AppCompatImageView icon = (AppCompatImageView) root.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = com.cleverpush.R.id.title;
      TextView title = (TextView) root.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.top_overscroll_divider;
      View topOverscrollDivider = root.findViewById(id);
      if (topOverscrollDivider == null) {
        break missingId;
      }

      id = R.id.topics_list;
      RecyclerView topicsList = (RecyclerView) root.findViewById(id);
      if (topicsList == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws. The icon is required by the
      // checks above but is not exposed as a field.
      return new OnBoardingPushBinding((ConstraintLayout) root, bottomOverscrollDivider, icon,
          title, topOverscrollDivider, topicsList);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
