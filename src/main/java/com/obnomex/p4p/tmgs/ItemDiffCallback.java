/*
 * Tells DiffUtil how an old and a new list of ListItem relate, so a RecyclerView can be updated
 * with only the rows that changed. Two rows count as the same item when their types match and
 * their articles, bookmarks or ids match. Their contents count as the same when they are equal.
 */
package com.obnomex.p4p.tmgs;

import java.util.List;

public class ItemDiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback {

	List<ListItem> newItems;
    List<ListItem> oldItems;

    public ItemDiffCallback(List<ListItem> prvList, List<ListItem> nxtList) {
        oldItems = prvList;
        newItems = nxtList;
    }

    @Override
    public int getOldListSize() {
        // A null list reports size zero, so DiffUtil treats it as empty instead of failing.
        return oldItems != null ? oldItems.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newItems != null ? newItems.size() : 0;
    }

    @Override
    public boolean areContentsTheSame(int pos_1, int pos_2) {
        // A position outside either list is caught and reported as changed content, so the row
        // gets rebound rather than the diff aborting.
        try {
            ListItem a = oldItems.get(pos_1);
            ListItem b = newItems.get(pos_2);
            if (a.type == b.type) {
                return a.equals(b);
            } else {
                return false;
            }
        } catch (IndexOutOfBoundsException er) {
            return false;
        }
    }

    @Override
    public boolean areItemsTheSame(int pos_1, int pos_2) {
        ListItem a = oldItems.get(pos_1);
        ListItem b = newItems.get(pos_2);
        if (a.type == b.type) {
            // Any one of three keys is enough once the types match. For example, two ARTICLE items
            // whose articles both have articleId 7 are the same item even if their ids differ.
            return (a.article != null && b.article != null && a.article.articleId == b.article.articleId)
                    || (a.bookmark != null && b.bookmark != null && a.bookmark.hashValue == b.bookmark.hashValue)
                    || (a.id == b.id);
        } else {
            return false;
        }
    }

}
