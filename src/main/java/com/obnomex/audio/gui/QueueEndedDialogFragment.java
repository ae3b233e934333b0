/*
 * Shows a dialog when the playback queue has ended, letting the user either pause playback or
 * start the media id passed in the fragment arguments. onCreateDialog picks a bottom sheet or the
 * default dialog from a boolean resource, and routes back presses through handleBackPressed.
 * onCreateView inflates the layout and stores the two buttons and the info text, which onClick and
 * onResume rely on later. onResume picks the info message from the "bundlePreviousItem" argument.
 * Both buttons talk to the activity's MediaControllerCompat and then dismiss the dialog.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import net.netzindianer.lr.R;

public class QueueEndedDialogFragment extends AudioDialogFragment implements View.OnClickListener {
    private View rootView;
    private View cancelButton;
    private View continueButton;
    private TextView infoTextView;

    protected BottomSheetBehavior bottomSheetBehavior;

    /**
     * Returning false leaves the back key unconsumed, so it falls through to the dialog's own key
     * handling; a subclass can return true to swallow it.
     */
    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the views stored in onCreateView, so clicks from
        // any other view are ignored.
        if (v == cancelButton) {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            // The controller is null when the activity has none set; the dialog then closes
            // without pausing.
            if (mediaController != null)
                mediaController.getTransportControls().pause();
            dismiss();
        } else if (v == continueButton) {
            if (getArguments() != null) {
                // The whole argument bundle is passed on as extras to playFromMediaId, so the
                // session receives the same keys that opened this dialog.
                String newMediaIdToPlay = getArguments().getString("bundlePlayerMobileDataUsageArticleId");
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                if (mediaController != null && newMediaIdToPlay != null)
                    mediaController.getTransportControls().playFromMediaId(newMediaIdToPlay, getArguments());
            }
            // The dialog dismisses even when there are no arguments or no id to play.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A boolean resource chooses the presentation, so it can differ per device configuration.
        final boolean showFromBottom = getResources().getBoolean(R.bool.p4p_audio_mobileDataUsage_showFromBottom);

        Dialog dialog;
        if (showFromBottom)
            dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(getContext(), getTheme());
        else
            dialog = super.onCreateDialog(savedInstanceState);

        // The listener is installed only for the bottom sheet variant, which is what makes the
        // cast inside onShow valid.
        if (showFromBottom)
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    com.google.android.material.bottomsheet.BottomSheetDialog d = (com.google.android.material.bottomsheet.BottomSheetDialog) dialog;
                    // The sheet's container view is looked up once the dialog is shown, and its
                    // behavior is configured from there.
                    FrameLayout mBottomSheet = (FrameLayout) d.findViewById(com.cleverpush.R.id.design_bottom_sheet);
                    //noinspection ConstantConditions
                    bottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
                    // Being expanded, skipping the collapsed state and not hideable means the
                    // sheet cannot be dragged into a partial or hidden state.
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    bottomSheetBehavior.setSkipCollapsed(true);
                    bottomSheetBehavior.setHideable(false);
                }
            });

        // Every back key event is routed through handleBackPressed; other keys return false and
        // keep their default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //handle BACK-press on Dialog
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return handleBackPressed();
                return false;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_queue_ended, container, false);

        cancelButton = rootView.findViewById(R.id.p4p_audio_queueEnded_CancelButton);
        cancelButton.setOnClickListener(this);

        continueButton = rootView.findViewById(R.id.p4p_audio_queueEnded_ContinueButton);
        continueButton.setOnClickListener(this);

        infoTextView = rootView.findViewById(R.id.p4p_audio_queueEnded_infoTextView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The text is set on every resume from the current arguments; missing arguments or a false
        // flag fall back to the "next" message.
        if (getArguments() != null && getArguments().getBoolean("bundlePreviousItem", false))
            infoTextView.setText(R.string.p4p_audio_queue_ended_info_previous);
        else
            infoTextView.setText(R.string.p4p_audio_queue_ended_info_next);
    }
}
