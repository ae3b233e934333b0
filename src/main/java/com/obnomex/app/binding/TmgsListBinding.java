/*
 * Binds the tmgs list layout from an already inflated FrameLayout root. bind() checks five views
 * in a fixed order, keeping the current ID in id, and throws a NullPointerException naming the
 * first one missing. Only the root, the notUsedButStillNeeded frame and the RecyclerView are kept;
 * the three p4p text views must exist but are not stored.
 */
package com.obnomex.app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.netzindianer.lr.R;

public final class TmgsListBinding {
    private final FrameLayout rootView;
    public final FrameLayout notUsedButStillNeeded;
    public final RecyclerView tmgsRecyclerView;

    /**
     * The text view arguments are dropped, so from this binding those views are reachable only
     * through getRoot().
     */
    private TmgsListBinding(FrameLayout rootView, FrameLayout notUsedButStillNeeded, TextView p4pTmgsNoBookmarksText, TextView p4pTmgsNoResultsText, TextView p4pTmgsSearchInfoText, RecyclerView tmgsRecyclerView) {
        this.rootView = rootView;
        this.notUsedButStillNeeded = notUsedButStillNeeded;
        this.tmgsRecyclerView = tmgsRecyclerView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static TmgsListBinding bind(View rootView) {
        int id = R.id.not_used_but_still_needed;
        FrameLayout notUsedButStillNeeded = rootView.findViewById(R.id.not_used_but_still_needed);
        if (notUsedButStillNeeded != null) {
            id = R.id.p4p_tmgs_no_bookmarks_text;
            TextView p4pTmgsNoBookmarksText = rootView.findViewById(R.id.p4p_tmgs_no_bookmarks_text);
            if (p4pTmgsNoBookmarksText != null) {
                id = R.id.p4p_tmgs_no_results_text;
                TextView p4pTmgsNoResultsText = rootView.findViewById(R.id.p4p_tmgs_no_results_text);
                if (p4pTmgsNoResultsText != null) {
                    id = R.id.p4p_tmgs_search_info_text;
                    TextView p4pTmgsSearchInfoText = rootView.findViewById(R.id.p4p_tmgs_search_info_text);
                    if (p4pTmgsSearchInfoText != null) {
                        // This ID is camel case, so a failure message for it ends in
                        // tmgsRecyclerView rather than a snake_case name.
                        id = R.id.tmgsRecyclerView;
                        RecyclerView tmgsRecyclerView = rootView.findViewById(R.id.tmgsRecyclerView);
                        if (tmgsRecyclerView != null) {
                            return new TmgsListBinding((FrameLayout) rootView, notUsedButStillNeeded, p4pTmgsNoBookmarksText, p4pTmgsNoResultsText, p4pTmgsSearchInfoText, tmgsRecyclerView);
                        }
                    }
                }
            }
        }
        // Example: a layout without the no-results text falls through with id set to
        // R.id.p4p_tmgs_no_results_text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
