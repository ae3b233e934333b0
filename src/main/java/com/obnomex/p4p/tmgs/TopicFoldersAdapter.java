/*
 * Adapter for the horizontal topic strip. Position 0 is always the add-topic button and positions
 * 1 onward show folders, so every folder lookup subtracts one. The host fills folders directly and
 * then calls notifyDataSetChanged. Layout ids double as view types and are inflated in
 * onCreateViewHolder.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.netzindianer.lr.R;

public class TopicFoldersAdapter extends RecyclerView.Adapter {
	
	protected ItemListAdapter fragment;

    protected int addItemLayout;
    protected int topicItemLayout;
    protected List<TopicData> folders;
	protected int deletePopupWidth;
	protected int deletePopupYOffset;

    public TopicFoldersAdapter(ItemListAdapter fragment) {
        this.fragment = fragment;

        addItemLayout = R.layout.p4p_tmgs_topic_add_item;
        topicItemLayout = R.layout.p4p_tmgs_topic_item;

        setHasStableIds(true);

        // Dimensions are read in the constructor, so the host must already be able to supply
        // resources when the adapter is built.
        deletePopupWidth = this.fragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_width_tab);
        deletePopupYOffset = this.fragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_y_offs_tab);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (folders == null) {
            count = 0;
        } else {
            count = folders.size();
        }

        // Example: three folders give four rows. With folders null, the strip still shows the add
        // button alone.
        return count + 1; //+1 for the add topic button
    }

    @Override
    public long getItemId(int position) {
        // The add button and any position past the list share id -1; folders use their idHash.
        if (position <= 0) {
            return -1;
        }
        if (folders == null) {
            return -1;
        }
        int adaptedPos = position - 1;
        if (adaptedPos < folders.size()) {
            return folders.get(adaptedPos).idHash;
        } else {
            return - 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return addItemLayout;
        } else {
            return topicItemLayout;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TopicViewHolder vh = (TopicViewHolder) holder;

        // Position 0 is left as inflated. Example: position 2 binds folders[1]. A 14-character
        // title with maxCharCount 10 shows its first 10 characters followed by three dots.
        if (position > 0 && position < getItemCount()) { //0 == add item
            vh.topic = folders.get(position - 1);
            String topicTitle = vh.topic.title;
            if (topicTitle.length() > vh.maxCharCount) {
                topicTitle = topicTitle.substring(0, vh.maxCharCount) + "...";
            }

            if (vh.textView != null) {
                vh.textView.setText(topicTitle);
            }
            // Marks the view activated exactly when the folder's active flag is set.
            vh.view.setActivated(vh.topic.active);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View view = li.inflate(viewType, parent, false);

        return new TopicViewHolder(view, viewType, this);
    }



}
