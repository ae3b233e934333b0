/*
 * Inflates the section onboarding page and exposes its e-paper and online buttons plus an image
 * view used for the section animation. inflate builds the tree, optionally attaches it to the
 * parent, and checks five ids in order before constructing. The buttons container and the title
 * must both be present for inflate to return. The title's id comes from the com.cleverpush R
 * class, not the app's.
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

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class OnBoardingSectionBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton epaperButton;

  @NonNull
  public final MaterialButton onlineButton;

  @NonNull
  public final AppCompatImageView sectionAnimation;

  private OnBoardingSectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout buttonsContainer, @NonNull MaterialButton epaperButton,
      @NonNull MaterialButton onlineButton, @NonNull AppCompatImageView sectionAnimation,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.epaperButton = epaperButton;
    this.onlineButton = onlineButton;
    this.sectionAnimation = sectionAnimation;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OnBoardingSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_on_boarding_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    missingId: {
      // buttons_container must be a ConstraintLayout; a different type throws ClassCastException
      // before the null check runs.
      id = R.id.buttons_container;
      ConstraintLayout buttonsContainer = (ConstraintLayout) root.findViewById(id);
      if (buttonsContainer == null) {
        break missingId;
      }

      id = R.id.epaper_button;
      MaterialButton epaperButton = (MaterialButton) root.findViewById(id);
      if (epaperButton == null) {
        break missingId;
      }

      id = R.id.online_button;
      MaterialButton onlineButton = (MaterialButton) root.findViewById(id);
      if (onlineButton == null) {
        break missingId;
      }

      id = R.id.section_animation;
      AppCompatImageView sectionAnimation = (AppCompatImageView) root.findViewById(id);
      if (sectionAnimation == null) {
        break missingId;
      }

      // The library's title id is used, so the layout must declare its title with that exact
      // resource id for this lookup to succeed.
      id = com.cleverpush.R.id.title;
      TextView title = (TextView) root.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root must also be a ConstraintLayout. A failed cast here throws ClassCastException
      // rather than the missing-view NullPointerException.
      return new OnBoardingSectionBinding((ConstraintLayout) root, buttonsContainer, epaperButton,
          onlineButton, sectionAnimation, title);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
