/*
 * Binds a card of playlist controls: play, pause, playlist, add and remove buttons held as
 * TextViews, plus two dividers. bind looks up seven ids in order and throws with the resource name
 * of the first missing one; when all of them exist, it casts the root to MaterialCardView and
 * builds the binding. Every found view is kept as a public field, but the root card is not, so
 * there is no getRoot.
 */
package com.obnomex.app.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.card.MaterialCardView;

import net.netzindianer.lr.R;

public final class PlaylistButtonsBinding {
  @NonNull
  public final TextView addToPlaylistButton;

  @NonNull
  public final View divider;

  @NonNull
  public final View divider1;

  @NonNull
  public final TextView pauseButton;

  @NonNull
  public final TextView playButton;

  @NonNull
  public final TextView playlistButton;

  @NonNull
  public final TextView removeFromPlaylistButton;

  /**
   * rootView is required by the signature and cast in bind, but never stored.
   */
  private PlaylistButtonsBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView addToPlaylistButton, @NonNull View divider, @NonNull View divider1,
      @NonNull TextView pauseButton, @NonNull TextView playButton, @NonNull TextView playlistButton,
      @NonNull TextView removeFromPlaylistButton) {
    this.addToPlaylistButton = addToPlaylistButton;
    this.divider = divider;
    this.divider1 = divider1;
    this.pauseButton = pauseButton;
    this.playButton = playButton;
    this.playlistButton = playlistButton;
    this.removeFromPlaylistButton = removeFromPlaylistButton;
  }

  @NonNull
  public static PlaylistButtonsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The order below decides which id is reported when more than one view is missing.
    missingId: {
      id = R.id.add_to_playlist_button;
      TextView addToPlaylistButton = rootView.findViewById(id);
      if (addToPlaylistButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      // divider1 is a separate id from divider; both must be present, and each is kept in its own
      // field.
      id = R.id.divider1;
      View divider1 = rootView.findViewById(id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.pause_button;
      TextView pauseButton = rootView.findViewById(id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.play_button;
      TextView playButton = rootView.findViewById(id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.playlist_button;
      TextView playlistButton = rootView.findViewById(id);
      if (playlistButton == null) {
        break missingId;
      }

      id = R.id.remove_from_playlist_button;
      TextView removeFromPlaylistButton = rootView.findViewById(id);
      if (removeFromPlaylistButton == null) {
        break missingId;
      }

      // The cast runs only after all seven lookups pass; a root that is not a MaterialCardView
      // then fails with ClassCastException.
      return new PlaylistButtonsBinding((MaterialCardView) rootView, addToPlaylistButton, divider,
          divider1, pauseButton, playButton, playlistButton, removeFromPlaylistButton);
    }
    // Example: if only pause_button is missing, the first three lookups pass, id is set to
    // R.id.pause_button, and that name appears in the message, while play_button and later ids are
    // never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
