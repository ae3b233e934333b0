/*
 * Shows the user's bookmarks as a filterable list with a multi-select delete mode. A filter change
 * from TMGSFilterButtonsController starts a BOOKMARKS_ORGANIZE query through TmgsManager, and
 * uiEvent adopts a successful result from an EV_QUERY_RESULT_SET_UPDATED event into mCurrQuery and
 * TmgsResultsAdapter, then picks one of three screen states. Views are looked up in onCreateView,
 * while the recycler, event registrations and the restored query are set up in onResume, which the
 * fragment lifecycle runs later. The chosen filter lives in a static field shared by all
 * instances.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.uilib.AppBarScrollLock;

import app.groups.Group;

import java.util.Date;
import java.util.List;

import net.netzindianer.lr.R;

public class BookmarksFragment2 extends ItemListAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EventListener,
        TMGSFilterButtonsController.HostFragmentCallback {

    /**
     * Static, so the last filter outlives this fragment and is reused by the next instance; it is
     * filled from the app's default bookmarks filter only while still null.
     */
    protected static TMGSFilter mRunPersistedFilter;

    /**
     * Timestamp of the most recent reload request, copied from the query it started.
     */
    protected long mLastReloadRequestTimestampMillis = 0;

    protected View mRootView;
    protected TMGSFilterButtonsController mFilterController;
    protected AppBarScrollLock mAppBarScrollLock;

    /**
     * Builds a bookmarks query for the controller's current filter and starts loading it; nothing
     * is shown here, because uiEvent adopts a query only when an update event carries a
     * BOOKMARKS_ORGANIZE query.
     */
    private void reloadContent()
    {
        TMGSQuery query = TmgsManager.get().getBookmarks(mFilterController.getCurrentFilter());
        mLastReloadRequestTimestampMillis = query.getTimestampMillis();
        query.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }

    public static final String FRAGMENT_TAG = "TMGSBookmarksFragment";

    protected TmgsResultsAdapter mAdapter;
    protected SwitchCompat mHeadersOnlySwitch;
    protected View mSmSwitchBar;
    protected View mTopSeparator;

    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;
    protected View mDeleteActivate;
    protected TextView mDeleteMarkAll;
    protected View mDeleteCancel;
    protected View mDeleteConfirm;

    /**
     * Last query whose successful response was adopted, or the one restored in onResume; while
     * null, load-more does nothing and select-all only clears marks.
     */
    protected TMGSQuery mCurrQuery;
    protected RecyclerView mRecycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);
        mAdapter = getTMGSAdapter();

        // The controller has to exist before setFilter below; it calls back into this fragment
        // through HostFragmentCallback.
        mFilterController = new TMGSFilterButtonsController((ViewGroup)mRootView, this);
        mFilterController.setTMGSFilterControllerDataProvider(createDataProvider());

        // TmgsManager may be null here, in which case the persisted filter stays null and is
        // passed to setFilter as is.
        if (mRunPersistedFilter == null && TmgsManager.get() != null) {
            mRunPersistedFilter = TmgsManager.get().getAppCallback().getDefaultBookmarksFilter();
        }

        mFilterController.setFilter(mRunPersistedFilter,false);

        mHeadersOnlySwitch = (SwitchCompat) mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The headers-only switch is optional in the layout; without it the adapter shows full
        // items.
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.headersOnly = mHeadersOnlySwitch.isChecked();
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.headersOnly = false;
            mAdapter.notifyDataSetChanged();
        }

        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);
        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        // The delete views are dereferenced without null checks, so the layout must contain all
        // four.
        mDeleteActivate = mRootView.findViewById(R.id.tmgsFilterBtnDelete);
        mDeleteActivate.setOnClickListener(this);

        mDeleteMarkAll = (TextView) mRootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        mDeleteMarkAll.setOnClickListener(this);
        // Select-all, cancel and confirm stay hidden until delete mode is entered in onClick.
        mDeleteMarkAll.setVisibility(View.INVISIBLE);

        mDeleteCancel = mRootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        mDeleteCancel.setOnClickListener(this);
        mDeleteCancel.setVisibility(View.INVISIBLE);

        mDeleteConfirm = mRootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        mDeleteConfirm.setOnClickListener(this);
        mDeleteConfirm.setVisibility(View.INVISIBLE);

        return mRootView;
    }

    protected TMGSFilterDataProvider createDataProvider() {
        return new BookmarkDataProvider();
    }

    @Override
    public void onFiltersChanged(TMGSFilter newFilter) {
        if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction()) {
            if (mFilterController.getPreviousFilter() != null) {
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }
            return;
        }
        mRunPersistedFilter = newFilter;
        reloadContent();
    }

    @Override
    public void onLoadMoreTriggered(int itemCount) {

        if (mCurrQuery == null) {
            return;
        }
        if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction()) {
            return;
        }

        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The recycler is bound here rather than in onCreateView, so this is repeated on every
        // resume.
        mRecycler = getTMGSRecyclerView();
        setupRecyclerView(mRecycler);
        EventPoster.register("EV_QUERY_RESULT_SET_UPDATED",this);
        EventPoster.register("EV_TMGS_ITEM", this);
        EventPoster.register("EV_BOOKMARKS_SYNC_STATUS_CHANGED", this);

        // Restores the manager's last bookmarks query so the list can show without waiting for a
        // reload.
        mCurrQuery = TmgsManager.get() != null ? TmgsManager.get().getLastBookmarksQuery() : null;

        if (mCurrQuery != null && mCurrQuery.getReponse() != null) {
            // The empty screen depends on whether the bookmark store holds any bookmarks, not on
            // the query's item count; a null manager counts as empty.
            setEmptyState(TmgsManager.get() == null || TmgsManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
            mAdapter.setQueryResult(mCurrQuery);

            // A filter carried by the restored response overrides the static one.
            if (mCurrQuery.getReponse().filter != null) {
                mRunPersistedFilter = mCurrQuery.getReponse().filter;
                mFilterController.setFilter(mRunPersistedFilter,false);
            }
        } else {
            setEmptyState(true);
        }

        if (TmgsManager.get() != null) {
            // Each resume asks the bookmark store to save and sync; status changes arrive as
            // EV_BOOKMARKS_SYNC_STATUS_CHANGED, handled in uiEvent.
            TmgsManager.get().getAppCallback().getBookmarksIO().saveAndSync();

            // The app bar lock is obtained only on smartphones; elsewhere it stays null and
            // setEmptyState skips locking.
            if (TmgsManager.get().getAppCallback().isSmartphone()) {
                mAppBarScrollLock = getAppBarScrollLock();
            }
        }
    }

    public TmgsResultsAdapter getTMGSAdapter() {
        return new TmgsResultsAdapter(this);
    }

    public RecyclerView getTMGSRecyclerView() {
        return (RecyclerView) mRootView.findViewById(R.id.tmgsRecyclerView);
    }

    /**
     * Leaves delete mode: clears the marks, hides the delete controls, shows the filter buttons
     * again and redraws the list.
     */
    protected synchronized void deactivateDeleteMode()
    {
        mDeleteModeActive = false;

        mMarkedForDelete.clear();
        viewINVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
        viewVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses one of three screens: true shows the no-bookmarks text and hides the list and
     * options; otherwise a current response with at least one item shows the list and unlocks
     * scrolling; anything else shows the no-results text with the options container still visible.
     */
    public void setEmptyState(boolean showEmptyScreen)
    {
        if (showEmptyScreen) {
            viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewVISIBLE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
            viewGONE(mRootView, R.id.p4p_tmgs_options_container);
            viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);
            mEmptyInfoText.setVisibility(View.GONE);
            // When externalTMGSRecyclerView returns true, the recycler's visibility is left alone.
            if(!externalTMGSRecyclerView()){mRecycler.setVisibility(View.INVISIBLE);}
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            }
            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.INVISIBLE);
            }
            if (mAppBarScrollLock != null) {
                mAppBarScrollLock.setScrollLocked(true, true);
            }
        } else if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().items.size() > 0) {
            viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);
            viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
            mEmptyInfoText.setVisibility(View.INVISIBLE);

            if(!externalTMGSRecyclerView()){mRecycler.setVisibility(View.VISIBLE);}
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.VISIBLE);
                // The headers switch is dereferenced whenever the switch bar exists, so a layout
                // with the bar must also contain the switch.
                mHeadersOnlySwitch.setVisibility(View.VISIBLE);
            }
            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.VISIBLE);
            }
            if (mAppBarScrollLock != null) {
                mAppBarScrollLock.setScrollLocked(false, true);
            }
        } else {
            // A response that is missing or has no items ends here.
            mEmptyInfoText.setVisibility(View.GONE);
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.GONE);
                mHeadersOnlySwitch.setVisibility(View.GONE);
            }

            viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);
            viewVISIBLE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
            viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);
            viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);
            if (mAppBarScrollLock != null) {
                mAppBarScrollLock.setScrollLocked(true, true);
            }
        }
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void setItemMarkedForDelete(ListItem item, boolean markForDelete) {
        super.setItemMarkedForDelete(item, markForDelete);
        mAdapter.notifyDataSetChanged();
        updateDeleteModeBtns();
    }

    @Override
    public void onClick(View v)
    {
        if (v == mDeleteActivate) {
            // Entering delete mode swaps the filter buttons for the delete controls and starts
            // with no marks.
            mDeleteModeActive = true;

            //adjust header bar
            viewINVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);

            viewVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
            // Confirm stays disabled until updateDeleteModeBtns sees at least one mark.
            mDeleteConfirm.setEnabled(false);

            //enable check boxes
            mMarkedForDelete.clear();
            mAdapter.notifyDataSetChanged();

            updateDeleteModeBtns();
        } else if (v == mDeleteMarkAll) {
            // Select-all toggles: with 3 of 10 items marked, the tap adds every item; once the
            // marked count is at least the item count, the next tap clears all marks.
            if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().items != null && mCurrQuery.getReponse().items.size() > mMarkedForDelete.size()) {
                mMarkedForDelete.addAll(mCurrQuery.getReponse().items);
            } else {
                mMarkedForDelete.clear();
            }

            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        } else if (v == mDeleteCancel) {
            deactivateDeleteMode();
        } else if (v == mDeleteConfirm) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

            b.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removal has to run before deactivateDeleteMode, which clears
                    // mMarkedForDelete; the other order would pass an empty collection.
                    TmgsManager.get().removeBookmarksForItems(mMarkedForDelete);
                    deactivateDeleteMode();
                }
            });
            // No only closes the dialog; delete mode and the marks stay.
            b.setNegativeButton(R.string.no, null);
            b.create().show();
        }

    }

    // Enables the confirm button and sets the select-all text according to the marked items
    protected void updateDeleteModeBtns() {
        // With 4 of 4 items marked the label turns to unselect-all; with 3 of 4 it stays
        // select-all and confirm is enabled.
        if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().items == null) {
            mDeleteConfirm.setEnabled(false);
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
        } else {
            mDeleteConfirm.setEnabled(mMarkedForDelete.size() > 0);
            if (mMarkedForDelete.size() < mCurrQuery.getReponse().items.size()) {
                mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
            } else {
                mDeleteMarkAll.setText(R.string.p4p_tmgs_unselect_all_issues);
            }
        }
    }

    @Override
    public boolean uiEvent(String evt, final Object data)
    {
        // Returns false without handling anything when the base class reports that events can't be
        // taken now.
        if (!canHandleUIEvent()) return false;

        if (evt.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery query = (TMGSQuery) data;

            // Only bookmarks-organize queries concern this list; others are consumed with no
            // effect.
            if (query.getType() != TMGSQuery.QueryType.BOOKMARKS_ORGANIZE) {
                return true;
            }

            if (query.isSuccess() && query.getReponse() != null) {
                mCurrQuery = query;
                mAdapter.setQueryResult(mCurrQuery);
                // The delete buttons are refreshed only when updateMarkedItems returns true for
                // the new items.
                if (updateMarkedItems(mCurrQuery.getReponse().items)) {
                    updateDeleteModeBtns();
                }

                setEmptyState(TmgsManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
            } else if (mCurrQuery != null) {
                // On a failed query the shown list is kept and the filter buttons are set back to
                // the current query's filter, falling back to its response filter.
                TMGSFilter filter = mCurrQuery.getFilter();
                if (filter == null && mCurrQuery.getReponse() != null) {
                    filter = mCurrQuery.getReponse().filter;
                }

                if (filter != null) {
                    mFilterController.setFilter(filter, false);
                }
            }

            return true;
        } else if (evt.equals("EV_TMGS_ITEM")) {
            if (data instanceof ListItem) {
                ListItem bookmarkFeedItem = (ListItem) data;

                // Finds the first adapter item whose title equals the event item's title, skipping
                // untitled items; it is removed from the adapter with range notifications and its
                // bookmark is removed through the manager, and later matches are left.
                for(int i=0; i <this.mAdapter.items.size(); i++)
                {
                    ListItem item = this.mAdapter.items.get(i);
                    if (item.title != null && bookmarkFeedItem.title != null && item.title.equals(bookmarkFeedItem.title)) {
                        mAdapter.items.remove(i);
                        mAdapter.notifyItemRemoved(i);
                        mAdapter.notifyItemRangeChanged(i, mAdapter.items.size());
                        TmgsManager.get().removeBookmark(item.bookmark, true);
                        break;
                    }
                }
            }
            return true;
        } else if (evt.equals("EV_BOOKMARKS_SYNC_STATUS_CHANGED") && TmgsManager.get() != null && TmgsManager.get().getAppCallback() != null) {
            // data must be a non-null Boolean, since unboxing null throws.
            boolean hasLoaded = (Boolean) data;
            boolean changed = hasLoaded != mAdapter.hasLoaded;
            mAdapter.hasLoaded = (hasLoaded);
            // The list is redrawn only when the loaded flag actually flips.
            if (changed) {
                mAdapter.notifyDataSetChanged();
            }
        }

        // Any other event falls through and is reported as handled.
        return true;
    }

    @Override
    public void hideKeyboard() {}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mHeadersOnlySwitch) {
            mAdapter.headersOnly = isChecked;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * A subclass returning true makes setEmptyState leave the recycler's visibility untouched.
     */
    public boolean externalTMGSRecyclerView(){return false;}

    protected AppBarScrollLock getAppBarScrollLock() {
        // Binds the scroll lock to the app bar found in this layout.
        AppBarLayout appBarLayout = (AppBarLayout)mRootView.findViewById(R.id.tmgsOptionsHeader);
        return AppBarScrollLock.forAppBarLayout(appBarLayout);
    }

    /**
     * Supplies filter options from the app's default bookmarks filter rather than the current one:
     * its searchable group ids give the issue groups and its start date the earliest selectable
     * date.
     */
    class BookmarkDataProvider extends SearchDataSource {

        @Override
        public List<Group> getIssueGroups() {
            return Group.findGroups(TmgsManager.get().getAppCallback().getDefaultBookmarksFilter().searchableGroupIds);
        }

        @Override
        public Date getMinSearchDate() {
            return TmgsManager.get().getAppCallback().getDefaultBookmarksFilter().startDate;
        }
    }
}
