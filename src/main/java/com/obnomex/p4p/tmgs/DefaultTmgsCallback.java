/*
 * Supplies TMGS with app-level data: values from the current settings parameters, the user's app
 * and SSO ids, downloaded issues, access checks and image loading. The phrase length limits and
 * minimum selectable date are read lazily, cached in fields, and cleared on evAppInitDone so the
 * next call reads the settings again. An SSO state change merges topics when a different,
 * logged-in user appears and then reloads the topic monitor.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.util.DateFormatter;

import app.groups.Group;
import app.groups.Issue;
import app.appid.AppIdManager;
import app.userissues.UserIssuesModel;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DefaultTmgsCallback extends TmgsBaseManager implements EventListener {


    /**
     * -1 marks a limit not yet read from settings.
     */
    private int mMinSearchPhraseLength = -1;
    private int mMaxSearchPhraseLength = -1;

    private Date mMinSelectableDate;


    public DefaultTmgsCallback() {

        EventPoster.register("evSsoStateChanged", this);
        EventPoster.register("evAppInitDone", this);
    }


    @Override
    protected List<Issue> genDownloadedIssues() {

        UserIssuesModel model = App.get().getUserIssuesManager().getUserIssuesModel();

        // Null when no user issues model is available.
        return model != null ? model.listIssues(null, true) : null;
    }


    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.QueryType type) {

        int r = 0;
        // If GSSearchRange is missing or not a number, r stays 0.
        String s = App.get().getCurrentAppContext().getSettings().getParameters().optString("GSSearchRange");

        try {

            r = Integer.parseInt(s);
        } catch (Throwable e) {}


        JSONArray ranges = new JSONArray();
        int i, gid;

        // A negative range yields an empty array; zero still produces one entry per group.
        if (r < 0)
            return ranges;

        List<Group> groups = getSearchableGroups(type);

        for (i=0; i<groups.size(); i++) {

            try {

                JSONObject range = new JSONObject();
                gid = groups.get(i).getId();
                // Each entry maps the group id, as text, to the range: group 12 with range 30
                // gives {"12":30}.
                range.put("" + gid, r);
                ranges.put(range);

            } catch (Throwable e) {}
        }

        return ranges;
    }


    @Override
    public String getAppId() {

        return App.get().getAppIdManager().getUserId().appId;
    }


    @Override
    public String getFilterDateSetParam() {

        String s = App.get().getCurrentAppContext().getSettings().getParameters().optString("GSDateSet");

        // An empty setting falls back to the base class value.
        if (s == null || s.length() == 0)
            s = super.getFilterDateSetParam();

        return s;
    }


    @Override
    public int getMaxSearchPhraseLength() {

        if (mMaxSearchPhraseLength < 0) {

            try {

                // GSPhraseLimit holds "min,max"; "3,100" gives 100 here. A missing second part or
                // a non-number throws and falls back to the base class value.
                String[] s = App.get().getCurrentAppContext().getSettings().getParameters().optString("GSPhraseLimit").split(",");
                mMaxSearchPhraseLength = Integer.parseInt(s[1]);

            } catch (Throwable th) {

                mMaxSearchPhraseLength = super.getMaxSearchPhraseLength();
            }
        }

        return mMaxSearchPhraseLength;
    }


    @Override
    public int getMinSearchPhraseLength() {

        if (mMinSearchPhraseLength < 0) {

            try {

                String[] s = App.get().getCurrentAppContext().getSettings().getParameters().optString("GSPhraseLimit").split(",");
                // With "3,100" this reads 3; a negative parse result is not cached, so the next
                // call reads the setting again.
                mMinSearchPhraseLength = Integer.parseInt(s[0]);

            } catch (Throwable th) {

                mMinSearchPhraseLength = super.getMinSearchPhraseLength();
            }
        }

        return mMinSearchPhraseLength;
    }


    @Override
    public Date getMinSelectableDate() {

        try {

            String date = App.get().getCurrentAppContext().getSettings().getParameters().optString("GSMinDate");

            if (date == null)
                return getMinSearchDate();

            // The date is parsed once and then served from the cache until evAppInitDone clears
            // it; a parse failure falls through to getMinSearchDate.
            if (mMinSelectableDate == null) {

                DateFormatter format = new DateFormatter("yyyy-MM-dd");
                mMinSelectableDate = format.parse(date);
            }

            return mMinSelectableDate;

        } catch (Throwable th) {}

        return getMinSearchDate();
    }


    @Override
    public int getResultsPagingItemsCount() {

        try {

            // A missing or non-numeric GSItemsPerPage throws and uses the base class count.
            return Integer.parseInt(App.get().getCurrentAppContext().getSettings().getParameters().optString("GSItemsPerPage"));

        } catch (Throwable th) {
        }

        return super.getResultsPagingItemsCount();
    }


    @Override
    public String getSelectableDateRangeLimitParam() {

        try {

            return App.get().getCurrentAppContext().getSettings().getParameters().optString("GSRangeLimit");

        } catch (Throwable th) {
        }

        return super.getSelectableDateRangeLimitParam();
    }


    @Override
    public boolean isIssueAccessible(Issue issue) {
        return App.get().getAccessManager().hasDocAccess(issue);
    }


    @Override
    public String getSsoid() {

        return App.get().getAppIdManager().getUserId().ssoId;
    }


    @Override
    public String tmgsGetAPIBaseUrl() {

        // Null is returned when GSBaseURL is absent.
        return App.get().getCurrentAppContext().getSettings().getParameters().optString("GSBaseURL", null);
    }


    @Override
    public void loadImage(Activity activity, String fileName, String imageUrl, ImageView target) {

        App.get().getImageLoader().display(activity, fileName, imageUrl, target);
    }


    @Override
    public void loadImage(Fragment f, String fileName, String imageUrl, ImageView target) {

        App.get().getImageLoader().display(f.getActivity(), fileName, imageUrl, target);
    }


    @Override
    public boolean uiEvent(String event, Object data) {

        if (event.equals("evSsoStateChanged")) {

            AppIdManager.UserId newUser = App.get().getAppIdManager().getUserId();
            AppIdManager.UserId oldUser = newUser.previousUserId;

            // True when there was no previous user or the SSO ids differ; the merge also needs the
            // new SSO id to be non-null, while the topic monitor reload runs in either case.
            boolean otherUserShortTerm = oldUser == null || !Objects.equals(newUser.ssoId, oldUser.ssoId);

            if (otherUserShortTerm && (App.get().getAppIdManager().getUserId().ssoId != null ? true : false)) { // user changed and is logged in: merge topics

                TmgsManager.get().executeTopicMonitorMerge();
            }

            TmgsManager.get().loadTopicMonitorOnStart(true);

            return true;

        } else if (event.equals("evAppInitDone")) {

            // Clearing the caches makes the getters re-read the settings.
            mMaxSearchPhraseLength = -1;
            mMinSearchPhraseLength = -1;
            mMinSelectableDate = null;

            return true;
        }

        // Other events are reported as not handled.
        return false;
    }
}
