/*
 * Shows the topic monitor: a horizontal strip of topic folders, filter buttons, a headers-only
 * switch, a search box and the paged result list. On resume it registers for three events and
 * restores the last query and folders held by TmgsManager. It then asks the server for fresh
 * results through reloadContent. uiEvent passes arriving results and folder lists into the two
 * adapters, and updateEmptyState and setEmptyState switch between an add-first-topic view, the
 * result list and a no-results message. Filter changes and load-more rows start new queries, and a
 * valid search term is handed to the app's search screen to add a topic.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.uilib.AppBarScrollLock;

import java.util.List;

import net.netzindianer.lr.R;

public class TopicMonitorFragment extends ItemListAdapter implements CompoundButton.OnCheckedChangeListener, EventListener,
        TMGSFilterButtonsController.HostFragmentCallback,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
	
	public static final String FRAGMENT_TAG = "TMGSTopicMonitorFragment";

    /**
     * Bundle key under which onSaveInstanceState stores the current query's timestamp.
     */
    public static final String EXTRA_LAST_RESULT_TS = "tmgsLastResultTs";

    protected View mRootView;

    protected RecyclerView mRecycler;
    protected TmgsResultsAdapter mAdapter;
    protected TMGSQuery mCurrQuery;
    /**
     * Timestamp of the newest query sent by reloadContent. EV_TOPIC_FOLDERS_UPDATED events stamped
     * earlier than this are ignored.
     */
    protected long mLastReloadRequestTimestampMillis = 0;

    protected TMGSFilterButtonsController mFilterController;
    protected SwitchCompat mHeadersOnlySwitch;
    protected View mSmSwitchBar;

    //the topic list
    protected RecyclerView mTopicsRecycler;
    protected TopicFoldersAdapter mTopicsControllerAdapter;

    //new topic search edit
    protected View mSearchActionBtn;
    protected AppCompatEditText mSearchEdit;
    protected View mClearEditBtn;
    
    protected boolean mSmartphoneLayout;

    /**
     * Created only on smartphones and null otherwise, so setEmptyState checks it before use.
     */
    protected AppBarScrollLock mAppBarScrollLock;

    protected View mNoResultsInfoText;

    public TopicMonitorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_topic_monitor_fragment, container, false);
        
        mSmartphoneLayout = getResources().getBoolean(R.bool.tmgs_smartphone_layout);

        mAdapter = new TmgsResultsAdapter(this);
        mRecycler = (RecyclerView) mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        mFilterController = new TMGSFilterButtonsController((ViewGroup) mRootView, this);
        mHeadersOnlySwitch = (SwitchCompat) mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The adapter's headersOnly flag starts from the switch's current checked state. Without
        // the switch, the full layouts are used.
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            //fix adaptor display option
            mAdapter.headersOnly = mHeadersOnlySwitch.isChecked();
            mAdapter.notifyDataSetChanged();
        } else {
            //not available
            mAdapter.headersOnly = false;
            mAdapter.notifyDataSetChanged();
        }
        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);

        mTopicsRecycler = (RecyclerView) mRootView.findViewById(R.id.tmgsTopicsRecyclerView);
        LinearLayoutManager topicsLlm = new LinearLayoutManager(getContext());
        topicsLlm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mTopicsRecycler.setLayoutManager(topicsLlm);
        mTopicsControllerAdapter = new TopicFoldersAdapter(this);
        mTopicsRecycler.setAdapter(mTopicsControllerAdapter);

        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        mSearchActionBtn = mRootView.findViewById(R.id.tmgsSearchActionBtn);
        mSearchActionBtn.setOnClickListener(this);

        mSearchEdit = (AppCompatEditText) mRootView.findViewById(R.id.tmgsSearchEdit);
        mSearchEdit.setOnEditorActionListener(this); //define action on search
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.addTextChangedListener(this); //display clear button when text present
        mClearEditBtn = mRootView.findViewById(R.id.tmgsSearchClearEditBtn);
        mClearEditBtn.setOnClickListener(this);
        // The text watcher is attached above, so clearing the text here runs onTextChanged and
        // hides the clear button from the start.
        mSearchEdit.setText("");

        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when no query has run yet.
        if (mCurrQuery != null) {
            outState.putLong(EXTRA_LAST_RESULT_TS, mCurrQuery.getTimestampMillis());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each of these events is delivered to uiEvent.
        EventPoster.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventPoster.register("EV_TOPIC_FOLDERS_UPDATED", this);
        EventPoster.register("EV_TOPIC_FOLDERS_STATE_CHANGED", this);

        //restore state if we have data
        mCurrQuery = TmgsManager.get().getLastTmQuery();
        // A cached query is shown only if it succeeded and carries a response; its filter is then
        // pushed into the filter buttons.
        if (mCurrQuery != null && mCurrQuery.isSuccess() && mCurrQuery.getReponse() != null) {
            mAdapter.setQueryResult(mCurrQuery);
            //fix filters
            TMGSFilter filter = mCurrQuery.getReponse().filter;
            if (filter != null) {
                mFilterController.setFilter(filter, false);
            }
        }

        // Folders must reach the topics adapter before reloadContent, which reads them from there
        // and skips the request while they are null.
        List<TopicData> topicFolders = TmgsManager.get().getTopicFolders();
        if (topicFolders != null) {
            mTopicsControllerAdapter.folders = topicFolders;
            mTopicsControllerAdapter.notifyDataSetChanged();
        }

        //refresh data
        reloadContent();

        if (TmgsManager.get().getAppCallback().isSmartphone()) {
            AppBarLayout appBarLayout = mRootView.findViewById(R.id.tmgsOptionsHeader);
            mAppBarScrollLock = AppBarScrollLock.attach(appBarLayout);
        }

        updateEmptyState();
    }
    
    private void reloadContent() {
    	// No request is made before the app session has started.
    	if (!TmgsManager.get().getAppCallback().isAppSessionStarted()) {
    		return;
    	}

        List<TopicData> topicFolders = mTopicsControllerAdapter.folders;
        if (topicFolders != null) {
            //refresh data
            TMGSQuery query = TmgsManager.get().getTopicMonitor(mFilterController.getCurrentFilter(), topicFolders);
            // Recorded so that folder updates belonging to older requests can be told apart in
            // uiEvent.
            mLastReloadRequestTimestampMillis = query.getTimestampMillis();
            query.loadFromServerAndCache("TOPIC_MONITOR_GET");

            TmgsManager.get().refreshTopicMonitorNewHitsIndicator();
        }
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // When the fragment cannot handle UI events, the event is reported as unhandled. Every
        // other event, known or not, returns true.
        if (!canHandleUIEvent()) {
            return false;
        }

        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery query = (TMGSQuery) data;

            // Only topic-monitor results are used; other query types arriving with this event are
            // ignored.
            if (query.getType() == TMGSQuery.QueryType.TOPIC_MONITOR_GET) {
                if (query.isSuccess() && query.getReponse() != null) {
                    mCurrQuery = query;
                    mAdapter.setQueryResult(mCurrQuery);

                    // setEmptyState(false) first shows the list or the no-results message for the
                    // new response. The updateEmptyState call below may then switch to the
                    // add-first-topic view if no folders remain.
                    setEmptyState(false);
                    // Only the first page scrolls back to the top; later pages fetched by
                    // loadNextSubset keep the scroll position.
                    if (mCurrQuery.getReponse().firstSubset) {
                        mRecycler.smoothScrollToPosition(0);
                    }

                    TMGSFilter filter = mCurrQuery.getReponse().filter;
                    // A filter sent with the response replaces the buttons' state unless the query
                    // keeps its own filters.
                    if (!mCurrQuery.isPersistFilters() && filter != null) {
                        mFilterController.setFilter(filter, false);
                    }

                    //only on success
                    updateEmptyState();
                } else {
                    //fall-back-restore
                    List<TopicData> topicFolders = TmgsManager.get().getTopicFolders();
                    // On failure, the folder strip is rebuilt from the manager's folder list and
                    // the filter buttons are reset to the filter of the last query that had a
                    // response, if there is one.
                    mTopicsControllerAdapter.folders = topicFolders;
                    mTopicsControllerAdapter.notifyDataSetChanged();

                    //fix filters
                    if (mCurrQuery != null && mCurrQuery.getReponse() != null) {
                        TMGSFilter filter = mCurrQuery.getReponse().filter;
                        if (filter != null) {
                            mFilterController.setFilter(filter, false);
                        }
                    }

                    updateEmptyState();
                }
            }
        } else if (event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            TMGSQuery tpQuery = (TMGSQuery) data;
            // Example: reloadContent sent a query stamped 5000. An update stamped 4000 is skipped,
            // while one stamped 5000 or later refreshes the strip.
            if (tpQuery.getTimestampMillis() >= mLastReloadRequestTimestampMillis) { //process only own requests
                List<TopicData> topicFolders = TmgsManager.get().getTopicFolders();
                mTopicsControllerAdapter.folders = topicFolders;
                mTopicsControllerAdapter.notifyDataSetChanged();

                updateEmptyState();
            }
        } else if (event.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")) {
            // A change of folder state runs a new query with the current filter and folders.
            reloadContent();
        }
        
        return true;
    }

    /**
     * The empty state depends only on whether the manager holds any topic folders, not on the
     * results.
     */
    protected void updateEmptyState() {
        List<TopicData> topicFolders = TmgsManager.get().getTopicFolders();
        if (topicFolders == null || topicFolders.size() == 0) {
            setEmptyState(true);
        } else {
            setEmptyState(false);
        }
    }

    /**
     * There are three outcomes. true shows the add-first-topic view, hides the list and filters,
     * and locks the app bar. false with matched items shows the list and unlocks the app bar.
     * false without matches shows the no-results text with the filters and keeps the app bar
     * locked. INVISIBLE keeps the hidden views' layout space, while GONE releases it.
     */
    public void setEmptyState(boolean onOff) {
        if (onOff) {
            mNoResultsInfoText.setVisibility(View.GONE);
            mRecycler.setVisibility(View.INVISIBLE);
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            }
            viewINVISIBLE(getView(), new int[]{R.id.tmgs_filter_opts_container, R.id.tmgs_tm_topics_bar, R.id.p4p_tmgs_filters_separator});
            viewVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

            if (mAppBarScrollLock != null) {
                mAppBarScrollLock.setLocked(true, true);
            }
        } else {
            if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().matchedItems.size() > 0) {
                mNoResultsInfoText.setVisibility(View.GONE);
                mRecycler.setVisibility(View.VISIBLE);
                if (mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    // Relies on the headers-only switch being present whenever the switch bar is.
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }
                viewVISIBLE(getView(), new int[]{R.id.tmgs_filter_opts_container, R.id.tmgs_tm_topics_bar, R.id.p4p_tmgs_filters_separator});
                viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

                if (mAppBarScrollLock != null) {
                    mAppBarScrollLock.setLocked(false, true);
                }
            } else {
                // The list's own visibility is left unchanged in this branch.
                mNoResultsInfoText.setVisibility(View.VISIBLE);

                if (mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.GONE);
                    mHeadersOnlySwitch.setVisibility(View.GONE);
                }
                viewVISIBLE(getView(), new int[]{R.id.tmgs_filter_opts_container, R.id.tmgs_tm_topics_bar, R.id.p4p_tmgs_filters_separator});
                viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

                if (mAppBarScrollLock != null) {
                    mAppBarScrollLock.setLocked(true, true);
                }
            }
        }
    }

    @Override
    public void hideKeyboard() {
        hideKeyboard(mSearchEdit);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton == mHeadersOnlySwitch) {
            // notifyDataSetChanged makes the adapter recompute view types with the new flag.
            mAdapter.headersOnly = b;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFiltersChanged(TMGSFilter newFilter) {
        // Without network, the filter buttons go back to the previous filter and nothing is
        // reloaded.
        if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction()) {
            if (mFilterController.getPreviousFilter() != null) {
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }
            return;
        }

        reloadContent();
    }

    //trigger reloading next page
    @Override
    public void onLoadMoreTriggered(int positionOfItem) {
        // Called by TmgsResultsAdapter when a load-more row binds. It needs a current query to
        // page through and an available network.
        if (mCurrQuery == null) {
            return;
        }

        if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction()) {
            return;
        }
        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onClick(View view) {
        if (view == mSearchActionBtn) {
            executeSearch();
        } else if (view == mClearEditBtn) {
            // Clearing the text also hides the clear button through onTextChanged.
            mSearchEdit.setText("");
            mSearchEdit.performClick();
        }
    }

    protected void executeSearch() {
        String currEditedSearchTerm = mSearchEdit.getText().toString();

        // Invalid terms are ignored without feedback, and without network the method returns
        // before the keyboard is hidden.
        if (TmgsManager.get().isValidSearchTerm(currEditedSearchTerm)) {
            if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction()) {
                return;
            }
            
            TmgsManager.get().getAppCallback().showSearchFragmentToAddTopic(currEditedSearchTerm);
            hideKeyboard(mSearchEdit);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the search action is consumed; any other editor action falls through to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            executeSearch();
            return true;
        }

        return false;
    }

    // before and after text changed are not important here
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        //show/hide the clear button, if text is not empty
        if (text != null && text.length() > 0) {
            mClearEditBtn.setVisibility(View.VISIBLE);
        } else {
            mClearEditBtn.setVisibility(View.GONE);
        }

    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public Fragment getFragment() {
        // Exposes this fragment to callers that hold only the callback interface.
        return this;
    }
}
