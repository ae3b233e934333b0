/*
 * Shows a compact playback bar with title, section text, progress, play and pause, plus close,
 * open and playlist buttons, driven by a media controller callback. onCreateView inflates the bar
 * hidden; onResume adds the callback through MediaControllerManager, onPause removes it, and
 * onMediaControllerCreated pushes the controller's current state and metadata through it. Metadata
 * decides whether the bar is visible and what text it shows, while playback state moves the
 * progress bar and switches between play, pause and the error view. Clicks go to the transport
 * controls or to the two abstract open methods; queue-ended events open a
 * QueueEndedDialogFragment.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.HtmlUtils;
import com.obnomex.audio.MediaControllerManager;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;

import net.netzindianer.lr.R;

public abstract class MiniPlayerFragment extends Fragment implements View.OnClickListener, MediaControllerManager.MediaControllerCallback, EventListener {
    private View mErrorView;
    private View mRootView;
    private View mCloseButton;
    private View mOpenButton;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private View mPlaylistButton;
    private View mTextView;
    private TextView mTitleTextView;
    private TextView mRessortTextView;
    private ProgressBar mPlaybackProgressBar;

    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Without metadata, or when metadata.getDescription() is null, the whole bar is hidden and both
            // texts are cleared.
            if (metadata != null && metadata.getDescription() != null) {
                mRootView.setVisibility(View.VISIBLE);

                // The description title wins; the METADATA_KEY_DISPLAY_TITLE text is only a
                // fallback when it is null or empty.
                CharSequence displayTitle = metadata.getDescription().getTitle();
                if (displayTitle == null || displayTitle.length() == 0) {
                    displayTitle = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                }

                if (displayTitle != null && displayTitle.length() > 0) {
                    // The title is parsed as HTML, so markup in it is rendered rather than shown
                    // literally.
                    mTitleTextView.setText(Html.fromHtml(displayTitle.toString()));
                    mTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    mTitleTextView.setText(null);
                    mTitleTextView.setVisibility(View.GONE);
                }
                
                // Read under a custom metadata key rather than a standard METADATA_KEY constant;
                // an empty value hides the view just like a missing one.
                CharSequence ressort = metadata.getText("android.media.metadata.DISPLAY_RESSORT");
                if (ressort != null && ressort.length() > 0) {
                    mRessortTextView.setText(ressort);
                    mRessortTextView.setVisibility(View.VISIBLE);
                } else {
                    mRessortTextView.setText(null);
                    mRessortTextView.setVisibility(View.GONE);
                }

            } else {
                mRootView.setVisibility(View.GONE);
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);
                mRessortTextView.setText(null);
                mRessortTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Update the progress bar
            if (state != null && state.getExtras() == null) {
                if (state.getPosition() > 0)
                    mPlaybackProgressBar.setProgress(0);
            } else if (state != null) {
                long pos = state.getExtras().getLong("playbackPosition", 0);
                long dur = state.getExtras().getLong("playbackDuration", 1000);
                // Progress is scaled to the bar's maximum from the position and duration extras,
                // with 1000 as the fallback duration; for example position 30000 and duration
                // 120000 on a bar with maximum 100 give 30000 * 100 / 120000 = 25.
                long progress = (pos * mPlaybackProgressBar.getMax()) / dur;
                // Long arithmetic keeps pos times max from overflowing an int before the division;
                // the result stays within the bar's maximum as long as pos does not exceed dur.
                mPlaybackProgressBar.setProgress((int) progress);
            }

            // Error shows the error view with the play button; playing shows the pause button
            // instead; every other state, and a null state, shows play and hides the error view.
            if (state != null && state.getState() == PlaybackStateCompat.STATE_ERROR) {
                showErrorView();
                mPlayButton.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the hidden button's space in the layout, so the
                // buttons do not shift when they swap.
                mPauseButton.setVisibility(View.INVISIBLE);
            } else if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                hideErrorView();
                mPlayButton.setVisibility(View.INVISIBLE);
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                hideErrorView();
                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        // The callback only reports later changes, so the current values are pushed through it
        // once here; metadata then decides whether the bar is shown at all.
        mPlaybackCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mPlaybackCallback.onMetadataChanged(mediaController.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_mini_player, container, false);
        mPlaybackProgressBar = (ProgressBar) mRootView.findViewById(R.id.p4p_audio_progressBar);

        mCloseButton = mRootView.findViewById(R.id.p4p_audio_closeButton);
        mCloseButton.setOnClickListener(this);
        mOpenButton = mRootView.findViewById(R.id.p4p_audio_openButton);
        mOpenButton.setOnClickListener(this);
        mPlayButton = (ImageButton) mRootView.findViewById(R.id.p4p_audio_playButton);
        mPlayButton.setOnClickListener(this);
        mPauseButton = (ImageButton) mRootView.findViewById(R.id.p4p_audio_pauseButton);
        mPauseButton.setOnClickListener(this);
        mPlaylistButton = mRootView.findViewById(R.id.p4p_audio_playlistButton);
        mPlaylistButton.setOnClickListener(this);
        
        mErrorView = mRootView.findViewById(R.id.p4p_audio_errorLayout);
        mTextView = mRootView.findViewById(R.id.p4p_audio_textsLayout);
        mRessortTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_ressortTextView);
        mTitleTextView = (TextView) mRootView.findViewById(R.id.p4p_audio_titleTextView);
        // The bar stays hidden until metadata with a description arrives.
        mRootView.setVisibility(View.GONE);
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            // Close stops playback through the transport controls rather than just hiding the bar;
            // like pause and play it requires the activity to have a media controller set.
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();
        } else if (v == mOpenButton) {
            openFullScreenPlayer();
        } else if (v == mPauseButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
        } else if (v == mPlayButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
        } else if (v == mPlaylistButton) {
            openPlaylist();
        }
    }
    public abstract void openFullScreenPlayer();
    public abstract void openPlaylist();

    @Override
    public void onPause() {
        super.onPause();
        MediaControllerManager.removeCallbacks(getActivity(), this, mPlaybackCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideErrorView();
        // Callbacks are added only while attached to an activity, while removal in onPause is
        // unconditional.
        if (getActivity() != null) {
            MediaControllerManager.addCallbacks(getActivity(), this, mPlaybackCallback);
        }
        EventPoster.register("evAudioPlayerQueueEndedPrevious", this);
        EventPoster.register("evAudioPlayerQueueEndedNext", this);
    }

    @Override
    public boolean uiEvent(String id, Object data) {
        // Events arriving while the fragment is detached, hidden or not resumed are declined with
        // false and open no dialog.
        if(!isAdded() || !isVisible() || !isResumed()){
            return false;
        }

        if (id.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious") || id.equalsIgnoreCase("evAudioPlayerQueueEndedNext")) {
            QueueEndedDialogFragment playerMobileDataUsageDialog = new QueueEndedDialogFragment();
            Bundle params = new Bundle();
            if (data instanceof String) {
                params.putString("bundlePlayerMobileDataUsageArticleId", (String) data);
            }
            if (id.equalsIgnoreCase("evAudioPlayerQueueEndedPrevious")) {
                params.putBoolean("bundlePreviousItem", true);
            }
            playerMobileDataUsageDialog.setArguments(params);
            playerMobileDataUsageDialog.show(getActivity().getSupportFragmentManager(), "playerQueueEndedDialog");
        }
        // True is returned for any event id once the fragment is added, visible and resumed.
        return true;
    }

    private void hideErrorView() {
        // Clearing the filter undoes the disabled tint that showErrorView puts on the play button.
        mPlayButton.setColorFilter(null);
        mErrorView.setVisibility(View.INVISIBLE);
        mTextView.setVisibility(View.VISIBLE);
        mOpenButton.setVisibility(View.VISIBLE);
    }

    private void showErrorView() {
        // Tints the play button with the colour resolved from the theme attribute
        // color_p4pAudio_miniPlayer_disabled and swaps the texts and open button for the error
        // layout.
        mPlayButton.setColorFilter(HtmlUtils.resolveThemeAttribute(getContext(), R.attr.color_p4pAudio_miniPlayer_disabled));
        mErrorView.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.INVISIBLE);
        mOpenButton.setVisibility(View.INVISIBLE);
    }
}
