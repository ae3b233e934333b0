/*
 * Dismisses the dialog of a stored InfoDialogFragment when run, so the dismissal can be handed to
 * anything that accepts a Runnable.
 */
package com.obnomex.app.main.common;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import kotlin.jvm.internal.Intrinsics;

public final class DismissDialogRunnable implements Runnable {
    public final InfoDialogFragment fragment;

    public DismissDialogRunnable(InfoDialogFragment infoDialogFragment) {
        this.fragment = infoDialogFragment;
    }

    @Override
    public final void run() {
        DialogFragment dialogFragment = this.fragment;
        Intrinsics.checkNotNullParameter(dialogFragment, "this$0");
        Dialog dialog = dialogFragment.getDialog();
        // getDialog can be null, for example before the dialog has been created, in which case
        // running does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
