/*
 * Asks before audio playback over mobile data, in a bottom sheet or a plain dialog chosen by a
 * boolean resource. Continue plays the article whose ID is in the arguments through the activity's
 * media controller and then dismisses; cancel only dismisses. A MobileDataHint built in onCreate
 * records on resume that the hint was shown and on pause stores, from the checkbox, whether it
 * stays enabled.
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

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.content.datausage.MobileDataHint;

import net.netzindianer.lr.R;

public class MobileDataUsageDialog extends AudioDialogFragment implements View.OnClickListener {
    private MobileDataHint settings;
    private View rootView;

    private View cancelButton;
    private View continueButton;
    private AppCompatCheckBox showHintCheckbox;
    /**
     * Assigned only in bottom-sheet mode, once the sheet is displayed; it stays null otherwise.
     */
    protected BottomSheetBehavior bottomSheetBehavior;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new MobileDataHint(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_audio_fragment_mobile_data_usage, container, false);
        cancelButton = rootView.findViewById(R.id.p4p_audio_mobileDataUsage_CancelButton);
        cancelButton.setOnClickListener(this);
        continueButton = rootView.findViewById(R.id.p4p_audio_mobileDataUsage_ContinueButton);
        continueButton.setOnClickListener(this);
        showHintCheckbox = (AppCompatCheckBox) rootView.findViewById(R.id.p4p_audio_mobileDataUsage_ShowHintCheckbox);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean showFromBottom = getResources().getBoolean(R.bool.p4p_audio_mobileDataUsage_showFromBottom);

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

                    // The container is found by its design_bottom_sheet id, and its behavior is
                    // then set to open fully expanded, skip the collapsed state and not be
                    // dismissable by swiping it away.
                    FrameLayout bottomSheet = (FrameLayout) bottomDialog.findViewById(com.cleverpush.R.id.design_bottom_sheet);

                    bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                    bottomSheetBehavior.setSkipCollapsed(true);
                    bottomSheetBehavior.setHideable(false);
                }
            });
        }
        // Back returns handleBackPressed's result; false leaves the key unconsumed so the dialog's
        // default Back handling still runs. The listener receives both the down and the up event.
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
    public void onPause() {
        super.onPause();
        // A checked box turns the hint off; this is written on every pause, so a dialog paused and
        // resumed writes it again.
        settings.setHintEnabled(!showHintCheckbox.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marked on each resume, including a resume after the dialog returns from the background.
        settings.markHintShown();
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        } else if (v == continueButton) {
            // With no arguments, no article ID, or no media controller on the activity, continue
            // only dismisses.
            if (getArguments() != null) {
                String articleId = getArguments().getString("bundlePlayerMobileDataUsageArticleId");
                MediaControllerCompat mcc = MediaControllerCompat.getMediaController(getActivity());
                if (mcc != null && articleId != null) {
                    // The whole argument bundle is passed as the extras of playFromMediaId.
                    mcc.getTransportControls().playFromMediaId(articleId, getArguments());
                }
            }
            dismiss();
        }
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }
}
