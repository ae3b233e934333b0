/*
 * Inflates the push notification menu page, a scroll view holding a back button, an app bar button
 * and a list of topics. The three lookups run inside a labelled block, and the first missing view
 * ends the checks with a NullPointerException naming its resource. The app bar button must exist,
 * but only the back button and the topics list are kept as fields.
 */
package com.obnomex.app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import net.netzindianer.lr.R;

public final class MenuPushesBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final RecyclerView topicsList;

  /**
   * pushesAppBarButton is required by inflate but not assigned to a field, so the binding exposes
   * only the root, the back button and the topics list.
   */
  private MenuPushesBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton backButton,
      @NonNull MaterialButton pushesAppBarButton, @NonNull RecyclerView topicsList) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.topicsList = topicsList;
  }

  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuPushesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so the scroll view root is returned; parent only supplies layout params,
    // and it must be non-null if attachToParent is true.
    View rootView = inflater.inflate(R.layout.fragment_menu_pushes, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    int id;
    missingId: {
      id = R.id.back_button;
      MaterialButton backButton = (MaterialButton) rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      // The app bar button is looked up purely to confirm it is present; its absence still aborts
      // inflation.
      id = R.id.pushes_app_bar_button;
      MaterialButton pushesAppBarButton = (MaterialButton) rootView.findViewById(id);
      if (pushesAppBarButton == null) {
        break missingId;
      }

      id = R.id.topics_list;
      RecyclerView topicsList = (RecyclerView) rootView.findViewById(id);
      if (topicsList == null) {
        break missingId;
      }

      return new MenuPushesBinding((NestedScrollView) rootView, backButton, pushesAppBarButton,
          topicsList);
    }
    // Reached only through a break, with id still set to the lookup that failed; for example, if
    // just the topics list is absent, R.id.topics_list is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
