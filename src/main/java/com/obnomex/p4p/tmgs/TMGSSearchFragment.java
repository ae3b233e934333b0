/*
 * Drives the search screen: a search field, filter buttons, optional headers-only and topic
 * switches, and a results list. executeSearch asks TmgsManager for a query built from the filter
 * controller's current filter and loads its first subset. Results arrive as
 * EV_QUERY_RESULT_SET_UPDATED events, which refill the adapter, and setEmptyState then chooses
 * which views to show. The last applied filter lives in a static field. The last query is restored
 * from TmgsManager unless the screen was opened to add a topic. onResume must run before results
 * arrive, because it supplies the recycler and scroll lock that the event handling uses.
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.uilib.AppBarScrollLock;

import app.groups.Group;

import java.util.ArrayList;
import java.util.List;

import net.netzindianer.lr.R;

public class TMGSSearchFragment extends ItemListAdapter implements View.OnClickListener, TMGSFilterButtonsController.HostFragmentCallback, CompoundButton.OnCheckedChangeListener, EventListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Static, so the filter outlives recreation of this fragment and is shared by every instance;
     * it is set on first view creation and on each accepted filter change.
     */
    protected static TMGSFilter mRunPersistedFilter;

    protected RecyclerView mRecycler;
    protected TMGSFilterButtonsController mFilterController;
    protected TmgsResultsAdapter mAdapter;
    protected View mRootView;
    protected View mBackBtn;
    protected View mSearchActionBtn;
    protected View mClearEditBtn;
    protected SwitchCompat mHeadersOnlySwitch;
    protected SwitchCompat mSetTopicSwitch;
    protected AppCompatEditText mSearchEdit;
    /**
     * The query whose results are shown; uiEvent matches incoming queries against it by identity.
     */
    protected TMGSQuery mCurrQuery;
    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;
    protected View mSmSwitchBar;
    protected View mTopSeparator;
    protected AppBarScrollLock mAppBarScrollLock;

    public static final String FRAGMENT_TAG = "TMGSSearchFragment";
    /**
     * Holds the current query's timestamp, written in onSaveInstanceState.
     */
    public static final String EXTRA_LAST_RESULT_TS = "tmgsLastResultTs";
    /**
     * A phrase that is searched at once on view creation if the manager accepts it.
     */
    public static final String ARG_PHRASE_TO_FILL_IN = "PHRASE_TO_FILL_IN";
    /**
     * When this is true, or when there are no arguments, the screen is in add-topic mode: the
     * field starts empty and a successful topic addition closes the screen.
     */
    public static final String ARG_CALLED_TO_ADD_TOPIC = "CALLED_TO_ADD_TOPIC";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_search_fragment, container, false);
        mAdapter = getTMGSAdapter();
        mFilterController = new TMGSFilterButtonsController((ViewGroup) mRootView, this);
        // Only the first creation builds the default filter; later instances reuse the persisted
        // one.
        if (mRunPersistedFilter == null)
            mRunPersistedFilter = createDefaultFilter();
        mFilterController.setFilter(mRunPersistedFilter, false);
        // o ********* options ********* o
        mHeadersOnlySwitch = mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            // The adapter starts from the switch's inflated state; without the switch,
            // headers-only stays off.
            mAdapter.headersOnly = mHeadersOnlySwitch.isChecked();
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.headersOnly = false;
            mAdapter.notifyDataSetChanged();
        }

        mSetTopicSwitch = mRootView.findViewById(R.id.tmgsSetThemeSwitch);
        if (mSetTopicSwitch != null && TmgsManager.get() != null) {
            // When topic monitoring is inactive the switch is hidden and dropped, so the null
            // checks elsewhere skip it.
            if (!TmgsManager.get().getAppCallback().isThemenMonitorActive()) {
                mSetTopicSwitch.setVisibility(View.GONE);
                mSetTopicSwitch = null;
            } else {
                mSetTopicSwitch.setOnCheckedChangeListener(this);
            }
        }

        // o ********* search bar ********* o
        mBackBtn = mRootView.findViewById(R.id.tmgsSearchBackArrowBtn);
        mBackBtn.setOnClickListener(this);
        mSearchActionBtn = mRootView.findViewById(R.id.tmgsSearchActionBtn);
        mSearchActionBtn.setOnClickListener(this);
        mSearchEdit = mRootView.findViewById(R.id.tmgsSearchEdit);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.addTextChangedListener(this);
        mClearEditBtn = mRootView.findViewById(R.id.tmgsSearchClearEditBtn);
        mClearEditBtn.setOnClickListener(this);
        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);
        // dynamic info text container:
        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        // restore state
        if (!shouldClearSearchField() && TmgsManager.get() != null && TmgsManager.get().getLastSearchQuery() != null) {
            // setEmptyState runs here before onResume has set mRecycler and the scroll lock, which
            // is why it null-checks them.
            mCurrQuery = TmgsManager.get().getLastSearchQuery();
            mSearchEdit.setText(mCurrQuery.getPhrase());
            setEmptyState(false);
        } else {
            // Add-topic mode, a missing manager or no stored query gives an empty, focused field.
            setEmptyState(true);
            mSearchEdit.setText("");
            mSearchEdit.requestFocus();
        }

        // optional phrase passed in to search for immediately
        String phrase = "";
        if (getArguments() != null) {
            phrase = getArguments().getString(ARG_PHRASE_TO_FILL_IN);
        }
        // A valid passed-in phrase replaces any restored text and is searched at once.
        if (TmgsManager.get() != null && TmgsManager.get().isValidSearchTerm(phrase)) {
            mSearchEdit.setText(phrase);
            executeSearch();
            hideKeyboard(mSearchEdit);
        }
        updateSetTopicSwitch();
        return mRootView;
    }

    /**
     * True with no arguments at all, matching the add-topic checks in setEmptyState, onClick and
     * uiEvent.
     */
    protected boolean shouldClearSearchField() {
        return getArguments() == null ||
                getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The recycler is looked up and given a fresh layout manager and the adapter on every
        // resume.
        mRecycler = getTMGSRecyclerView();
        setupRecyclerView(mRecycler);
        EventPoster.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventPoster.register("EV_TOPIC_FOLDERS_UPDATED", this);
        if (mCurrQuery != null) {
            // Re-binds the restored or still-running query's results to the adapter.
            mAdapter.setQueryResult(mCurrQuery);
        }
        if (TmgsManager.get() != null && TmgsManager.get().getAppCallback().isSmartphone()) {
            // Only smartphones get a scroll lock; without one setEmptyState leaves the app bar
            // alone.
            mAppBarScrollLock = getAppBarScrollLock();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle o) {
        if (mCurrQuery != null) {
            o.putLong(EXTRA_LAST_RESULT_TS, mCurrQuery.getTimestampMillis());
        }
    }

    protected AppBarScrollLock getAppBarScrollLock() {
        return AppBarScrollLock.create((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
    }

    public TmgsResultsAdapter getTMGSAdapter() {
        return new TmgsResultsAdapter(this);
    }

    public RecyclerView getTMGSRecyclerView() {
        return mRootView.findViewById(R.id.tmgsRecyclerView);
    }

    @Override
    public void hideKeyboard() {
        hideKeyboard(mSearchEdit);
    }

    /**
     * The builder's group selection is replaced by the searchable groups the user selected.
     * Without a manager the list is empty, so the loop never reaches the unchecked
     * TmgsManager.get() call.
     */
    protected TMGSFilter createDefaultFilter() {
        // Without a manager the list is empty, so the loop never reaches the unchecked
        // TmgsManager.get() call.
        TMGSFilter currFilter = new TMGSFilter.Builder().build();
        List<Group> selectedGroups = TmgsManager.get() == null ? new ArrayList<Group>() : TmgsManager.get().getAppCallback().getSearchableGroups(null);
        currFilter.groupFilter.clear();
        for (Group g : selectedGroups) {
            if (TmgsManager.get().getAppCallback().isUserSelectedGroup(g)) {
                currFilter.groupFilter.put(g.getId(), true);
            }
        }
        return currFilter;
    }

    protected void setupRecyclerView(RecyclerView recycler) {
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(mAdapter);
    }

    /**
     * Picks one of three layouts: empty when asked to, results when the current query has at least
     * one matched item, and no-results otherwise, including a query with no response yet. The
     * empty and no-results layouts lock the app bar, and the results layout unlocks it.
     */
    public void setEmptyState(boolean empty) {
        if (empty) {
            mNoResultsInfoText.setVisibility(View.GONE);
            mEmptyInfoText.setVisibility(View.VISIBLE);
            if (mRecycler != null) {
                mRecycler.setVisibility(View.INVISIBLE);
            }
            // The switch bar hides both switches together; on layouts without it only the topic
            // switch is changed.
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            } else if (mSetTopicSwitch != null) {
                mSetTopicSwitch.setVisibility(View.INVISIBLE);
            }
            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.INVISIBLE);
            }
            // In add-topic mode the filter options give way to the adding text.
            if (getArguments() == null || getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC)) {
                viewGONE(mRootView, R.id.tmgs_filter_opts_container);
                viewVISIBLE(mRootView, R.id.p4p_tmgs_adding_tm_text);
            } else {
                mEmptyInfoText.setVisibility(View.VISIBLE);
                viewGONE(mRootView, R.id.p4p_tmgs_adding_tm_text);
            }
            if (mAppBarScrollLock != null) {
                mAppBarScrollLock.setLocked(true, true);
            }
        } else if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().matchedItems.size() > 0) {
            mNoResultsInfoText.setVisibility(View.GONE);
            mEmptyInfoText.setVisibility(View.INVISIBLE);
            if (mRecycler != null) {
                mRecycler.setVisibility(View.VISIBLE);
            }
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.VISIBLE);
                mHeadersOnlySwitch.setVisibility(View.VISIBLE);
            } else if (mSetTopicSwitch != null) {
                mSetTopicSwitch.setVisibility(View.VISIBLE);
            }
            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.VISIBLE);
            }
            viewVISIBLE(mRootView, R.id.tmgs_filter_opts_container);
            viewGONE(mRootView, R.id.p4p_tmgs_adding_tm_text);
            if (mAppBarScrollLock != null) {
                mAppBarScrollLock.setLocked(false, true);
            }
        } else {
            mEmptyInfoText.setVisibility(View.GONE);
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.VISIBLE);
                // Headers-only is hidden in the no-results layout, where there is no list to
                // shorten.
                mHeadersOnlySwitch.setVisibility(View.GONE);
            } else if (mSetTopicSwitch != null) {
                mSetTopicSwitch.setVisibility(View.VISIBLE);
            }
            mNoResultsInfoText.setVisibility(View.VISIBLE);
            viewVISIBLE(mRootView, R.id.tmgs_filter_opts_container);
            viewGONE(mRootView, R.id.p4p_tmgs_adding_tm_text);
            if (mAppBarScrollLock != null) {
                mAppBarScrollLock.setLocked(true, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            // The app callback handles the back action first; in add-topic mode the last query is
            // then forgotten, so the next open starts empty.
            TmgsManager.get().getAppCallback().onSearchFragmentBackPressed(this, getP4PBaseActivity());

            boolean calledToAddTopic = getArguments() == null || getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC);
            if (calledToAddTopic) {
                TmgsManager.get().resetLastSearchQuery();
            }
            hideKeyboard(mSearchEdit);

        } else if (v == mSearchActionBtn) {

            executeSearch();

        } else if (v == mClearEditBtn) {

            mSearchEdit.setText("");
            mSearchEdit.performClick();
        }
    }

    protected void executeSearch() {
        // Returns silently without a manager, callback or network, or when the phrase is rejected.
        // Otherwise mCurrQuery is replaced, so uiEvent stops showing results for the previous
        // query.
        if (TmgsManager.get() == null || TmgsManager.get().getAppCallback() == null || TmgsManager.get().getAppCallback().noNetworkForTMGSAction()) {
            return;
        }
        String phrase = mSearchEdit.getText().toString();
        // abort if phrase invalid
        if (!TmgsManager.get().isValidSearchTerm(phrase)) {
            return;
        }
        mCurrQuery = TmgsManager.get().search(phrase, mFilterController.getCurrentFilter());
        // Only the first subset is requested here; later subsets come from onLoadMoreTriggered.
        mCurrQuery.loadNextSubset();
        // close keyboard after the query was started
        hideKeyboard(mSearchEdit);

        if (TmgsManager.get().shouldShowSearchInfoPopup()) {
            showSearchInfoFragment();
        }
    }

    public void showSearchInfoFragment() {
        // On smartphones the popup replaces the fullscreen container's content; elsewhere it is
        // shown as a dialog. Any throwable, for example from a null activity, is swallowed.
        try {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            DialogFragment prev = new SearchInfoPopupFragment();
            if (TmgsManager.get().getAppCallback().isSmartphone()) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.replace(R.id.p4p_tmgs_search_fragment_fullscreen_container, prev, "TMGSSearchInfoDialogFragment");
                ft.commit();
            } else {
                prev.show(manager, "TMGSSearchInfoDialogFragment");
            }
        } catch (Throwable t) {
        }
    }

    // FilterController callback
    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        // Without network the controller goes back to its previous filter and nothing is saved or
        // searched; otherwise the new filter is persisted and the search runs again.
        if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction()) {
            if (mFilterController.getPreviousFilter() != null) {
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }
            return;
        }
        mRunPersistedFilter = filter;
        executeSearch();
    }

    @Override
    public void onLoadMoreTriggered(int nTotalOffset) {
        if (mCurrQuery == null) {
            return;
        }
        if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction()) {
            return;
        }
        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mHeadersOnlySwitch) {
            mAdapter.headersOnly = isChecked;
            mAdapter.notifyDataSetChanged();
        } else if (buttonView == mSetTopicSwitch) {
            // A switch flip without network or with an invalid phrase is reverted silently.
            // Otherwise the topic for the field's current text is set or unset, and uiEvent
            // unchecks the switch if a topic-add query fails.
            String phrase = mSearchEdit.getText().toString();
            if (TmgsManager.get().getAppCallback().noNetworkForTMGSAction() || !TmgsManager.get().isValidSearchTerm(phrase)) {
                toggleTopicSwitchWithoutCallback();
                return;
            }
            if (mSetTopicSwitch.isChecked()) {
                TmgsManager.get().setTopicForPhrase(phrase);
            } else {
                TmgsManager.get().unsetTopicForPhrase(phrase);
            }
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean uiEvent(String event, Object state) {
        // Returns false only when canHandleUIEvent refuses; every event handled or ignored after
        // that returns true.
        if (!canHandleUIEvent()) {
            return false;
        }
        if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery query = (TMGSQuery) state;
            // Identity, not equality, decides whether the event belongs to the shown query.
            if (mCurrQuery == query) {
                if (mCurrQuery.getReponse() != null) {
                    mAdapter.setQueryResult(mCurrQuery);
                    setEmptyState(false);   // removes any overlaid custom non-results message
                    // Scrolls to the top only for the first subset, so loading more keeps the
                    // reader's position.
                    if (mCurrQuery.getReponse().firstSubset) {
                        mRecycler.smoothScrollToPosition(0);
                    }
                    updateSetTopicSwitch();
                }
            } else {
                // Other queries matter only for topic additions: success in add-topic mode closes
                // the screen through the back-button path, and failure unchecks the switch.
                if (query.getType() == TMGSQuery.QueryType.TOPIC_MONITOR_ADD) {
                    if ((getArguments() == null || getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC)) && query.isSuccess()) {
                        mBackBtn.performClick(); // close search
                    } else {
                        if (!query.isSuccess()) {
                            setTopicSwitchCheckedWithoutCallback(false); // untoggle
                        }
                    }
                }
            }
        } else if (event.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            updateSetTopicSwitch();
        }
        return true;
    }

    protected void toggleTopicSwitchWithoutCallback() {
        setTopicSwitchCheckedWithoutCallback(!mSetTopicSwitch.isChecked());
    }

    private void setTopicSwitchCheckedWithoutCallback(boolean checked) {
        // Without detaching, setChecked would re-enter onCheckedChanged and set or unset a topic.
        mSetTopicSwitch.setOnCheckedChangeListener(null); // avoid triggering onCheckedChanged
        mSetTopicSwitch.setChecked(checked);
        mSetTopicSwitch.setOnCheckedChangeListener(this);
    }

    protected void updateSetTopicSwitch() {
        if (mCurrQuery == null) {
            return;
        }
        String phrase = mCurrQuery.getPhrase();
        // The switch is checked exactly when a topic folder exists for the query's phrase.
        boolean topicAlreadyActive = TmgsManager.get().getTopicFolderByPhrase(phrase) != null;
        if (mSetTopicSwitch != null)
            setTopicSwitchCheckedWithoutCallback(topicAlreadyActive);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is consumed; other actions return false so default handling
        // continues.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            executeSearch();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps the switch in step with the typed text on every change, without starting a topic
        // change.
        if (mSetTopicSwitch != null && TmgsManager.get() != null) {
            setTopicSwitchCheckedWithoutCallback(TmgsManager.get().getTopicFolderByPhrase(s.toString()) != null);
        }
        // The clear button shows only while the field has text.
        if (s == null || s.length() <= 0) {
            mClearEditBtn.setVisibility(View.GONE);
        } else {
            mClearEditBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
