/*
 * Asks the user to confirm deleting a topic whose id is passed in the fragment arguments. Tapping
 * delete calls TmgsManager.unsetTopicByGsId, and the dialog closes itself when
 * EV_TOPIC_FOLDERS_UPDATED arrives.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.uilib.BaseDialogFragment;

import net.netzindianer.lr.R;

public class DeleteTopicConfirmFragment extends BaseDialogFragment implements View.OnClickListener, EventListener {

    public static final String ARG_DELETED_TOPIC_GS_ID = "DELETED_TOPIC_GS_ID";

    protected View mDeleteConfirmBtn;
    protected String mDeletedTopicGsId;

    public static final String FRAGMENT_TAG = "TMGSDeleteTopicConfirmFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.p4p_tmgs_delete_topic_confirm_popup, container, false);
        mDeleteConfirmBtn = root.findViewById(R.id.tmgs_delete_btn);
        mDeleteConfirmBtn.setOnClickListener(this);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created, because getArguments() is used
        // without a null check.
        mDeletedTopicGsId = getArguments().getString(ARG_DELETED_TOPIC_GS_ID);
    }

    @Override
    public boolean isSmartphone() {
        return getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventPoster.register("EV_TOPIC_FOLDERS_UPDATED", this);
    }

    @Override
    public void onClick(View v) {
        if (v == mDeleteConfirmBtn) {
            // Without network the tap does nothing and the dialog stays open.
            if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction()) {
                return;
            }
            // Hiding the button stops a second tap from sending the request again while the dialog
            // waits for the update event.
            mDeleteConfirmBtn.setVisibility(View.INVISIBLE);
            TmgsManager.get().unsetTopicByGsId(mDeletedTopicGsId);
        }
    }

    @Override
    public boolean uiEvent(String evt, Object data) {
        if (!canHandleUIEvent()) return false;

        // Any folder update dismisses the dialog, not only one about this topic.
        if (evt.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            dismiss();
        }

        return true;
    }
}
