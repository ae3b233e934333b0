/*
 * Feeds a RecyclerView with the result rows of a TMGS query. Each ListItem's type, its image path
 * and the headersOnly flag together pick a layout resource id. That id serves as the view type and
 * is also the layout inflated in onCreateViewHolder, where the host builds the holder. Results
 * arrive through setQueryResult, either diffed into the current list or swapped in whole, and
 * binding a load-more row asks the host for the next page.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.uilib.HeaderItemAdapter;

import java.util.ArrayList;
import java.util.List;

import net.netzindianer.lr.R;

public class TmgsResultsAdapter extends HeaderItemAdapter {

    /**
     * Rows in display order. getItemCount treats null as empty, and setQueryResult may replace
     * this reference with the response's own list.
     */
    protected List<ListItem> items = new ArrayList<>();
    protected boolean hasLoaded = false;
    /**
     * Set by the host from its headers-only switch. The host calls notifyDataSetChanged after
     * changing it so view types are recomputed with the new value.
     */
    protected boolean headersOnly;

    protected ItemListAdapter fragment;
    /**
     * Id of the last load-more row that started a fetch, so binding that same row again while
     * scrolling does not request the page twice.
     */
    protected long lastLoadMoreId;

    public TmgsResultsAdapter(ItemListAdapter fragment) {
        this.fragment = fragment;

        // Ids come from ListItem.id, which lets RecyclerView keep matching views across full
        // refreshes.
        setHasStableIds(true);
    }

    @Override
    public boolean isDateSeparator(int position)
    {
        return items.get(position).type == ListItem.ItemType.DATE_SEPARATOR;

    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions get id 0 instead of throwing.
        if (position >= items.size()) {
            return 0;
        }

        return items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) {
            return 0;
        }

        ListItem item = items.get(position);

        // The value returned is a layout resource id that onCreateViewHolder inflates as is.
        // Example: an ARTICLE with an image path gets p4p_tmgs_img_item, but with headersOnly on
        // it gets p4p_tmgs_item_compact and the image is ignored.
        switch (item.type) {
            case ARTICLE:
                if (item.getImagePath() != null && !headersOnly) { //need image first meaning we have extra view for that
                    return R.layout.p4p_tmgs_img_item;
                } else {
                    if (headersOnly) {
                        return R.layout.p4p_tmgs_item_compact;
                    } else {
                        return R.layout.p4p_tmgs_item;
                    }
                }

            case ARTICLE_BOOKMARK:
                if (item.getImagePath() != null && !headersOnly) { //need image first meaning we have extra view for that
                    return R.layout.p4p_tmgs_img_item;
                } else {
                    if (headersOnly) {
                        return R.layout.p4p_tmgs_item_bm_av_compact;
                    } else {
                        return R.layout.p4p_tmgs_item_bm_av;
                    }
                }

            // Page and cut bookmarks never use the image layout; only the headersOnly flag picks
            // the variant.
            case PAGE_BOOKMARK:
                if (headersOnly) {
                    return R.layout.p4p_tmgs_item_bm_page_compact;
                } else {
                    return R.layout.p4p_tmgs_item_bm_page;
                }

            case PAGE_CUT_BOOKMARK:
                if (headersOnly) {
                    return R.layout.p4p_tmgs_item_bm_cut_compact;
                } else {
                    return R.layout.p4p_tmgs_item_bm_cut;
                }
                

            case DATE_SEPARATOR:
                return R.layout.p4p_tmgs_item_date_sep;

            case SECTION_SEPARATOR:
                return R.layout.p4p_tmgs_item_section_sep;

            case SPEC_LAYOUT_LOAD_MORE:
                return R.layout.p4p_tmgs_item_load_more;

            case SPEC_LAYOUT_OTHER_RESULTS:
                return R.layout.p4p_tmgs_item_displaying_other_results;

            default:
                return 0;

        }
    }

    public ItemListAdapter getHost() {
        return fragment;
    }

    public void setQueryResult(TMGSQuery tmgsQuery) {
    	
    	// Only ArticleListAdapter instances get a diffed, animated update; every other adapter
    	// replaces the list and redraws everything.
    	if( this instanceof com.obnomex.app.epaper.articles.adapter.ArticleListAdapter )
    	{
    		final List<ListItem> newItems;
    		if (tmgsQuery.getReponse() != null) {
    			newItems = tmgsQuery.getReponse().items;
    		} else {
    			newItems = new ArrayList<>();
    		}
    		
    		// The diff must be computed while items still holds the old rows, because the callback
    		// compares the old list against the new one. With move detection on, reordered items
    		// are reported as moves rather than as removals and inserts.
    		final ItemDiffCallback diffCallback = new ItemDiffCallback( items, newItems );
    		final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback, true);
    		// items keeps its identity here: the new rows are copied into the same list object the
    		// adapter already holds.
    		items.clear();
    		items.addAll( newItems );
    		diffResult.dispatchUpdatesTo(new AdapterListUpdateCallback(this));
    	}
    	else
    	{
    		if (tmgsQuery.getReponse() != null) {
    			// Here the adapter adopts the response's list object itself. A missing response
    			// leaves items null, which getItemCount reports as zero rows.
    			items = tmgsQuery.getReponse().items;
    		} else {
    			items = null;
    		}
    		notifyDataSetChanged();
    	}
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        ListItem currItem = items.get(position);

        // Example: a load-more row with id 42 binds for the first time, so lastLoadMoreId becomes
        // 42 and the host loads the next page. Binding it again after scrolling away does nothing
        // until a row with another id appears.
        if (currItem.type == ListItem.ItemType.SPEC_LAYOUT_LOAD_MORE) {
            if (currItem.id != lastLoadMoreId) {
                lastLoadMoreId = currItem.id;
                fragment.onLoadMoreTriggered(position);
            } 
        }

        itemViewHolder.bind(currItem);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View item_view = li.inflate(viewType, parent, false);

        // viewType is the layout id from getItemViewType. The host must return an ItemViewHolder
        // for every such layout, since onBindViewHolder casts to it.
        return fragment.createItemViewHolder(this, item_view, viewType);
    }


}
