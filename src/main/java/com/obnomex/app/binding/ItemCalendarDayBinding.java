/*
 * Inflates a ConstraintLayout-rooted layout holding one TextView and exposes that view, throwing a
 * NullPointerException if the day_text id is missing.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.netzindianer.lr.R;

public final class ItemCalendarDayBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Non-null once the binding exists, because inflate throws before calling the constructor when
   * the lookup fails.
   */
  @NonNull
  public final TextView dayText;

  private ItemCalendarDayBinding(@NonNull ConstraintLayout rootView, @NonNull TextView dayText) {
    this.rootView = rootView;
    this.dayText = dayText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCalendarDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the layout's root instead of parent. parent is
    // still used to build layout params for that root.
    View root = inflater.inflate(R.layout.item_calendar_day, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      TextView dayText = root.findViewById(R.id.day_text);
      if (dayText == null) {
        id = R.id.day_text;
        break missingId;
      }

      // Throws ClassCastException if the layout's top element is not a ConstraintLayout.
      return new ItemCalendarDayBinding((ConstraintLayout) root, dayText);
    }
    // day_text is the only id checked, so this message always names it.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
