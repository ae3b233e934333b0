/*
 * Media browser service layer that supplies the audio content catalog, the download manager and
 * the playback tracker, and answers two start commands. UPDATE_DOCUMENT looks up a document by id
 * and optionally stops playback when the document changes. It then loads the document's audio
 * content on the app's executor, using a resolver registered earlier through loadContentResolver.
 * GET_ITEMS serialises the catalog's items for a document to JSON and sends them as a local
 * broadcast that P4PAudioContentReceiver parses. Resolvers live in a static list shared by all
 * instances and are matched by id, ignoring case.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnomex.audio.content.tracking.PlaybackTimeTracker;
import com.obnomex.audio.content.tracking.TtsPlaybackTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.p4p.core.App;

import app.groups.Issue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class P4PMediaBrowserService extends BaseMediaBrowserService {

    public static final String P4P_MEDIA_BROWSER_UPDATE_DOCUMENT = ".p4pmediabrowser.action.UPDATE_DOCUMENT";
    public static final String P4P_MEDIA_BROWSER_GET_ITEMS = ".p4pmediabrowser.action.GET_ITEMS";

    public static final String EXTRA_CONTENT_RESOLVER_ID = "contentResolverId";
    public static final String EXTRA_DOCUMENT_ID = "documentId";
    public static final String EXTRA_UNLOAD_PLAYER = "unloadPlayer";

    public static final String METADATA_KEY_ARTICLE_ID = "android.media.metadata.ARTICLE_ID";

    /**
     * Static and process-wide; entries stay until unloadContentResolver removes them.
     */
    private static List<P4PAudioItemContentResolver> resolvers = new ArrayList<>();

    /**
     * The document id last requested with unloadPlayer set; it is -1 before any such request.
     */
    private int mLastDocumentId = -1;

    protected static P4PAudioItemContentResolver getContentResolver(String resolverId) {
        for (P4PAudioItemContentResolver resolver : resolvers) {
            if (resolver.getResolverId().equalsIgnoreCase(resolverId)) {
                return resolver;
            }
        }

        return null;
    }

    /**
     * Adding is idempotent per resolver id because equals compares ids. The returned id is the
     * value onStartCommand looks up under EXTRA_CONTENT_RESOLVER_ID.
     */
    public static String loadContentResolver(P4PAudioItemContentResolver resolver) {
        if (!resolvers.contains(resolver)) {
            resolvers.add(resolver);
        }

        return resolver.getResolverId();
    }

    public static void unloadContentResolver(P4PAudioItemContentResolver resolver) {
        resolvers.remove(resolver);
    }

    @Override
    protected abstract String getApplicationId();

    protected abstract boolean supportsDownload();

    @Override
    public ContentDownloadManager createContentDownloadManager(Context context) {
        // Without download support a NullDownloadManager is returned instead, so a manager is
        // returned in either case.
        if (supportsDownload()) {
            return new DownloadManager(context, getContentManager());
        }
        else {
            return new NullDownloadManager(context, getContentManager());
        }
    }

    @Override
    public ContentManager createContentManager(Context context) {
        return new AudioContentCatalog(context, getApplicationId());
    }

    @Override
    public PlaybackTimeTracker createTimeTracker(BaseMediaBrowserService service) {
        return new TtsPlaybackTracker(service);
    }

    @Override
    public void customizeMetadata(MediaMetadataCompat.Builder builder, MediaItem item) {
        super.customizeMetadata(builder, item);

        // Audio content items additionally carry their article id under METADATA_KEY_ARTICLE_ID.
        if (item instanceof AudioContentItem) {
            builder.putString(METADATA_KEY_ARTICLE_ID, ((AudioContentItem) item).getArticleId());
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Actions are matched by suffix, so any application id prefix is accepted.
        if (startIntent != null && startIntent.getAction() != null && startIntent.getAction().endsWith(P4P_MEDIA_BROWSER_UPDATE_DOCUMENT)) {
            Bundle extras = startIntent.getExtras();

            int docId = extras.getInt(EXTRA_DOCUMENT_ID, -1);

            boolean unloadPlayer = extras.getBoolean(EXTRA_UNLOAD_PLAYER, false);
            // Playback stops only when unloadPlayer is set and the document differs from the last
            // one. With last id 12, a new id of 12 keeps playing and 15 stops it. The id is
            // recorded even when there is no player.
            if (unloadPlayer) {
                if (getPlayer() != null) {
                    if (docId != mLastDocumentId) {
                        getPlayer().stop(true, 1);
                    }
                }

                mLastDocumentId = docId;
            }

            String contentResolverId = extras.getString(EXTRA_CONTENT_RESOLVER_ID);
            P4PAudioItemContentResolver contentResolver = null;

            // The lookup ignores case and leaves the resolver null when no id is given or none
            // matches; the load task then receives null.
            if (contentResolverId != null) {
                for (P4PAudioItemContentResolver resolver : resolvers) {
                    if (resolver.getResolverId().equalsIgnoreCase(contentResolverId)) {
                        contentResolver = resolver;
                        break;
                    }
                }
            }

            if (docId > -1) {

                AudioContentCatalog contentManager = ((AudioContentCatalog) getContentManager());

                Issue issue = null;

                // The document is taken from the current page configuration first, then from the
                // user's issues; if neither has it, nothing is loaded.
                if (App.get().getCurrentAppContext() != null && App.get().getCurrentAppContext().getPageConfig() != null) {
                    issue = App.get().getCurrentAppContext().getPageConfig().getDocument(docId);
                }
                if (issue == null) {
                    if (App.get().getUserIssuesManager() != null && App.get().getUserIssuesManager().getUserIssuesModel() != null) {
                        issue = App.get().getUserIssuesManager().getUserIssuesModel().getIssue(docId);
                    }
                }

                if (issue != null) {
                    // Loading runs asynchronously on the app's scheduled executor, so this method
                    // returns before the content is available.
                    contentManager.new ContentLoadTask(contentResolver).executeOnExecutor(App.get().getScheduledExecutor(), issue);
                }
            }
        }
        else if (startIntent != null && startIntent.getAction() != null && startIntent.getAction().endsWith(P4P_MEDIA_BROWSER_GET_ITEMS)) {
            Bundle extras = startIntent.getExtras();

            int docId = extras.getInt(EXTRA_DOCUMENT_ID, -1);

            if (docId > -1) {

                AudioContentCatalog contentManager = ((AudioContentCatalog) getContentManager());

                List<AudioContentItem> items = contentManager.getItemsForDocId(docId);
                // A null item list sends nothing, and any failure while serialising with toJson
                // drops the broadcast entirely.
                if (items != null) {
                    try {
                        JSONArray arr = new JSONArray();
                        for (AudioContentItem item : items) {
                            JSONObject obj = item.toJson();

                            arr.put(obj);
                        }

                        // The action suffix and the extra key are the ones P4PAudioContentReceiver
                        // checks before it parses the content.
                        Intent result = new Intent(getApplicationId() + ".p4paudio.CONTENT_RECEIVED");
                        result.putExtra("p4paudio.content", arr.toString());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                    }
                    catch (Throwable e) {
                    }
                }
            }
        }

        // Every command, handled or not, is passed on to the base service.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
