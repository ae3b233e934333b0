/*
 * Inflates one push topic row holding a SwitchMaterial with a description and a frequency label.
 * inflate always passes the parent for layout params, attaches only on request, and requires all
 * three ids in order. Every exposed field is therefore non-null once the holder exists. An adapter
 * binding topics can set text and switch state directly on the fields.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.switchmaterial.SwitchMaterial;

import net.netzindianer.lr.R;

public final class PushSwitchItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchMaterial pushSwitch;

  @NonNull
  public final TextView topicDescription;

  @NonNull
  public final TextView topicFrequency;

  private PushSwitchItemBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchMaterial pushSwitch, @NonNull TextView topicDescription,
      @NonNull TextView topicFrequency) {
    this.rootView = rootView;
    this.pushSwitch = pushSwitch;
    this.topicDescription = topicDescription;
    this.topicFrequency = topicFrequency;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PushSwitchItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // parent is non-null here because rows are inflated against their list. The false flag leaves
    // attachment to the explicit branch.
    View root = inflater.inflate(R.layout.item_push_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // A failed lookup leaves the block with the id of the missing view.
    int id;
    // If push_switch is missing, the block exits at once with id unchanged, so the message names
    // push_switch and the text lookups never run.
    missingId: {
      id = R.id.push_switch;
      SwitchMaterial pushSwitch = (SwitchMaterial) root.findViewById(id);
      if (pushSwitch == null) {
        break missingId;
      }

      id = R.id.topic_description;
      TextView topicDescription = (TextView) root.findViewById(id);
      if (topicDescription == null) {
        break missingId;
      }

      id = R.id.topic_frequency;
      TextView topicFrequency = (TextView) root.findViewById(id);
      if (topicFrequency == null) {
        break missingId;
      }

      // The row root must be a LinearLayout, or this cast throws ClassCastException.
      return new PushSwitchItemBinding((LinearLayout) root, pushSwitch, topicDescription,
          topicFrequency);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
