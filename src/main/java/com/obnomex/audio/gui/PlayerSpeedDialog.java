/*
 * Lets the user pick a playback speed on an indicator seek bar whose positions index the array
 * that AudioPlayer.getSupportedSpeed returns. User picks are sent as setPlaybackSpeed through the
 * activity's media controller, while updateSpeedSelection moves the bar to match the speed in the
 * controller's playback state. That sync runs when the controller is created, on each playback
 * state change while resumed, and when the dialog is shown again after being hidden. It appears as
 * a bottom sheet or a plain dialog, chosen by a boolean resource.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.MediaControllerManager;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import net.netzindianer.lr.R;

public class PlayerSpeedDialog extends AudioDialogFragment implements View.OnClickListener, OnSeekChangeListener, MediaControllerManager.MediaControllerCallback {
    private View rootView;

    private View closeButton;
    private IndicatorSeekBar seekBar;
    /**
     * Assigned only in bottom-sheet mode, once the sheet is displayed.
     */
    protected BottomSheetBehavior bottomSheetBehavior;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_player_speed, container, false);
        closeButton = rootView.findViewById(R.id.p4p_audio_playerSpeed_CloseButton);
        closeButton.setOnClickListener(this);
        seekBar = (IndicatorSeekBar) rootView.findViewById(R.id.p4p_audio_playerSpeed_seekBar);
        seekBar.setOnSeekChangeListener(this);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean showFromBottom = getResources().getBoolean(R.bool.p4p_audio_playerSpeed_showFromBottom);

        Dialog bottomDialog;
        if(showFromBottom) {
            bottomDialog = new BottomSheetDialog(getContext(), getTheme());
        }else{
            bottomDialog = super.onCreateDialog(savedInstanceState);
        }
        // Set behavior for the bottomSheetDialog
        if(showFromBottom){
            bottomDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    //give a reference to the BottomSheetBehavior object from design library
                    //by giving the bottomSheet view
                    BottomSheetDialog bottomDialog = (BottomSheetDialog) dialogInterface;

                    FrameLayout bottomSheet = (FrameLayout) bottomDialog.findViewById(com.cleverpush.R.id.design_bottom_sheet);

                    bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

                    // Opens fully expanded and, when dragged down, skips the collapsed state.
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                    bottomSheetBehavior.setSkipCollapsed(true);
                }
            });
        }
        // Back returns handleBackPressed's result, which is false, so the key is left to the
        // dialog's default handling.
        bottomDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return handleBackPressed();
                }
                return false;
            }
        });
        return bottomDialog;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateSpeedSelection(MediaControllerCompat.getMediaController(getActivity()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(BaseMediaBrowserService.getPlayer() == null)
            dismiss();

        if (getActivity() != null) {
            // Added only while attached to an activity; removal in onPause is unconditional.
            MediaControllerManager.addCallbacks(getActivity(), this, playbackCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaControllerManager.removeCallbacks(getActivity(), this, playbackCallback);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismiss();
        }
    }

    /**
     * A position the user picks sets the speed at that index; positions set from the playback
     * state change nothing.
     */
    @Override
    public void onSeeking(SeekParams seekParams) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        float[] supportedSpeeds = AudioPlayer.getSupportedSpeed(getContext());
        // The index is checked against the speed array, so a bar with more positions than
        // supported speeds cannot read past its end; with three speeds only progress 0 to 2 is
        // applied.
        if (seekParams.fromUser && controller != null && seekParams.progress >= 0 && seekParams.progress < supportedSpeeds.length) {
            controller.getTransportControls().setPlaybackSpeed(supportedSpeeds[seekParams.progress]);
        }
    }

    @Override
    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        updateSpeedSelection(mediaController);
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {

    }

    private void updateSpeedSelection(MediaControllerCompat controller) {
        // Enabled only with a controller whose getPlaybackState() is non-null. Without one, the bar is disabled
        // and set to the default index.
        if (controller != null && controller.getPlaybackState() != null) {
            seekBar.setEnabled(true);
            float speed = controller.getPlaybackState().getPlaybackSpeed();
            float[] supportedSpeeds = AudioPlayer.getSupportedSpeed(getContext());

            // The bar lands on the index whose speed equals the state's speed exactly; with
            // supportedSpeeds {0.5, 1.0, 1.5} and speed 1.0, progress becomes 1. If no entry
            // matches, the bar keeps its previous position; if several match, the last one wins.
            for (int i = 0; i < supportedSpeeds.length; i++) {
                if (supportedSpeeds[i] == speed) {
                    seekBar.setProgress(i); // Correct speed.
                }
            }
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(AudioPlayer.getDefaultSpeedIndex(getContext()));
        }
    }

    /**
     * Any playback state change, not only a speed change, triggers a full resync from the
     * activity's current controller rather than from the state argument.
     */
    private MediaControllerCompat.Callback playbackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updateSpeedSelection(MediaControllerCompat.getMediaController(getActivity()));
        }
    };
}
