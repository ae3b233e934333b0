/*
 * Serves as the base for the search, bookmark and topic monitor screens: subclasses supply app
 * data and behavior through the abstract methods, and this class caches what they produce and
 * places the matching fragments in an activity. The searchable groups, downloaded issues,
 * accessible issues, place ranges per query type and the min and max search dates are each built
 * by a gen method on first request. Each is kept until destroyCache clears it. The accessible list
 * and its id index come from the searchable groups filtered through isIssueAccessible, while the
 * search date bounds scan both downloaded issues and group issues. The show methods do nothing
 * when the container already holds the wanted screen; otherwise they reuse a fragment found by
 * tag, or create one, and replace the container content with it.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.attrs.DateUtils;
import app.groups.Group;
import app.groups.Issue;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.netzindianer.lr.R;

import org.json.JSONArray;

public abstract class TmgsBaseManager {

    /**
     * Set by appSessionStarted and cleared by appSessionEnded; isAppSessionStarted also reports
     * true while the App reports an active session, so clearing this flag alone does not make it
     * report false.
     */
    private boolean mAppSessionStarted = false;

    /**
     * Lazily filled caches: each stays null until its getter first builds it, and destroyCache
     * sets it back to null, which forces regeneration on the next access.
     */
    protected List<Group> mSearchableGroupsCache;
    protected SparseArray<JSONArray> mGroupRangesCache;
    protected List<Issue> mAccessibleIssuesCache;
    protected SparseArray<Issue> mAccessibleIssuesByIdCache;
    protected List<Issue> mDownloadedIssuesCache;
    protected Date mCurrMaxSearchDateCache;
    protected Date mCurrMinSearchDateCache;

    protected BookmarkStore mBookmarksIO;
    protected FragmentFactory mFragmentFactory;

    public abstract String getAppId();
    public abstract String getSsoid();
    public abstract void loadImage(Activity activity, final String imageKey, final String valueHash, final ImageView imageView);
    public abstract void loadImage(Fragment fragment, final String imageKey, final String valueHash, final ImageView imageView);
    public abstract boolean noNetworkForTMGSAction();
    public abstract String tmgsGetAPIBaseUrl();
    public abstract boolean onBookmarkClicked(P4PFragment fragment, TmgsBookmark bookmark);
    public abstract boolean articleClicked(P4PFragment viewerFragment, TmgsContentItem item);
    /**
     * Decides which group issues enter the list built by genAccessibleDocuments; the int overload
     * instead looks the id up in the cached index of that list.
     */
    public abstract boolean isIssueAccessible(Issue issue);


    protected abstract JSONArray genPdfPlaceRanges(TMGSQuery.QueryType pType);



    /**
     * Called through getDownloadedIssues; the date scans accept a null result, but a null is not
     * remembered, so it is generated again on every call.
     */
    protected abstract List<Issue> genDownloadedIssues();
    /**
     * Called through getSearchableGroups; every caller in this class iterates the result directly,
     * so it must not return null.
     */
    protected abstract List<Group> genSearchableGroups();


    public boolean isUserSelectedGroup(Group g) {
        return false;
    }

    public boolean disableIssuesFilter(final Fragment fragment, final TMGSFilterButtonsController.PopupType filter) {
        return false;
    }

    public String[] getValidKeysForTMGSContent() {
        return null;
    }

    protected int getLayoutFullscreenContainer() {
        return R.id.main_full_screen_container;
    }

    protected int getLayoutMainContainer() {
        return R.id.main_container;
    }

    public FragmentFactory createFragmentFactory() {
        return new FragmentFactory();
    }

    /**
     * Returns null instead of passing on any failure from the App user id lookup.
     */
    public String getUDID() {
        try {
            return App.getInstance().getAppUserId();
        } catch (final Throwable t) {
            return null;
        }
    }

    public Date getMinSelectableDate() {
        return null;
    }

    public int getResultsPagingItemsCount() {
        return 20;
    }

    public String getFilterDateSetParam() {
        return "0,0d,1d,2d,1w,2w,4w";
    }

    public int getMaxSearchPhraseLength() {
        return App.getInstance().getResources().getInteger(R.integer.p4p_tmgs_max_search_phrase_length);
    }

    public int getMinSearchPhraseLength() {
        return App.getInstance().getResources().getInteger(R.integer.p4p_tmgs_min_search_phrase_length);
    }

    public int getMaxTopicDisplayedCharCount() {
        return 22;
    }

    public boolean showExtendedGroupName() {
        boolean showExtendedGroupName = false;
        try {
            // True only when the parameter is present and exactly 0; a missing parameter falls
            // back to -1, and any failure along the settings chain leaves false.
            showExtendedGroupName = App.getInstance().getCurrentAppContext().getSettings().getParameters().optInt("GSHideGrNaBIsNa", -1) == 0;

        } catch (final Throwable ignored) {}

        return showExtendedGroupName;
    }

    public boolean contentTypeFilterEnabled() {
        return false;
    }


    public boolean isSmartphone() {
        return App.getInstance().getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    public boolean isThemenMonitorActive() {
        return true;
    }

    public boolean useTopicSuggestions() {
        return false;
    }

    public boolean useTopicPushSubscriptions() {
        return false;
    }

    public boolean useTopicUnreadIndicator() {
        return false;
    }

    public String getApplicationId() {
        return App.getInstance().getAppConfig().getApplicationId();
    }

    /**
     * Clears only the data caches; the fragment factory, bookmark store and session flag are kept,
     * and each getter rebuilds its cache from the gen methods on its next call.
     */
    public void destroyCache() {
        mGroupRangesCache = null;
        mSearchableGroupsCache = null;
        mAccessibleIssuesCache = null;
        mAccessibleIssuesByIdCache = null;
        mDownloadedIssuesCache = null;
        mCurrMaxSearchDateCache = null;
        mCurrMinSearchDateCache = null;
    }

    /**
     * Walks every searchable group in order and keeps each issue that passes isIssueAccessible,
     * skipping groups without an issue list; there is no de-duplication, so an issue listed in two
     * groups appears twice.
     */
    protected List<Issue> genAccessibleDocuments() {
        final List<Issue> ret_val = new ArrayList<>();

        // Passes a null type, so an override of getSearchableGroups(QueryType) must accept
        // null.
        final List<Group> groups = getSearchableGroups(null);
        for (int i = 0; i < groups.size(); i++) {
            final Group group = groups.get(i);
            final List<Issue> issues = group.getIssues();

            if (issues != null) {
                for (int j = 0; j < issues.size(); j++) {
                    final Issue issue = issues.get(j);
                    if (isIssueAccessible(issue)) {
                        ret_val.add(issue);
                    }
                }
            }
        }

        return ret_val;

    }

    /**
     * Picks the latest release date over the downloaded issues and all issues of the searchable
     * groups, then normalizes and caches it; for example, a downloaded issue of day 3 and group
     * issues of day 1 and day 5 give day 5.
     */
    public Date genMaxSearchDate() {
        // Shares this cache with getMaxSearchDate, so once a value is stored both scans are
        // skipped.
        if (mCurrMaxSearchDateCache != null) return mCurrMaxSearchDateCache;

        Date ret_val = null;

        List<Issue> downloadedIssues = getDownloadedIssues();
        if (downloadedIssues != null) {
            for (final Issue downloadedIssue : downloadedIssues) {
                if (ret_val == null || downloadedIssue.getReleaseDate().after(ret_val)) {
                    ret_val = downloadedIssue.getReleaseDate();
                }
            }
        }

        for (final Group g : getSearchableGroups(null)) {
            List<Issue> issues = g.getIssues();

            if (issues == null) continue;

            for (final Issue issue : issues) {
                if (ret_val == null || issue.getReleaseDate().after(ret_val)) {
                    ret_val = issue.getReleaseDate();
                }
            }
        }

        mCurrMaxSearchDateCache = ret_val;
        mCurrMaxSearchDateCache = DateUtils.normalizeDate(mCurrMaxSearchDateCache);
        return mCurrMaxSearchDateCache;
    }

    /**
     * Works like genMaxSearchDate but keeps the earliest date through before, so the same example
     * gives day 1.
     */
    public Date genMinSearchDate() {
        if (mCurrMinSearchDateCache != null) return mCurrMinSearchDateCache;

        Date ret_val = null;

        List<Issue> downloadedIssues = getDownloadedIssues();
        if (downloadedIssues != null) {
            for (final Issue downloadedIssue : downloadedIssues) {
                if (ret_val == null || downloadedIssue.getReleaseDate().before(ret_val)) {
                    ret_val = downloadedIssue.getReleaseDate();
                }
            }
        }

        for (final Group g : getSearchableGroups(null)) {
            List<Issue> issues = g.getIssues();

            if (issues == null) continue;

            for (final Issue issue : issues) {
                if (ret_val == null || issue.getReleaseDate().before(ret_val)) {
                    ret_val = issue.getReleaseDate();
                }
            }
        }

        mCurrMinSearchDateCache = ret_val;
        mCurrMinSearchDateCache = DateUtils.normalizeDate(mCurrMinSearchDateCache);
        return mCurrMinSearchDateCache;
    }

    public TMGSFilter getDefaultBookmarksFilter() {
        new TMGSFilter();
        final TMGSFilter tmgsFilter = new TMGSFilter();
        // the computed date is not applied to the filter
        DateUtils.startOfDay(DateUtils.today());
        return tmgsFilter;
    }

    public TMGSFilter getDefaultFilter() {
        new TMGSFilter();
        final TMGSFilter tmgsFilter = new TMGSFilter();
        // the computed date is not applied to the filter
        DateUtils.startOfDay(DateUtils.today());
        return tmgsFilter;
    }

    public String getSelectableDateRangeLimitParam() {
        return null;
    }

    /**
     * Serves the cached list from genDownloadedIssues, generating it on first use.
     */
    public final List<Issue> getDownloadedIssues() {
        if (mDownloadedIssuesCache == null) {
            mDownloadedIssuesCache = genDownloadedIssues();
        }

        return mDownloadedIssuesCache;
    }

    /**
     * The default ignores the type and returns the shared cached list, so genAccessibleDocuments
     * and both date scans see the same groups unless an override narrows them by type.
     */
    public List<Group> getSearchableGroups(final TMGSQuery.QueryType type) {
        return getSearchableGroups();
    }

    /**
     * Cached per query type, keyed by ordinal. A null from genPdfPlaceRanges is not kept as a
     * result, so that type is regenerated on each call.
     */
    public final JSONArray getPdfPlaceRanges(final TMGSQuery.QueryType pdfPlaceType) {
        if (mGroupRangesCache == null) {
            mGroupRangesCache = new SparseArray<>();
        }

        // The ordinal is the key, so pdfPlaceType must be non-null; for example, a type with
        // ordinal 2 is stored at key 2.
        if (mGroupRangesCache.get(pdfPlaceType.ordinal()) == null) {
            mGroupRangesCache.put(pdfPlaceType.ordinal(), genPdfPlaceRanges(pdfPlaceType));
        }

        return mGroupRangesCache.get(pdfPlaceType.ordinal());
    }

    /**
     * True when the id is in the index of accessible issues; the index is built once, so a change
     * in accessibility only shows here after destroyCache.
     */
    public boolean isIssueAccessible(final int issueId) {
        final SparseArray<Issue> docs = getAccessibleDocumentsById();

        if (docs == null) return false;

        return docs.get(issueId) != null;
    }

    public final List<Issue> getAccessibleDocuments() {
        if (mAccessibleIssuesCache == null) {
            mAccessibleIssuesCache = genAccessibleDocuments();
        }

        return mAccessibleIssuesCache;
    }

    /**
     * Indexes the accessible list by issue id; when two entries share an id the later put wins, so
     * an issue listed in two groups still maps to a single entry.
     */
    public final SparseArray<Issue> getAccessibleDocumentsById() {
        if (mAccessibleIssuesByIdCache == null) {
            final SparseArray<Issue> by_id = new SparseArray<>();
            List<Issue> tempDocs = getAccessibleDocuments();

            for (int i = 0; i < tempDocs.size(); i++) {
                Issue ii = tempDocs.get(i);
                by_id.put(ii.getId(), ii);
            }

            mAccessibleIssuesByIdCache = by_id;
        }

        return mAccessibleIssuesByIdCache;
    }

    public ItemListAdapter getSearchFragment(final P4PBaseActivity act) {
        // Searches the activity's fragment manager under the tag that showSearchFragment uses, so
        // a search fragment already added is reused with its state; otherwise a new one is made.
        TMGSSearchFragment frag = (TMGSSearchFragment)act.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
        if (frag == null) {
            // makes sure the fragment factory has been created
            getFragmentFactory();
            frag = new TMGSSearchFragment();
        }

        return frag;
    }

    public ItemListAdapter getBookmarksFragment(final P4PBaseActivity act) {
        BookmarksFragment2 frag = (BookmarksFragment2)act.getSupportFragmentManager().findFragmentByTag("TMGSBookmarksFragment");
        if (frag == null) {
            // makes sure the fragment factory has been created
            getFragmentFactory();
            frag = new BookmarksFragment2();
        }

        return frag;
    }

    public ItemListAdapter getTopicMonitorFragment(final P4PBaseActivity act) {
        TopicMonitorFragment frag = (TopicMonitorFragment)act.getSupportFragmentManager().findFragmentByTag("TMGSTopicMonitorFragment");
        if (frag == null) {
            // makes sure the fragment factory has been created
            getFragmentFactory();
            frag = new TopicMonitorFragment();
        }

        return frag;
    }

    public BookmarkStore getBookmarksIO() {
        return mBookmarksIO;
    }

    /**
     * Created once through the overridable createFragmentFactory and shared afterwards;
     * destroyCache does not reset it.
     */
    public FragmentFactory getFragmentFactory() {
        if (mFragmentFactory == null) {
            mFragmentFactory = createFragmentFactory();
        }

        return mFragmentFactory;
    }

    public void onSearchFragmentBackPressed(ItemListAdapter f, P4PBaseActivity act) {
        FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();
        trans.remove(f);
        // commitAllowingStateLoss lets the removal run even after the activity has saved its
        // state, accepting that the removal may be missing if the activity is later recreated from
        // that state.
        trans.commitAllowingStateLoss();
    }

    /**
     * If the scan throws, this returns the App's truncated date without caching it, so the next
     * call scans again.
     */
    public final Date getMaxSearchDate() {
        if (mCurrMaxSearchDateCache == null) {
            try {
                return mCurrMaxSearchDateCache =  genMaxSearchDate();
            } catch (final Throwable t) {
                return App.getInstance().getTruncatedDate();
            }
        }

        return mCurrMaxSearchDateCache;
    }

    public final Date getMinSearchDate() {
        if (mCurrMinSearchDateCache == null) {
            try {
                return mCurrMinSearchDateCache =  genMinSearchDate();
            } catch (final Throwable t) {
                return App.getInstance().getTruncatedDate();
            }
        }

        return mCurrMinSearchDateCache;
    }

    public void showSearchFragment() {
        showSearchFragment(App.getInstance().getCurrentActivity(), getLayoutFullscreenContainer(), false, null);
    }

    public void showTopicMonitorFragment() {
        showTopicMonitorFragment(App.getInstance().getCurrentActivity(), getLayoutMainContainer());
    }

    public void showSearchFragmentToAddTopic(final String startWith) {
        // Resets the stored last search query before opening the search screen flagged for adding
        // a topic, optionally prefilled with startWith.
        TmgsManager.get().resetLastSearchQuery();
        showSearchFragment(App.getInstance().getCurrentActivity(), getLayoutFullscreenContainer(), true, startWith);
    }

    public void showSearchFragment(final P4PBaseActivity act, final int containerId, boolean topicMonitor, final String startWith) {
        if (act == null) return;

        final Fragment d = act.getSupportFragmentManager().findFragmentById(containerId);

        // A search fragment already in the container is kept: only its add-topic flag is updated,
        // and startWith is not passed to it.
        if (!(d instanceof TMGSSearchFragment)) {
            final Fragment f = getSearchFragment(act);
            final Bundle b = new Bundle();
            b.putBoolean("CALLED_TO_ADD_TOPIC", topicMonitor);
            if (startWith != null) b.putString("PHRASE_TO_FILL_IN", startWith);
            f.setArguments(b);

            final FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();


            // This tag matches the lookup in getSearchFragment, which lets later calls find and
            // reuse this instance.
            trans.replace(containerId, f, "TMGSSearchFragment");
            trans.commit();
        } else {
            d.getArguments().putBoolean("CALLED_TO_ADD_TOPIC", topicMonitor);
        }
    }

    public void showTopicMonitorFragment(final P4PBaseActivity act, final int containerId) {
        showTopicMonitorFragment(act, containerId, false);
    }

    public void showTopicMonitorFragment(final P4PBaseActivity act, final int containerId, boolean toBackstack) {
        if (act == null) return;

        final Fragment d = act.getSupportFragmentManager().findFragmentById(containerId);

        if (!(d instanceof TopicMonitorFragment)) {
            // With toBackstack, a back press pops this transaction and restores the previous
            // container content; without it the replacement cannot be undone by back.
            if (toBackstack) {
                final FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();
                trans.replace(containerId, getTopicMonitorFragment(act), "TMGSTopicMonitorFragment");
                trans.addToBackStack("TMGSTopicMonitorFragment");
                trans.commit();
            } else {
                final FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();
                trans.replace(containerId, getTopicMonitorFragment(act), "TMGSTopicMonitorFragment");
                trans.commit();
            }
        }
    }


    public void showBookmarksFragment(final P4PBaseActivity act, final int containerId) {
        if (act == null) return;

        Fragment d = act.getSupportFragmentManager().findFragmentById(containerId);

        if (!(d instanceof BookmarksFragment2)) {
            final FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();
            trans.replace(containerId, getBookmarksFragment(act), "TMGSBookmarksFragment");
            trans.commit();
        }
    }

    /**
     * Places the bookmarks screen in a container of the parent's child manager, while the reuse
     * lookup in getBookmarksFragment still searches the activity's manager, not this child
     * manager.
     */
    public void showBookmarksFragment(final P4PBaseActivity act, final P4PFragment parent, final int containerId) {
        if (parent == null) return;

        final FragmentManager childManager = parent.getChildFragmentManager();
        Fragment d = childManager.findFragmentById(containerId);

        if (!(d instanceof BookmarksFragment2)) {
            final FragmentTransaction trans = childManager.beginTransaction();
            trans.replace(containerId, getBookmarksFragment(act), "TMGSBookmarksFragment");
            trans.commit();
        }
    }

    public void appSessionStarted() {
        // The topic monitor load runs only when an app context exists, but the flag below is set
        // in either case.
        if (App.getInstance().getCurrentAppContext() != null)
            TmgsManager.get().loadTopicMonitorOnStart(false);

        mAppSessionStarted = true;
    }

    public void appSessionEnded() {
        mAppSessionStarted = false;
    }

    public boolean isAppSessionStarted() {
        return mAppSessionStarted || App.getInstance().isSessionActive();
    }

    /**
     * Serves the cached list from genSearchableGroups, which all internal scans share; a null
     * result is not remembered.
     */
    public final List<Group> getSearchableGroups() {
        if (mSearchableGroupsCache == null) {
            mSearchableGroupsCache = genSearchableGroups();
        }

        return mSearchableGroupsCache;
    }

}
