/*
 * Connects the date, issues and options filter buttons found in a root view to popup dialog
 * fragments, and holds the current and previous TMGSFilter. A click marks its button activated and
 * opens a popup. The popup gets the current filter in its argument Bundle, along with a fresh
 * close-event name registered with EventPoster. It is placed one way for the smartphone layout and
 * another for tablets. When that event arrives carrying a filter, uiEvent swaps the filters,
 * refreshes the button activation and reports to the host through HostFragmentCallback. The host
 * can also replace the filter with setFilter, which reports only a real change.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;

import app.attrs.DateUtils;
import app.groups.Group;
import net.netzindianer.lr.R;

public class TMGSFilterButtonsController
        implements View.OnClickListener, EventListener {
    /**
     * Bundle key under which every popup receives the current filter.
     */
    public static final String    ARG_FILTER_OBJ = "FILTER_OBJ";

    /**
     * Prefix of each close-event name; registerForPopupCloseEvent appends the current time in
     * milliseconds.
     */
    public static final String    EV_FILTER_POPUP_CLOSED_PREFFIX = "EV_FILTER_POPUP_CLOSED-";
    /**
     * Bundle key carrying the event name a popup uses to report that it closed.
     */
    public static final String    ARG_FILTER_POPUP_CLOSE_EVENT   = "FILTER_POPUP_CLOSE_EVENT";
    protected ViewGroup           mRootView;
    protected AppCompatDialogFragment mCurrPopup;
    /**
     * Name of the most recently registered close event; uiEvent reacts only to this id, so only
     * the latest popup's result is applied.
     */
    protected String              mCurrPopupEvent    = null;

    protected HostFragmentCallback mHostFragmentCallback;

    protected View               mOptionsFilterBtn;
    protected View               mOptionsContainer;
    protected View               mIssuesFilterBtn;
    protected View               mDateFilterBtn;

    /**
     * Tablet-layout pixel sizes read once in the constructor: the upward shift and the fixed width
     * of a popup.
     */
    protected int                mPopupYOffsTab;
    protected int                mPopupWidthTab;

    /**
     * Falls back to a SearchDataSource on first read when nothing was set.
     */
    protected TMGSFilterDataProvider mTMGSFilterControllerDataProvider;
    protected TMGSFilter             mCurrFilter;
    /**
     * Filter that was current before the last setFilter call or popup result; null until one of
     * those happens.
     */
    protected TMGSFilter             mPrevFilter;


    /**
     * The root must contain the date button, the options button and the options container. The
     * issues button may be absent. hostFragmentCallback is dereferenced for resources before the
     * later null check.
     */
    public TMGSFilterButtonsController(ViewGroup root, HostFragmentCallback hostFragmentCallback) {
        mRootView = root;
        this.mHostFragmentCallback = hostFragmentCallback;
        mDateFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnDates);
        mDateFilterBtn.setOnClickListener(this);

        mIssuesFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnIssues);
        if(mIssuesFilterBtn != null)
            mIssuesFilterBtn.setOnClickListener(this);

        mOptionsFilterBtn = mRootView.findViewById(R.id.tmgsFilterBtnOptions);
        mOptionsFilterBtn.setOnClickListener(this);

        mOptionsContainer = mRootView.findViewById(R.id.tmgs_filter_opts_container);
        mPopupWidthTab =  mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);
        mPopupYOffsTab =  mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);

        // hide issues filter if issues filter disabled
        if (TmgsManager.get() != null && TmgsManager.get().getAppCallback() != null && mHostFragmentCallback!=null) {
            // All three buttons are checked through the same app callback, told apart by
            // PopupType. INVISIBLE hides a button but keeps its layout space, so the other buttons
            // do not shift.
            if(mIssuesFilterBtn != null && TmgsManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), PopupType.PDFPLACES))
                mIssuesFilterBtn.setVisibility(View.INVISIBLE);
            // hide options filter if options filter disabled
            if(mOptionsFilterBtn != null && TmgsManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), PopupType.OPTIONS))
                mOptionsFilterBtn.setVisibility(View.INVISIBLE);
            // hide date filter if date filter disabled
            if(mDateFilterBtn != null && TmgsManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), PopupType.DATE))
                mDateFilterBtn.setVisibility(View.INVISIBLE);
        }

    }


    public void setTMGSFilterControllerDataProvider(TMGSFilterDataProvider controller){ this.mTMGSFilterControllerDataProvider = controller; }
    public TMGSFilterDataProvider getTMGSFilterControllerDataProvider() {
        if(mTMGSFilterControllerDataProvider == null)
            mTMGSFilterControllerDataProvider = new SearchDataSource();
        return mTMGSFilterControllerDataProvider;
    }


    /**
     * On first call this creates a default TMGSFilter and keeps it, so later calls return that
     * same instance until setFilter or a popup result replaces it.
     */
    public TMGSFilter getCurrentFilter() {
        if(mCurrFilter==null){
            new TMGSFilter();
            TMGSFilter filter = new TMGSFilter();
            DateUtils.normalize(DateUtils.current());
            mCurrFilter = filter;
        }
        return mCurrFilter;
    }
    public TMGSFilter getPreviousFilter(){ return mPrevFilter; }

    public void hidePopup() {
        if (mCurrPopup != null)
            mCurrPopup.dismiss();
    }


    /**
     * Each branch looks up a fragment under the shared tag "TMGSFilterOptionsFragment", reusing it
     * or creating a new one. It then gives that fragment a new argument Bundle and position, and
     * shows it only when it is not already added.
     */
    protected void showPopup(PopupType popupType) {
        //find if any popup instance is already exist
        mHostFragmentCallback.hideKeyboard();
        FragmentManager fragmentMngr;
        switch (popupType) {
            case PDFPLACES:
                // Layouts without an issues button never open this popup.
                if(mIssuesFilterBtn==null)
                    return;
                fragmentMngr = mHostFragmentCallback.getFragment().getChildFragmentManager();
                IssuesFilterFragment issuesFilter = (IssuesFilterFragment) fragmentMngr.findFragmentByTag("TMGSFilterOptionsFragment");

                if (issuesFilter == null) {
                    issuesFilter = new IssuesFilterFragment();
                }

                Bundle args = new Bundle();
                // Registering creates a new event name and overwrites mCurrPopupEvent, so the
                // earlier popup's event is no longer acted on.
                registerForPopupCloseEvent(issuesFilter, args);
                args.putParcelable(ARG_FILTER_OBJ,  getCurrentFilter());

                TMGSFilterDataProvider provider = getTMGSFilterControllerDataProvider();
                // The popup receives only the ids of the provider's issue groups, not the Group
                // objects.
                args.putIntegerArrayList("GROUP_IDS_ARRAY_LIST", Group.toIds(provider.getIssueGroups()));

                issuesFilter.setArguments(args);

                //prepare popup view opts per device screen size
                issuesFilter.setGravity(Gravity.TOP|Gravity.LEFT);
                Rect offsetViewBounds = new Rect();
                Rect offsetWindowBounds = new Rect();
                mOptionsContainer.getGlobalVisibleRect(offsetViewBounds);
                mRootView.getWindowVisibleDisplayFrame(offsetWindowBounds);

                // On smartphones the popup sits at the container's bottom edge, with x measured
                // from the left of the visible window, and spans the whole window width.
                if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    issuesFilter.setPositionY(offsetViewBounds.bottom, mOptionsContainer);
                    issuesFilter.setPositionX(offsetViewBounds.left - offsetWindowBounds.left, mOptionsContainer);
                    issuesFilter.setWidth(offsetWindowBounds.width());
                } else {
                    issuesFilter.setPositionY(offsetViewBounds.bottom - mPopupYOffsTab, mOptionsContainer);
                    //push popup under orpion button
                    Rect rectOpts = new Rect();
                    mIssuesFilterBtn.getGlobalVisibleRect(rectOpts);
                    // Centres the fixed-width popup under the button. Example: button left 500,
                    // window left 0, width 400, button width 100 gives 500 - 0 - 200 + 50 = 350.
                    // The popup then covers 350 to 750, centred on the button's centre at 550.
                    issuesFilter.setPositionX(rectOpts.left - offsetWindowBounds.left - (mPopupWidthTab >> 1) + (mIssuesFilterBtn.getMeasuredWidth() >> 1),mOptionsContainer);
                    issuesFilter.setWidth(mPopupWidthTab);
                }

                // A reused fragment that is already showing gets the new arguments and position
                // but is not shown a second time.
                if (!issuesFilter.isAdded())
                    issuesFilter.show(fragmentMngr, "TMGSFilterOptionsFragment");
                break;
            case DATE:
                fragmentMngr = mHostFragmentCallback.getFragment().getChildFragmentManager();
                DateFilterFragment dateFilter = (DateFilterFragment) fragmentMngr.findFragmentByTag("TMGSFilterOptionsFragment");

                if (dateFilter == null) {
                    dateFilter = new DateFilterFragment();
                }
                args = new Bundle();
                registerForPopupCloseEvent(dateFilter, args);
                args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());

                // The preset options come from the app callback. The minimum date comes from the
                // data provider and the maximum from the app callback, both passed as epoch
                // milliseconds.
                args.putString("PREDEF_OPTIONS_STR", TmgsManager.get().getAppCallback().getFilterDateSetParam());
                args.putLong("MIN_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMinSearchDate().getTime());

                args.putLong("MAX_SEARCH_DATE_LONG",
                        TmgsManager.get().getAppCallback().getMaxSearchDate().getTime());

                // A range limit is passed only when the app supplies one.
                String allowedToSelectDaysParam = TmgsManager.get().getAppCallback().getSelectableDateRangeLimitParam();
                if(allowedToSelectDaysParam != null)
                    args.putString("SELECTED_DATES_RANGE_LIMIT", allowedToSelectDaysParam);
                dateFilter.setArguments(args);

                dateFilter.setGravity(Gravity.TOP|Gravity.LEFT);
                Rect offsetViewBounds2 = new Rect();
                Rect offsetWindowBounds2 = new Rect();
                mOptionsContainer.getGlobalVisibleRect(offsetViewBounds2);
                mRootView.getWindowVisibleDisplayFrame(offsetWindowBounds2);
                if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    dateFilter.setPositionX(offsetViewBounds2.left - offsetWindowBounds2.left, mOptionsContainer);
                    dateFilter.setPositionY(offsetViewBounds2.bottom, mOptionsContainer);
                    dateFilter.setWidth(offsetWindowBounds2.width());
                } else {
                    dateFilter.setPositionY(offsetViewBounds2.bottom - mPopupYOffsTab, mOptionsContainer);
                    //push popup under orpion button
                    Rect rectOpts = new Rect();
                    mDateFilterBtn.getGlobalVisibleRect(rectOpts);
                    dateFilter.setPositionX(rectOpts.left - offsetWindowBounds2.left - (mPopupWidthTab >> 1) + (mDateFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
                    dateFilter.setWidth(mPopupWidthTab);
                }

                if (!dateFilter.isAdded())
                    dateFilter.show(fragmentMngr, "TMGSFilterOptionsFragment");
                break;
            // OPTIONS and any other value take this branch.
            case OPTIONS:
            default:
                fragmentMngr = mHostFragmentCallback.getFragment().getChildFragmentManager();
                FilterOptionsFragment optionsFilter = (FilterOptionsFragment) fragmentMngr.findFragmentByTag("TMGSFilterOptionsFragment");

                if (optionsFilter == null) {
                    optionsFilter = new FilterOptionsFragment();
                }

                args = new Bundle();
                registerForPopupCloseEvent(optionsFilter, args);
                args.putParcelable(ARG_FILTER_OBJ,  getCurrentFilter());
                // Besides the filter object, the popup gets the filter's includeAll and
                // contentTypeEnabled flags as separate booleans.
                args.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", getCurrentFilter().includeAll);
                args.putBoolean("SHOW_MODE_ISSUES_OPTTION", getCurrentFilter().contentTypeEnabled);
                optionsFilter.setArguments(args);

                //prepare popup view opts per device screen size
                optionsFilter.setGravity(Gravity.TOP|Gravity.LEFT);
                Rect btnFilterBounds = new Rect();
                Rect rootViewBounds = new Rect();
                mOptionsContainer.getGlobalVisibleRect(btnFilterBounds);
                mRootView.getWindowVisibleDisplayFrame(rootViewBounds);

                if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    optionsFilter.setPositionY(btnFilterBounds.bottom, mOptionsContainer);
                    optionsFilter.setPositionX(btnFilterBounds.left- rootViewBounds.left, mOptionsContainer);
                    optionsFilter.setWidth(rootViewBounds.width());
                } else {
                    optionsFilter.setPositionY(btnFilterBounds.bottom - mPopupYOffsTab, mOptionsContainer);
                    //push popup under orpion button
                    Rect rectOpts = new Rect();
                    mOptionsFilterBtn.getGlobalVisibleRect(rectOpts);
                    optionsFilter.setPositionX(rectOpts.left - rootViewBounds.left - (mPopupWidthTab >> 1) + (mOptionsFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
                    optionsFilter.setWidth(mPopupWidthTab);
                }
                if (!optionsFilter.isAdded())
                    optionsFilter.show(fragmentMngr, "TMGSFilterOptionsFragment");
        }

    }
    /**
     * Activates the clicked button at once. updateFilterButtonsState recomputes that state when
     * the popup's close event arrives.
     */
    @Override
    public void onClick(View button) {
        if (button == mDateFilterBtn) {
            mDateFilterBtn.setActivated(true);
            showPopup(PopupType.DATE);
        } else if (button == mIssuesFilterBtn) {
            mIssuesFilterBtn.setActivated(true);
            showPopup(PopupType.PDFPLACES);
        } else if (button == mOptionsFilterBtn) {
            mOptionsFilterBtn.setActivated(true);
            showPopup(PopupType.OPTIONS);
        }
    }

    /**
     * Produces a name such as the prefix followed by the current millisecond count. It stores the
     * name in the bundle, subscribes this controller to it and remembers it as the event to
     * accept.
     */
    protected void registerForPopupCloseEvent(Fragment f, Bundle bundle){
        String evName = EV_FILTER_POPUP_CLOSED_PREFFIX+String.valueOf(System.currentTimeMillis());
        bundle.putString(ARG_FILTER_POPUP_CLOSE_EVENT, evName);
        EventPoster.register(evName, this);
        mCurrPopupEvent = evName;
    }


    /**
     * changed is computed before the swap. The same instance, or null replacing null, counts as
     * unchanged. A non-null filter replacing null counts as changed. Otherwise equals decides. The
     * buttons are refreshed either way, but the host is told only when notify is true and the
     * filter really changed.
     */
    public void setFilter(TMGSFilter filter, boolean notify) {
        boolean changed = mCurrFilter != filter && (mCurrFilter == null || !mCurrFilter.equals(filter));
        mPrevFilter = mCurrFilter;
        mCurrFilter = filter;
        updateFilterButtonsState();
        if (notify && changed)
            mHostFragmentCallback.onFiltersChanged(mCurrFilter);
    }


    /**
     * With a null filter all buttons are inactive. Otherwise date is active when the filter
     * reports modified, issues when groupFilter has entries, and options unless option and
     * contentType are both 1.
     */
    public void updateFilterButtonsState() {
        mDateFilterBtn.setActivated(mCurrFilter != null &&  mCurrFilter.isModified());
        if(mIssuesFilterBtn!=null)
            mIssuesFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.groupFilter.size() > 0);
        mOptionsFilterBtn.setActivated(mCurrFilter!=null &&
                !(mCurrFilter.option == 1 && mCurrFilter.contentType == 1)
        );
    }






    /**
     * For the current popup's event, non-null data is the chosen filter. The old current filter (a
     * default one is created if none existed) becomes the previous filter. The host is notified
     * without the equality check setFilter uses. Null data only refreshes the buttons, which
     * clears the activation onClick set when the filter is unmodified.
     */
    @Override
    public boolean uiEvent(String evId, Object data) {
        if (evId.equals(mCurrPopupEvent)) {
            if (data != null) {
                TMGSFilter filter = (TMGSFilter) data;
                mPrevFilter =  getCurrentFilter();
                mCurrFilter = filter;
                updateFilterButtonsState();
                mHostFragmentCallback.onFiltersChanged(mCurrFilter);
            }

            updateFilterButtonsState();
        }

        return false;
    }

    /**
     * Also sent to the app callback to decide which buttons to hide.
     */
    public enum PopupType{ DATE, PDFPLACES, OPTIONS };

    /**
     * getFragment supplies the resources and the child fragment manager that hosts the popups.
     */
    public interface HostFragmentCallback {
        void onFiltersChanged(TMGSFilter newFilter);
        Fragment getFragment();
        void hideKeyboard();
    }

}
