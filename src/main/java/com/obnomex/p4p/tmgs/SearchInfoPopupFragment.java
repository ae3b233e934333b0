/*
 * Shows the search info popup as a frameless dialog that back presses and outside taps cannot
 * close, leaving the close button wired by addDismissBtn. On dismissal it removes itself from its
 * fragment manager, and each time it resumes it notifies TmgsManager.
 */
package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.core.P4PDialogFragment;

import net.netzindianer.lr.R;

public class SearchInfoPopupFragment extends P4PDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    @NonNull
    public  Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both calls block cancelling, so the dialog stays until the close button dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.p4p_tmgs_search_info_popup, container, false);
        addDismissBtn(v, R.id.p4p_tmgs_popup_close_btn);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A removal transaction detaches the fragment after dismissal; the manager is null when
        // the fragment is no longer attached, and then nothing is committed.
        FragmentManager fm = getFragmentManager();

        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on every resume, including a return from the background, so the manager
        // may be told more than once.
        TmgsManager.get().searchInfoPopupShown();
    }
}
