/*
 * Runs each search term against the remote search service and maps the returned articles back to
 * catalog MediaItems. One headers-only filter is built up front, narrowed to the group of the
 * category's issue when that issue can be found, and reused for every term. Each term's hits are
 * published as one batch, which the base class merges into its deduplicated results.
 */
package com.obnomex.audio.content.search;

import com.obnomex.audio.content.AudioContentCatalog;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.tmgs.ListItem;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TmgsManager;

import app.groups.Issue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RemoteAudioSearchTask extends AbstractSearchTask {
    private WeakReference<AudioContentCatalog> contentManagerRef;

    public RemoteAudioSearchTask(AudioContentCatalog contentManager) {
        this.contentManagerRef = new WeakReference<>(contentManager);
    }

    @Override
    protected void notifyFinalResults() {
        EventPoster.post("evAudioFinalSearchResults", results);
    }

    @Override
    protected void notifyResultsChanged() {
        EventPoster.post("evAudioSearchResultsChanged", results);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        String[] terms = (String[]) objects;

        if (this.isCancelled()) {
            return Boolean.FALSE;
        }

        if (this.contentManagerRef == null || this.contentManagerRef.get() == null) {
            return Boolean.FALSE;
        }

        if (terms == null || terms.length == 0) {
            return Boolean.FALSE;
        }

        // Only headers are requested; each hit is turned into a MediaItem through the catalog's
        // loadItem below.
        TMGSFilter.Builder filterBuilder = new TMGSFilter.Builder();
        filterBuilder.setHeadersOnly(true);
        final int _categoryId = this.categoryId;

        // The issue is looked up first in the page configuration, then in the user's issues model;
        // any failure leaves it null and the search runs with no group restriction.
        Issue issue = null;
        try {
            issue = App.get().getCurrentAppContext().getPageConfig().getDocument(_categoryId);
            if (issue == null && App.get().getUserIssuesManager() != null && App.get().getUserIssuesManager().getUserIssuesModel() != null) {
                issue = App.get().getUserIssuesManager().getUserIssuesModel().issues.get(_categoryId);
            }
        } catch (Throwable t) {
            issue = null;
        }

        if (issue != null) {
            filterBuilder.setGroupSelected(issue.getGroupId(), true);
        }
        TMGSFilter filter = filterBuilder.build();

        // The null marker triggers a change event on the cleared list before any remote call is
        // made.
        this.publishProgress(new MediaItem[]{null});

        for (String term : terms) {
            // A local list, separate from the inherited results field, holding only this term's
            // hits.
            List<MediaItem> results = new ArrayList<MediaItem>();

            if (term != null) {
                try {
                    // Terms the search manager rejects are skipped entirely, with no batch
                    // published for them.
                    if (!TmgsManager.get().isValidSearchTerm(term)) {
                        continue;
                    }
                    TMGSQuery.Builder queryBuilder = new TMGSQuery.Builder();
                    queryBuilder.setAppId(TmgsManager.get().getAppCallback().getAppId());
                    queryBuilder.setSsoId(TmgsManager.get().getAppCallback().getSsoid());
                    queryBuilder.setPhrase(term);
                    queryBuilder.setPersist(false);
                    queryBuilder.setPersistFilters(false);
                    queryBuilder.setCanPerformSecondSearch(false);
                    queryBuilder.setFilter(filter);
                    TMGSQuery query = queryBuilder.build();
                    query.loadNextSubsetSync(1000, this.categoryId);
                    if (query.getReponse() != null) {
                        for (ListItem item : query.getReponse().getItems()) {
                            if (item.getArticle() != null) {
                                // Tries the item id first and then the article id. continue keeps a
                                // hit from being added twice.
                                String artId = item.getArticle().getId();
                                if (artId != null && artId.length() > 0) {
                                    MediaItem mediaItem = this.contentManagerRef.get().loadItem(artId, null);
                                    if (mediaItem != null) {
                                        results.add(mediaItem);
                                        continue;
                                    }
                                }

                                // Fallback when the first id is empty or unknown to the catalog;
                                // an article that neither id resolves is left out.
                                artId = item.getArticle().getArticleId();
                                if (artId != null && artId.length() > 0) {
                                    MediaItem mediaItem = this.contentManagerRef.get().loadItem(artId, null);
                                    if (mediaItem != null) {
                                        results.add(mediaItem);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                }
                // Outside the try, so hits collected before an exception are still published:
                // three resolved articles followed by a failure still yield a batch of three.
                this.publishProgress(results.toArray(new MediaItem[results.size()]));
            }
        }

        // Null ends the run normally; the final event follows only when no term produced any hit.
        return null;
    }
}
