/*
 * Looks up the views of a context menu card under a given root and holds typed references to them
 * for callers. bind checks a fixed list of ids in order and stops at the first one not found,
 * throwing with that id's resource name; only when every lookup succeeds does it build the
 * binding. The font size control is wrapped in its own binding, built from the child view found
 * here, so its inner views are checked during this same call.
 */
package com.obnomex.app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import net.netzindianer.lr.R;

public final class ContextMenuBinding {
  @NonNull
  public final MaterialButton btnCloseContextMenu;

  @NonNull
  public final FontSizeControlBinding fontSizeButtons;

  @NonNull
  public final SwitchCompat switchThemeMode;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  /**
   * The root card and txtContextMenuTitle are taken but not stored, so the binding offers no root
   * getter; the title only has to exist for bind to succeed.
   */
  private ContextMenuBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnCloseContextMenu,
      @NonNull FontSizeControlBinding fontSizeButtons, @NonNull SwitchCompat switchThemeMode,
      @NonNull TextView textView3, @NonNull TextView textView4,
      @NonNull TextView txtContextMenuTitle) {
    this.btnCloseContextMenu = btnCloseContextMenu;
    this.fontSizeButtons = fontSizeButtons;
    this.switchThemeMode = switchThemeMode;
    this.textView3 = textView3;
    this.textView4 = textView4;
  }

  @NonNull
  public static ContextMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so ids after the first missing one are never checked.
    missingId: {
      id = R.id.btn_close_context_menu;
      MaterialButton btnCloseContextMenu = rootView.findViewById(id);
      if (btnCloseContextMenu == null) {
        break missingId;
      }

      id = R.id.font_size_buttons;
      View fontSizeButtons = rootView.findViewById(id);
      if (fontSizeButtons == null) {
        break missingId;
      }
      // Runs only after the container is found; if a view inside it is missing, the nested bind
      // throws its own error before switch_theme_mode is looked up.
      FontSizeControlBinding binding_fontSizeButtons = FontSizeControlBinding.bind(fontSizeButtons);

      id = R.id.switch_theme_mode;
      SwitchCompat switchThemeMode = rootView.findViewById(id);
      if (switchThemeMode == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = rootView.findViewById(id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = rootView.findViewById(id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.txt_context_menu_title;
      TextView txtContextMenuTitle = rootView.findViewById(id);
      if (txtContextMenuTitle == null) {
        break missingId;
      }

      // The cast needs the root to be a MaterialCardView; any other root type fails here with
      // ClassCastException, after all lookups have passed.
      return new ContextMenuBinding((MaterialCardView) rootView, btnCloseContextMenu,
          binding_fontSizeButtons, switchThemeMode, textView3, textView4, txtContextMenuTitle);
    }
    // Example: if textView3 and textView4 both exist but txt_context_menu_title does not, id still
    // holds R.id.txt_context_menu_title and the message ends with that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
