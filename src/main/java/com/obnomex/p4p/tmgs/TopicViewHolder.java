/*
 * Binds one row of the topic folder list, and the click behaviour depends on the row's view type.
 * A tap on a topic row flips its active state and posts EV_TOPIC_FOLDERS_STATE_CHANGED with the
 * topic. A tap on the add row opens the search screen to add a topic. A long press on a topic row
 * shows a delete confirmation positioned against the row.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventPoster;

import net.netzindianer.lr.R;

public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected TopicFoldersAdapter owner;
    protected TopicData topic;
    protected TextView textView;
    protected View view;
    protected int maxCharCount;


    public TopicViewHolder(View itemView, int viewType, TopicFoldersAdapter owner) {

        super(itemView);

        this.view = itemView;
        this.owner = owner;

        // textView is set only for topic rows and stays null for the add row.
        if (viewType == R.layout.p4p_tmgs_topic_item)
            textView = itemView.findViewById(R.id.tmgs_topic_item_text);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        // The limit is read once, when the holder is created.
        maxCharCount = TmgsManager.get().getAppCallback().getMaxTopicDisplayedCharCount();
    }


    @Override
    public void onClick(View v) {

        if (v == itemView) {

            if (getItemViewType() == R.layout.p4p_tmgs_topic_item) {

                // Without a network the tap changes nothing.
                if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction())
                    return;

                boolean newState = !topic.active;
                itemView.setActivated(newState);

                // The shared TopicData is changed in place, and the event passes that same object
                // to listeners.
                topic.active = newState;

                EventPoster.post("EV_TOPIC_FOLDERS_STATE_CHANGED", topic);

            } else if (getItemViewType() == R.layout.p4p_tmgs_topic_add_item) {

                TmgsManager.get().getAppCallback().showSearchFragmentToAddTopic(null);
            }
        }
    }


    @Override
    public boolean onLongClick(View v) {

        if (v == itemView) {

            if (getItemViewType() == R.layout.p4p_tmgs_topic_item) {
                FragmentManager fm = owner.fragment.getChildFragmentManager();
                // An existing confirmation found by its tag is reused instead of creating a second
                // one.
                DeleteTopicConfirmFragment f = (DeleteTopicConfirmFragment) fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment");

                if (f == null)
                    f = new DeleteTopicConfirmFragment();

                Bundle b = new Bundle();
                b.putString("DELETED_TOPIC_GS_ID", topic.topicId);

                f.setArguments(b);
                f.setGravity(Gravity.LEFT | Gravity.TOP);

                // get position on screen
                Rect viewRect = new Rect();
                Rect screenRect = new Rect();
                view.getGlobalVisibleRect(viewRect);
                view.getWindowVisibleDisplayFrame(screenRect);

                // On the smartphone layout the popup sits under the row, at its left edge relative
                // to the window frame, and uses the frame width. Otherwise it is centred on the
                // row: with left offset 100, popup width 200 and row width 300, minus is 0 and
                // xPos is 150, placing the popup's centre at 250, the row's centre.
                if (owner.fragment.getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    f.setPositionY(viewRect.bottom, view);
                    f.setPositionX(viewRect.left - screenRect.left, view);
                    f.setWidth(screenRect.width());
                } else {
                    f.setPositionY(viewRect.bottom - owner.deletePopupYOffset, view);

                    Rect vRect = new Rect();
                    view.getGlobalVisibleRect(vRect);
                    int minus = (vRect.left - screenRect.left - (owner.deletePopupWidth >> 1));
                    int xPos = minus + (view.getMeasuredWidth() >> 1);
                    f.setPositionX(xPos, view);
                    f.setWidth(owner.deletePopupWidth);
                }

                f.show(fm, "TMGSDeleteTopicConfirmFragment");
                return true;
            }
        }

        // Long presses on other row types are not consumed.
        return false;
    }
}
