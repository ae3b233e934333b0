/*
 * Shows a full-screen audio player as one RecyclerView whose rows are built by PlaylistAdapter
 * from fixed info and player rows, the session queue, and a searchable list of all items. Data
 * comes in three ways: QueueCallback forwards session metadata, playback state and queue changes;
 * the player service supplies the item list; AudioSearchResultReceiver delivers search result ids.
 * Each load method updates fragment fields and then asks the adapter to rebuild its rows or redraw
 * them. View holders read that shared state while binding and send user actions back to the
 * session through MediaControllerCompat. onCreateView must run before the other methods, because
 * they use the adapter and recycler view it creates.
 */
package com.obnomex.audio.gui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.obnomex.audio.HtmlUtils;
import com.obnomex.audio.MediaControllerManager;
import com.obnomex.audio.content.search.AudioSearchResultReceiver;
import com.obnomex.audio.gui.recyclerview.ItemTouchViewHolder;
import com.obnomex.audio.gui.recyclerview.SnappingLinearLayoutManager;
import com.obnomex.audio.gui.recyclerview.SwipeActionsAdapter;
import com.obnomex.audio.gui.recyclerview.SwipeDeleteCallback;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.netzindianer.lr.R;

public class FullPlayerFragment extends Fragment implements View.OnClickListener, MediaControllerManager.MediaControllerCallback
, EventListener, View.OnLayoutChangeListener, AudioSearchResultReceiver.SearchResultListener
{
    /**
     * Picks which rows rebuildItems builds. Normal shows only the info and player rows. Playlist
     * and Search both add the queue section and the all-items section. Search is entered when the
     * search field gets focus, and back navigation leaves it.
     */
    public enum PlayerState
    {
        Normal, Playlist, Search
    }

    /**
     * Static, so every instance of this fragment shares it. It holds the text of the search field
     * under the key "UI_HEADER_SEARCH_EDIT", so a recreated search header view holder can restore
     * its text. onCreateView clears it.
     */
    private static final Map<String, String> sUIStateMap = new HashMap<>();

    private static void clearAllUIStates() { sUIStateMap.clear(); }
    private static void saveUIState(String tag, String state) { sUIStateMap.put(tag, state); }
    private static String getUIState(String tag) { return sUIStateMap.get(tag); }
    private static void removeUIState(String tag) { sUIStateMap.remove(tag); }

    /**
     * Returns null when the fragment is hosted by any other activity. The search receiver is
     * registered and unregistered only when this returns non-null.
     */
    private FullPlayerActivity getFullPlayerActivity()
    {
        if (getActivity() instanceof FullPlayerActivity)
        {
            return (FullPlayerActivity) getActivity();
        }

        return null;
    }

    protected int getLayoutId() { return R.layout.p4p_audio_fragment_full_player; }

    /**
     * Media id of the item the session reports as current. Playlist rows compare it, ignoring
     * case, to their own id to decide whether to show pause instead of play.
     */
    private String mCurrentGuid = null;
    private boolean mIsPlaying = false;
    /**
     * True while the queue header is in delete-selection mode. Queue rows then show a delete mark
     * in place of play and pause.
     */
    private boolean mIsEditing = false;
    /**
     * True when the arguments opened the screen straight into the playlist. Back from Playlist
     * then does not return to Normal.
     */
    private boolean mInitAsPlaylist;
    /**
     * When true, rebuildItems leaves out the info and player rows. It is set only from the
     * arguments and is cleared once playback starts.
     */
    private boolean mHidePlayer;
    /**
     * Suppresses the all-items header and its rows in Playlist and Search.
     */
    private boolean mHideAllArticlesSection;

    /**
     * Last speed reported by the session. The player row maps it to a label from the speed string
     * array.
     */
    private float mPlaybackSpeed = 1f;

    protected View mRootView;
    protected View mCloseButton;
    protected RecyclerView mContentRecyclerView;
    PlaylistAdapter mContentAdapter;
    protected AudioSearchResultReceiver mAudioSearchResultReceiver;

    private boolean isEditState() { return mIsEditing; }

    /**
     * Centres the list content so that it lines up with a seek bar of fixed width. For example, a
     * root width of 1080 px and a seek bar width of 800 px give (1080 - 800) / 2 = 140 px of
     * padding on each side. Runs from onCreateView and on every layout change of the root view.
     */
    private void updateContentPadding()
    {
        if (mContentRecyclerView == null) { return; }

        // Skips the work while the measured width is the same positive value as last time, because
        // layout changes fire often.
        if (mContentMeasuredWidth > 0 && mContentMeasuredWidth == mRootView.getMeasuredWidth())
        {
            return;
        }

        int seekBarWidth = getResources().getDimensionPixelSize(R.dimen.p4p_audio_fullplayer_seekBarWidthWithPadding);
        mContentMeasuredWidth = mRootView.getMeasuredWidth();
        int padding = 0;

        // Before the first measure the width is 0, and on screens narrower than the seek bar no
        // padding is wanted. In both cases padding stays 0.
        if (mContentMeasuredWidth > 0 && seekBarWidth < mContentMeasuredWidth)
        {
            padding = (int) Math.floor((mContentMeasuredWidth - seekBarWidth) / 2.0);
        }

        if (mContentRecyclerView.getPaddingLeft() != padding && mContentRecyclerView.getPaddingRight() != padding)
        {
            mContentRecyclerView.setPadding(padding, mContentRecyclerView.getPaddingTop(), padding, mContentRecyclerView.getPaddingBottom());
        }
    }

    /**
     * Width used for the last padding calculation. It starts at -1 so that the first call always
     * computes padding.
     */
    private int mContentMeasuredWidth = -1;

    /**
     * Every row is redrawn, because queue rows and the queue header change their buttons in edit
     * mode.
     */
    private void updateEditState(boolean isEditing)
    {
        mIsEditing = isEditing;

        mContentAdapter.notifyDataSetChanged();
    }

    protected PlayerState mCurrentState = PlayerState.Normal;
    /**
     * Redraws without rebuilding the rows. It does nothing before onCreateView has set mRootView.
     */
    private void updatePlayerState()
    {
        if (mRootView == null) { return; }

        mContentAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the launch extras. It can run from setArguments before onCreateView, while the adapter
     * is still null; it then returns early, and onCreateView calls it again with getArguments().
     * EXTRA_HIDE_PLAYER is read only when EXTRA_SHOW_PLAYLIST is true; otherwise mHidePlayer keeps
     * its earlier value.
     */
    private void updatePlayerStateFromArguments(Bundle arguments)
    {
        if (mContentAdapter == null){ return; }

        if (arguments != null) { mHideAllArticlesSection = arguments.getBoolean("EXTRA_HIDE_ALL_ARTICLES_SECTION", false); }

        if (arguments != null && arguments.getBoolean("EXTRA_SHOW_PLAYLIST", false))
        {
            mInitAsPlaylist = true;
            mHidePlayer = arguments.getBoolean("EXTRA_HIDE_PLAYER", false);
            mCurrentState = PlayerState.Playlist;
            mContentAdapter.rebuildItems();
        }
        else
        {
            mInitAsPlaylist = false;
            mCurrentState = PlayerState.Normal;
            mContentAdapter.rebuildItems();
        }
    }

    private MediaMetadataCompat mMetadata = null;
    /**
     * Stores the metadata for the info and player rows. The current guid is updated only when the
     * media id changes, ignoring case. A null guid always counts as a change, so playlist rows
     * redraw their play state. updatePlayerState then redraws all rows, so the info row shows the
     * new text.
     */
    protected void loadMetadata(MediaMetadataCompat metadata)
    {
        mMetadata = metadata;

        if (metadata == null || metadata.getDescription() == null) { mCurrentGuid = null; }
        else
        {
            String guid = (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));

            if (guid == null || !guid.equalsIgnoreCase(mCurrentGuid))
            {
                mCurrentGuid = guid;
                mContentAdapter.notifyDataSetChanged();
            }
        }

        updatePlayerState();
    }

    /**
     * Tracks speed and playing flag and redraws rows only when one of them changed. A null state
     * counts as speed 1 and not playing.
     */
    protected void loadPlaybackState(PlaybackStateCompat playbackState)
    {
        float speed = playbackState != null ? playbackState.getPlaybackSpeed() : 1f;

        boolean changed = false;

        if (mPlaybackSpeed != speed)
        {
            changed = true;
            mPlaybackSpeed = speed;
        }

        boolean isPlaying = (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);

        // A player hidden by the arguments is brought back the first time playback is reported as
        // playing, and it stays visible after that.
        if (mHidePlayer && isPlaying)
        {
            mHidePlayer = false;
            mContentAdapter.rebuildItems();
        }

        if (isPlaying != mIsPlaying)
        {
            changed = true;
            mIsPlaying = isPlaying;
        }

        if (changed)
        {
            mContentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps session queue entries to the items in allItems. Entries without a description or media
     * id are skipped, and so are ids not found in allItems.
     */
    protected void loadQueue(List<MediaSessionCompat.QueueItem> queue)
    {
        // A null queue clears the queue section, so Playlist shows the empty-queue row. onResume
        // uses this to reset the list before the session reports the real queue.
        if (queue == null)
        {
            mContentAdapter.setQueueItems(null);
            mContentAdapter.rebuildItems();
            return;
        }

        List<MediaItem> items = new ArrayList<>();

        for (MediaSessionCompat.QueueItem item : queue)
        {
            if (item.getDescription() == null || item.getDescription().getMediaId() == null) { continue; }

            // Lookup is against allItems, so the queue can hold only items the player service
            // already listed. setAllItems must therefore run before this for the queue to fill.
            MediaItem found = mContentAdapter.findItemByGuid(item.getDescription().getMediaId());

            if (found != null) { items.add(found); }
        }

        mContentAdapter.setQueueItems(items);
        mContentAdapter.rebuildItems();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

    }

    /**
     * Returns true only when it handled the press by moving from Playlist back to Normal. A false
     * result means the caller should close the screen; onClick finishes the activity in that case.
     * When the arguments hid the player, playback is stopped whatever the result.
     */
    public boolean onBackPressed()
    {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());

        if (mHidePlayer && mediaController != null)
        {
            mediaController.getTransportControls().stop();
        }

        // Search falls back to Playlist with the filter removed, yet still returns false. A close
        // button press from Search therefore resets the list and also finishes the activity.
        if (mCurrentState == PlayerState.Search)
        {
            mCurrentState = PlayerState.Playlist;
            mContentAdapter.filterSearchResults(null);
            mContentAdapter.rebuildItems();
            mContentRecyclerView.clearFocus();
            return false;
        }
        else if (mCurrentState == PlayerState.Playlist)
        {
            // A screen opened as a playlist has no Normal view to go back to.
            if (mInitAsPlaylist)
            {
                return false;
            }

            mCurrentState = PlayerState.Normal;
            mContentAdapter.rebuildItems();
            mContentRecyclerView.clearFocus();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v)
    {
        // The close button first tries back navigation, and closes the activity only if nothing
        // was handled.
        if (v == mCloseButton)
        {
            if (!onBackPressed())
            {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Removing and then setting the adapter and layout manager again makes the RecyclerView
        // create new view holders, inflated with resources for the new configuration. The
        // replacement layout manager is a plain LinearLayoutManager.
        mContentRecyclerView.setAdapter(null);
        mContentRecyclerView.setLayoutManager(null);
        mContentRecyclerView.setAdapter(mContentAdapter);
        mContentRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        updatePlayerState();
    }

    /**
     * Builds the list and its swipe and drag helper. The adapter must exist before
     * updatePlayerStateFromArguments runs, because that method returns early while the adapter is
     * null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(getLayoutId(), container, false);

        // A new view starts with no saved search text, even though the map is static and outlives
        // the view.
        clearAllUIStates();

        mCloseButton = mRootView.findViewById(R.id.p4p_audio_closeButton);
        mCloseButton.setOnClickListener(this);

        mContentRecyclerView = mRootView.findViewById(R.id.p4p_audio_contentRecyclerView);
        mContentAdapter = new PlaylistAdapter();
        mContentRecyclerView.setAdapter(mContentAdapter);
        mContentRecyclerView.setLayoutManager(new SnappingLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The same helper handles swipe-to-delete and the drags started through onStartDrag.
        mItemTouchHelper = new SwipeDeleteCallback(mContentAdapter).attachToRecyclerView(mContentRecyclerView);

        updatePlayerStateFromArguments(getArguments());

        updateContentPadding();
        // From here on, every relayout recomputes the side padding.
        mRootView.addOnLayoutChangeListener(this);

        return mRootView;
    }

    /**
     * Final results always end the loading state. With an empty list the all-items section then
     * shows the no-results row.
     */
    @Override
    public void onFinalSearchResultsReceived(List<String> result)
    {
        mContentAdapter.setSearchLoading(false);
        mContentAdapter.filterSearchResults(result);
        mContentAdapter.rebuildItems();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        updateContentPadding();
    }

    /**
     * Pushes the controller's current metadata, queue and playback state through the same callback
     * that handles live changes, so both paths update the list the same way.
     */
    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller)
    {
        mPlaybackCallback.onMetadataChanged(controller.getMetadata());
        mPlaybackCallback.onQueueChanged(controller.getQueue());
        mPlaybackCallback.onPlaybackStateChanged(controller.getPlaybackState());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) { }

    /**
     * Undoes the session callback and receiver registration made in onResume, under the same
     * activity check.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        MediaControllerManager.removeCallbacks(getActivity(), this, mPlaybackCallback);

        if (getFullPlayerActivity() != null)
        {
            if (mAudioSearchResultReceiver != null)
            {
                getActivity().unregisterReceiver(mAudioSearchResultReceiver);
            }

            mAudioSearchResultReceiver = null;
        }
    }

    /**
     * Resets the list to a blank state, registers for session and player events, loads the item
     * list, and registers the search receiver for both the interim and the final result actions.
     * Session data arrives afterwards through onMediaControllerCreated.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Clears state left from before the pause, so no outdated playing flag or queue is shown
        // until the controller reports fresh values.
        loadPlaybackState(null);
        loadMetadata(null);
        loadQueue(null);

        if (getActivity() != null)
        {
            MediaControllerManager.addCallbacks(getActivity(), this, mPlaybackCallback);
        }

        EventPoster.register("evAudioPlayerError", this);
        EventPoster.register("evAudioPlayerPlaylistChanged", this);

        // All-items come straight from the player service. Without a player the all-items section
        // is empty.
        if (BaseMediaBrowserService.getPlayer() != null)
        {
            mContentAdapter.setAllItems(BaseMediaBrowserService.getPlayer().getAllItems());
        }
        else
        {
            mContentAdapter.setAllItems(null);
        }

        updatePlayerState();
        // Each resume leaves edit mode. mEditItems itself is cleared only by the queue header's
        // buttons.
        updateEditState(false);

        if (getFullPlayerActivity() != null)
        {
            mAudioSearchResultReceiver = new AudioSearchResultReceiver(this);

            IntentFilter f = new IntentFilter(getFullPlayerActivity().getApplicationId() + ".audio.SEARCH_RESULT_RECEIVED");
            f.addAction(getFullPlayerActivity().getApplicationId() + ".audio.FINAL_SEARCH_RESULT_RECEIVED");
            getActivity().registerReceiver(mAudioSearchResultReceiver, f);
        }
    }

    /**
     * Interim results: an empty or null list keeps the loading text, because more results may
     * follow. A non-empty list shows its matches at once.
     */
    @Override
    public void onSearchResultsReceived(List<String> result)
    {
        mContentAdapter.setSearchLoading(result == null || result.size() == 0);
        mContentAdapter.filterSearchResults(result);
        mContentAdapter.rebuildItems();
    }

    /**
     * Called for queue rows to begin a drag. mItemTouchHelper exists only after onCreateView.
     */
    public void onStartDrag(RecyclerView.ViewHolder viewHolder)
    {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Arguments set after the view exists are applied at once and rebuild the rows.
     */
    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        updatePlayerStateFromArguments(args);
    }

    /**
     * Handles the two events registered in onResume. Event names are compared ignoring case.
     */
    @Override
    public boolean uiEvent(String guid, Object data)
    {
        // Events that arrive while the fragment is not resumed, or is being removed, are dropped
        // with false. No dialog is shown on a detached screen.
        if (!isAdded() || isRemoving() || !isResumed()) { return false; }

        if (guid.equalsIgnoreCase("evAudioPlayerError"))
        {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());

            errorDialog.setTitle(R.string.p4p_audio_player_error_title);
            errorDialog.setMessage(R.string.p4p_audio_player_error_message);
            errorDialog.setNeutralButton(R.string.p4p_audio_player_error_button, null);
            errorDialog.create().show();
        }
        else if (guid.equalsIgnoreCase("evAudioPlayerPlaylistChanged"))
        {
            if (BaseMediaBrowserService.getPlayer() != null)
            {
                mContentAdapter.setAllItems(BaseMediaBrowserService.getPlayer().getAllItems());
            }
            else
            {
                mContentAdapter.setAllItems(null);
            }

            mContentAdapter.rebuildItems();
        }

        // Any other name that gets past the resume check also returns true.
        return true;
    }

    /**
     * One instance is both added in onResume and removed in onPause, so registration and removal
     * refer to the same object.
     */
    private final MediaControllerCompat.Callback mPlaybackCallback = new QueueCallback();

    class QueueCallback extends MediaControllerCompat.Callback
    {
        final FullPlayerFragment fragment = FullPlayerFragment.this;

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata)
        {
            loadMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state)
        {
            loadPlaybackState(state);
        }

        /**
         * The queue is loaded later through a post on the fragment's view. getView() must be
         * non-null when the session reports a change.
         */
        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue)
        {
            getView().post(new QueueLoader(this, queue));
        }
    };

    /**
     * Builds the list rows from the fragment state and the three item lists, and turns swipe and
     * drag gestures on queue rows into session queue calls. Stable ids let the RecyclerView keep
     * rows when the list is rebuilt.
     */
    class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeActionsAdapter
    {
        final FullPlayerFragment fragment = FullPlayerFragment.this;
        /**
         * The rows currently shown, in display order, rebuilt from scratch by rebuildItems.
         */
        private final List<ListItem> rows;
        /**
         * Items in the session queue, in queue order, resolved through findItemByGuid.
         */
        private final List<MediaItem> queueItems;
        /**
         * Every item the player service lists. Queue lookups and search filtering both work
         * against it.
         */
        final List<MediaItem> allItems;
        /**
         * The part of allItems shown under the all-items header: all of it when there is no
         * filter, or the matched search ids in result order.
         */
        private final List<MediaItem> searchItems;
        /**
         * When true and there are no search rows, the empty row says loading instead of no
         * results.
         */
        private boolean searchLoading;

        @Override
        public RecyclerView getRecyclerView() { return mContentRecyclerView; }

        @Override
        public int getItemCount() { return rows.size(); }

        /**
         * Out-of-range positions give 0. Header and placeholder rows use fixed negative ids, one
         * per kind; rebuildItems adds each kind at most once.
         */
        @Override
        public long getItemId(int position)
        {
            if (position < 0 || position >= rows.size())
            {
                return 0;
            }

            return rows.get(position).getStableId();
        }

        /**
         * The layout resource id doubles as the view type, so onCreateViewHolder can inflate the
         * type directly. The all-items header row uses the playlist header layout and the search
         * header holder.
         */
        @Override
        public int getItemViewType(int position)
        {
            if (position < 0 || position >= rows.size()) { return -1; }

            ListItem item = rows.get(position);

            if (item instanceof QueueEmptyItem)
            {
                return R.layout.p4p_audio_playlist_queue_empty_item;
            }
            if (item instanceof QueueHeaderItem)
            {
                return R.layout.p4p_audio_playlist_queue_header_item;
            }
            else if (item instanceof PlaylistHeaderItem)
            {
                return R.layout.p4p_audio_playlist_header_item;
            }
            else if (item instanceof PlaylistItem)
            {
                return R.layout.p4p_audio_playlist_item;
            }
            else if (item instanceof FullPlayerItem)
            {
                return R.layout.p4p_audio_full_player_item;
            }
            else if (item instanceof FullInfoItem)
            {
                return R.layout.p4p_audio_full_info_item;
            }
            else if (item instanceof EmptyItem)
            {
                return R.layout.p4p_audio_empty_item;
            }

            return -1;
        }

        /**
         * Only queue rows, the ones wrapped as editable, can be swiped or dragged. Headers and
         * all-items rows cannot.
         */
        @Override
        public boolean isSwipeable(int position)
        {
            if (position < 0 || position >= rows.size())
            {
                return false;
            }

            ListItem item = rows.get(position);

            return (item instanceof PlaylistItem) && ((PlaylistItem) item).editable;
        }

        /**
         * Removes the row locally for an immediate animation, then asks the session to drop the
         * item by media id. queueItems is not touched here; it changes only through setQueueItems.
         */
        @Override
        public void removeItem(int position)
        {
            if (!isSwipeable(position))
            {
                return;
            }

            PlaylistItem item = ((PlaylistItem) rows.remove(position));
            notifyItemRemoved(position);

            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(item.item.getMediaId()).build();
            MediaControllerCompat.getMediaController(getActivity()).removeQueueItem(description);
        }

        /**
         * Both ends must be queue rows, so a drag cannot leave the queue block. Rows and
         * queueItems are swapped step by step, then the session is asked to add the item at its
         * new queue index.
         */
        @Override
        public void moveItem(int oldPosition, int newPosition)
        {
            if (!isSwipeable(oldPosition) || !isSwipeable(newPosition))
            {
                return;
            }

            // row index of the first playlist entry, used to map row positions to queue positions
            int offset = 0;

            // Queue rows are the first PlaylistItems in rows, so this finds the first queue row.
            // With the info row, the player row and the queue header in front, offset is 3.
            while (offset < rows.size() && !(rows.get(offset) instanceof PlaylistItem))
            {
                ++offset;
            }

            PlaylistItem item = (PlaylistItem) rows.get(oldPosition);

            // Swapping one step at a time keeps rows and queueItems in matching order. For
            // example, moving row 5 to row 3 with offset 3 swaps rows 5 and 4 and queue indexes 2
            // and 1, then rows 4 and 3 and queue indexes 1 and 0.
            if (oldPosition < newPosition)
            {
                for (int i = oldPosition; i < newPosition; ++i)
                {
                    Collections.swap(rows, i, i + 1);
                    Collections.swap(queueItems, i - offset, (i + 1) - offset);
                }
            }
            else
            {
                for (int i = oldPosition; i > newPosition; --i)
                {
                    Collections.swap(rows, i, i - 1);
                    Collections.swap(queueItems, i - offset, (i - 1) - offset);
                }
            }

            notifyItemMoved(oldPosition, newPosition);

            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(item.item.getMediaId()).build();

            // newPosition - offset turns the row index into a queue index. In the example above,
            // row 3 with offset 3 is queue index 0.
            MediaControllerCompat.getMediaController(getActivity()).addQueueItem(description, newPosition - offset);
        }

        @Override
        public Context getContext()
        {
            return FullPlayerFragment.this.getContext();
        }

        /**
         * A null result restores the full list. Otherwise the result order is kept, each id
         * matches at most one item by exact equals, and ids not in allItems are dropped. For
         * example, result [b, x, a] with allItems [a, b, c] gives [b, a]. Callers must call
         * rebuildItems afterwards, because this method does not notify.
         */
        public void filterSearchResults(List<String> result)
        {
            searchItems.clear();

            if (result == null)
            {
                searchItems.addAll(allItems);
                return;
            }

            for (String guid : result)
            {
                for (MediaItem item : allItems)
                {
                    if (item.getMediaId().equals(guid))
                    {
                        searchItems.add(item);
                        break;
                    }
                }
            }
        }

        public PlaylistAdapter()
        {
            // Needed for getItemId to take effect. It must be set before the adapter is attached
            // to the RecyclerView.
            setHasStableIds(true);

            rows = new ArrayList<>();
            searchItems = new ArrayList<>();
            queueItems = new ArrayList<>();
            allItems = new ArrayList<>();

            searchLoading = false;
        }

        /**
         * Creates new wrappers on every rebuild. Since ids stay stable, the RecyclerView can still
         * match them to existing rows.
         */
        private List<PlaylistItem> wrapItems(List<MediaItem> items, boolean editable)
        {
            List<PlaylistItem> newItems = new ArrayList<>(items.size());

            for (MediaItem item : items)
            {
                PlaylistItem pItem = new PlaylistItem();
                pItem.item = item;
                pItem.editable = editable;
                newItems.add(pItem);
            }

            return newItems;
        }

        public List<MediaItem> getQueueItems() { return queueItems; }

        /**
         * Maps each layout id to its holder class. Any type not listed falls through to a playlist
         * item holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rowView = inflater.inflate(viewType, parent, false);

            if (viewType == R.layout.p4p_audio_playlist_queue_empty_item)
            {
                return new QueueEmptyViewHolder(rowView);
            }
            else if (viewType == R.layout.p4p_audio_playlist_queue_header_item)
            {
                return new QueueHeaderViewHolder(rowView);
            }
            else if (viewType == R.layout.p4p_audio_playlist_header_item)
            {
                return new SearchHeaderViewHolder(rowView);
            }
            else if (viewType == R.layout.p4p_audio_full_player_item)
            {
                return new FullPlayerViewHolder(rowView);
            }
            else if (viewType == R.layout.p4p_audio_full_info_item)
            {
                return new FullInfoViewHolder(rowView);
            }
            else if (viewType == R.layout.p4p_audio_empty_item)
            {
                return new EmptyViewHolder(rowView);
            }
            else
            {
                return new PlaylistItemViewHolder(rowView);
            }
        }

        /**
         * reset runs first on every holder. The info and player holders do all of their binding in
         * reset, while the other holders also get their typed bind call below.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            BaseViewHolder viewHolder = (BaseViewHolder) holder;
            viewHolder.reset();

            if (viewHolder instanceof PlaylistItemViewHolder)
            {
                PlaylistItem row = (PlaylistItem) rows.get(position);
                ((PlaylistItemViewHolder) viewHolder).bindItem(row.item, row.editable);
            }
            else if (viewHolder instanceof QueueHeaderViewHolder)
            {
                ((QueueHeaderViewHolder) viewHolder).bindDuration(queueItems);
            }
            else if (viewHolder instanceof SearchHeaderViewHolder)
            {
                ((SearchHeaderViewHolder) viewHolder).bindDuration(searchItems);
            }
            else if (viewHolder instanceof EmptyViewHolder)
            {
                ((EmptyViewHolder) viewHolder).bindLoading(searchLoading);
            }

            final View itemView = viewHolder.itemView;

            // The player row is last only when the list holds no queue section, which is in Normal
            // state.
            boolean isLast = (getItemCount() - 1 == position);

            // Only that case posts a HeightAdjuster after 200 ms, giving layout time to finish
            // before the row's height is adjusted.
            if (isLast && viewHolder instanceof FullPlayerViewHolder)
            {
                mContentRecyclerView.postDelayed(new HeightAdjuster(this, itemView), 200);
            }
            else if (itemView.getMinimumHeight() != 0)
            {
                itemView.setMinimumHeight(0);
            }
        }

        /**
         * Lets the info and player holders attach the player control while visible and detach it
         * again when scrolled away.
         */
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
        {
            BaseViewHolder viewHolder = (BaseViewHolder) holder;
            super.onViewAttachedToWindow(viewHolder);

            viewHolder.onAttached();
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
        {
            BaseViewHolder viewHolder = (BaseViewHolder) holder;
            super.onViewDetachedFromWindow(viewHolder);
            viewHolder.onDetached();
        }

        /**
         * Skips the update when items equals the current list. After filling allItems, the search
         * filter is reset to show all items. The caller must rebuild the rows.
         */
        public void setAllItems(List<MediaItem> items)
        {
            if (allItems.equals(items)) { return; }

            allItems.clear();

            if (items != null && items.size() > 1)
            {
                allItems.addAll(items.subList(0, items.size() - 1));
            }

            filterSearchResults(null);
        }

        /**
         * Rebuilds the rows itself whenever the queue differs from the current one. A null or
         * empty list leaves the queue empty.
         */
        public void setQueueItems(List<MediaItem> items)
        {
            if (queueItems.equals(items)) { return; }

            queueItems.clear();

            if (items != null && items.size() > 0)
            {
                queueItems.addAll(items);
            }

            rebuildItems();
        }

        /**
         * Redraws only on a real change, so repeated calls with the same value cost nothing.
         */
        public void setSearchLoading(boolean loading)
        {
            if (searchLoading != loading)
            {
                searchLoading = loading;
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the row index of the all-items header, or -1 when that section is not shown.
         */
        public int findHeaderPosition()
        {
            for (int i = 0; i < rows.size(); ++i)
            {
                if (rows.get(i) instanceof PlaylistHeaderItem)
                {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Matches media ids ignoring case, unlike the exact match in filterSearchResults. A null
         * guid, or one not found, gives null.
         */
        public MediaItem findItemByGuid(String guid)
        {
            if (guid == null) { return null; }

            for (MediaItem item : allItems)
            {
                if (item.getMediaId() != null && guid.equalsIgnoreCase(item.getMediaId()))
                {
                    return item;
                }
            }

            return null;
        }

        /**
         * Row order is: info and player unless hidden, then in Playlist or Search the queue
         * header, then the queue rows or a single empty-queue row, then the all-items header, the
         * filtered rows, and a single empty row when nothing matched. For example, Playlist with 2
         * queued items and 3 search items gives 9 rows.
         */
        public synchronized void rebuildItems()
        {
            rows.clear();

            if (!mHidePlayer)
            {
                rows.add(new FullInfoItem());
                rows.add(new FullPlayerItem());
            }

            // Normal state shows only the two player rows, or nothing at all when the player is
            // hidden.
            if (mCurrentState != PlayerState.Normal)
            {
                rows.add(new QueueHeaderItem());

                if (queueItems.size() == 0)
                {
                    rows.add(new QueueEmptyItem());
                }
                else
                {
                    rows.addAll(wrapItems(queueItems, true));
                }

                // The all-items section needs at least one item and must not be switched off by
                // the arguments.
                if (allItems != null && allItems.size() > 0 && !mHideAllArticlesSection)
                {
                    rows.add(new PlaylistHeaderItem());
                    rows.addAll(wrapItems(searchItems, false));

                    if (searchItems.size() == 0)
                    {
                        rows.add(new EmptyItem());
                    }
                }
            }

            notifyDataSetChanged();
        }

    }

    /**
     * Search field in the all-items header. Typing three or more characters starts a search
     * through the activity, with a 300 ms debounce. Focus switches the fragment into Search state,
     * and the clear button restores the full list.
     */
    class SearchHeaderViewHolder extends DurationViewHolder implements TextView.OnEditorActionListener, View.OnFocusChangeListener, TextWatcher, View.OnClickListener
    {
        final FullPlayerFragment fragment = FullPlayerFragment.this;
        protected EditText searchEditText;
        protected Button clearButton;
        /**
         * Last query sent. The same text again does not start a new search.
         */
        private String lastQuery = null;
        /**
         * Bound to the thread that creates the holder. It carries the debounced search start.
         */
        private Handler handler = new Handler();

        public SearchHeaderViewHolder(View itemView)
        {
            super(itemView);
            searchEditText = itemView.findViewById(R.id.p4p_audio_playlist_allItems_searchEditText);
            // A holder recreated during scrolling or rebinding restores the text saved by
            // afterTextChanged.
            if (FullPlayerFragment.getUIState("UI_HEADER_SEARCH_EDIT") != null)
            {
                searchEditText.setText(FullPlayerFragment.getUIState("UI_HEADER_SEARCH_EDIT"));
            }
            searchEditText.setOnEditorActionListener(this);
            searchEditText.setOnFocusChangeListener(this);
            searchEditText.addTextChangedListener(this);

            clearButton = itemView.findViewById(R.id.p4p_audio_playlist_allItems_searchClearButton);
            clearButton.setOnClickListener(this);
        }

        /**
         * Returns false only when the host is not a FullPlayerActivity, which happens before any
         * loading state is set. Otherwise it shows the loading state and posts a SearchStarter.
         */
        private boolean search(final String query)
        {
            final FullPlayerActivity activity = getFullPlayerActivity();
            if (activity == null) { return false; }

            // Still returns true, so the editor action is consumed without searching again.
            if (lastQuery != null && lastQuery.equals(query)) { return true; }

            mContentAdapter.setSearchLoading(true);
            lastQuery = query;

            // debounce: only the last query within 300 ms is started
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new SearchStarter(this, activity, query), 300);

            return true;
        }

        /**
         * The editor action searches with the field's full text at any length, unlike typing,
         * which needs three characters. It also hides the keyboard and drops focus.
         */
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
        {
            final String query = textView.getText().toString();
            hideKeyboard(searchEditText, true);
            return search(query);
        }

        /**
         * Gaining focus enters Search state once: the filter is reset and the list rebuilt, and
         * after one second the list scrolls to the all-items header so the field stays in view.
         * Losing focus only hides the keyboard.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (v == searchEditText)
            {
                if (hasFocus)
                {
                    if (mCurrentState != PlayerState.Search)
                    {
                        mCurrentState = PlayerState.Search;
                        mContentAdapter.filterSearchResults(null);
                        mContentAdapter.rebuildItems();
                        mContentRecyclerView.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                int position = mContentAdapter.findHeaderPosition();
                                mContentRecyclerView.smoothScrollToPosition(position);
                            }
                        }, 1000);
                    }
                }

                if (!hasFocus)
                {
                    hideKeyboard(searchEditText, false);
                }
            }
        }

        /**
         * With clear set, focus is also removed, which triggers onFocusChange with hasFocus false.
         */
        private void hideKeyboard(View view, boolean clear)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService("input_method");

            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

            if (clear)
            {
                view.clearFocus();
            }
        }

        /**
         * When the header scrolls out, the keyboard is closed and focus removed, so no detached
         * field keeps input. Any failure while hiding the keyboard is ignored.
         */
        @Override
        protected void onDetached()
        {
            try
            {
                if (getActivity().getCurrentFocus() != null)
                {
                    InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
            catch (Throwable ignore){ }

            if (searchEditText.isFocused())
            {
                searchEditText.clearFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Empty text forgets the last query and the saved text but does not refresh the list. One
         * or two characters do nothing. From three characters on, the text is saved and searched,
         * so "ab" is ignored and "abc" starts a search.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable == null || editable.length() == 0)
            {
                lastQuery = null;
                FullPlayerFragment.removeUIState("UI_HEADER_SEARCH_EDIT");
                return;
            }

            if (editable.length() < 3) { return; }

            String query = editable.toString();
            FullPlayerFragment.saveUIState("UI_HEADER_SEARCH_EDIT", query);
            search(query);
        }

        /**
         * The clear button closes the keyboard, empties the field, forgets the query and shows all
         * items again. Setting the text to null also runs afterTextChanged, which removes the
         * saved text.
         */
        @Override
        public void onClick(View v)
        {
            if (v == clearButton)
            {
                try
                {
                    InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                catch (Throwable ignore) { }

                searchEditText.setText(null);
                searchEditText.clearFocus();

                lastQuery = null;

                mContentAdapter.filterSearchResults(null);
                mContentAdapter.rebuildItems();
            }
        }
    }

    /**
     * Base for the two header holders. It shows the total length of a list of items in one text
     * view.
     */
    private abstract class DurationViewHolder extends BaseViewHolder
    {
        protected TextView durationView;

        public DurationViewHolder(View itemView)
        {
            super(itemView);
            durationView = itemView.findViewById(R.id.p4p_audio_playlist_playlistDurationTxt);
        }

        /**
         * Treats each getDuration as seconds. Null entries are skipped, and a total of zero or
         * less hides the view. For example, 3725 s is 62 minutes, which reaches 60, so it shows as
         * 1 h, 2 min, 5 s; 605 s shows as 10 min, 5 s.
         */
        public void bindDuration(List<MediaItem> items)
        {
            long duration = 0;
            if (items != null)
            {
                for (MediaItem mediaItem : items)
                {
                    if (mediaItem == null) { continue; }

                    duration += mediaItem.getDuration();
                }
            }

            if (duration > 0)
            {
                long minutes = TimeUnit.SECONDS.toMinutes(duration);
                if (minutes >= 60)
                {
                    long hours = TimeUnit.SECONDS.toHours(duration);
                    // Takes the whole hours away first, then splits the remainder into minutes and
                    // seconds.
                    long sec = duration - TimeUnit.HOURS.toSeconds(hours);
                    long min = TimeUnit.SECONDS.toMinutes(sec);
                    sec = sec - TimeUnit.MINUTES.toSeconds(min);
                    durationView.setText(getString(R.string.p4p_audio_playlist_duration_hours, hours, min, sec));
                }
                else
                {
                    long sec = duration - TimeUnit.MINUTES.toSeconds(minutes);
                    durationView.setText(getString(R.string.p4p_audio_playlist_duration, minutes, sec));
                }
                durationView.setVisibility(View.VISIBLE);
            }
            else
            {
                durationView.setText(null);
                durationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Queue header with the total duration and the edit controls. Items marked in edit mode are
     * collected in mEditItems and removed from the session when done is pressed.
     */
    private class QueueHeaderViewHolder extends DurationViewHolder implements View.OnClickListener
    {
        protected View editButton;
        protected View editLayout;
        protected View cancelButton;
        protected View doneButton;
        protected View selectAllButton;
        protected View deselectAllButton;

        public QueueHeaderViewHolder(View itemView)
        {
            super(itemView);
            editButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditBtn);
            editButton.setOnClickListener(this);
            editLayout = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditLayout);
            cancelButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditCancelBtn);
            cancelButton.setOnClickListener(this);
            doneButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditDoneBtn);
            doneButton.setOnClickListener(this);
            selectAllButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditSelectAllBtn);
            selectAllButton.setOnClickListener(this);
            deselectAllButton = itemView.findViewById(R.id.p4p_audio_playlist_playlistEditDeselectAllBtn);
            deselectAllButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Starting or cancelling edit mode always starts from an empty selection.
            if (v == editButton)
            {
                mEditItems.clear();

                updateEditState(true);
            }
            else if (v == cancelButton)
            {
                mEditItems.clear();

                updateEditState(false);
            }
            else if (v == doneButton)
            {
                // Each marked item is removed from the session queue by media id. The local queue
                // list changes only once the session reports the new queue.
                final MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());

                if (mediaController != null)
                {
                    for (MediaItem item : mEditItems)
                    {
                        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                                .setMediaId(item.getMediaId()).build();
                        mediaController.removeQueueItem(description);
                    }
                }

                updateEditState(false);
            }
            else if (v == selectAllButton || v == deselectAllButton)
            {
                boolean isSelectAll = (v == selectAllButton);

                mEditItems.clear();

                if (isSelectAll)
                {
                    mEditItems.addAll(mContentAdapter.getQueueItems());
                }

                updateEditState(true);
                mContentAdapter.notifyDataSetChanged();

                selectAllButton.setVisibility(isSelectAll ? View.INVISIBLE : View.VISIBLE);
                deselectAllButton.setVisibility(isSelectAll ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Besides the duration, this syncs the edit buttons with the queue. An empty queue
         * disables editing. Done is enabled only when something is marked.
         */
        @Override
        public void bindDuration(List<MediaItem> items)
        {
            super.bindDuration(items);

            if (items != null && items.size() > 0)
            {
                // Compares counts only: with 3 queued and 3 marked, deselect all is shown.
                boolean allSelected = (mEditItems.size() == items.size());
                selectAllButton.setVisibility(allSelected ? View.INVISIBLE : View.VISIBLE);
                deselectAllButton.setVisibility(allSelected ? View.VISIBLE : View.INVISIBLE);
                editButton.setEnabled (true);

                if (mIsEditing)
                {
                    editLayout.setVisibility(View.VISIBLE);
                    doneButton.setEnabled (mEditItems.size() > 0);
                }
                else
                {
                    editLayout.setVisibility(View.GONE);
                }
            }
            else
            {
                editButton.setEnabled (false);
                editLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One media row, used for both queue rows and all-items rows. Binding picks between the move
     * handle and the add or added icons, and between play, pause and the delete mark. Clicks go to
     * the session or to the edit selection.
     */
    class PlaylistItemViewHolder extends BaseViewHolder implements View.OnClickListener, ItemTouchViewHolder
    {
        final FullPlayerFragment fragment = FullPlayerFragment.this;
        protected TextView titleView;
        protected TextView durationView;
        protected TextView ressortView;
        protected View addIcon;
        protected View addedIcon;
        protected View moveHandle;
        protected View playButton;
        protected View pauseButton;
        protected View deleteMark;
        private MediaItem item;

        public PlaylistItemViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.p4p_audio_item_titleTextView);
            durationView = itemView.findViewById(R.id.p4p_audio_item_durationTextView);
            ressortView = itemView.findViewById(R.id.p4p_audio_item_ressortTextView);
            addedIcon = itemView.findViewById(R.id.p4p_audio_item_addedIcon);
            addedIcon.setOnClickListener(this);
            addIcon = itemView.findViewById(R.id.p4p_audio_item_addIcon);
            addIcon.setOnClickListener(this);
            moveHandle = itemView.findViewById(R.id.p4p_audio_item_moveHandle);
            moveHandle.setOnTouchListener(new DragTouchListener(this));
            playButton = itemView.findViewById(R.id.p4p_audio_playButton);
            playButton.setOnClickListener(this);
            pauseButton = itemView.findViewById(R.id.p4p_audio_pauseButton);
            pauseButton.setOnClickListener(this);
            deleteMark = itemView.findViewById(R.id.p4p_audio_deleteMark);
            deleteMark.setOnClickListener(this);
        }

        /**
         * Title falls back to a string built from the ressort, then to empty. Duration is shown as
         * minutes and seconds, so 125 s gives 2 and 5. The row counts as playing only when its
         * media id matches the current guid and the session reports playing.
         */
        public void bindItem(MediaItem item, boolean editable)
        {
            this.item = item;

            boolean isPlaying = false;

            if (item != null)
            {
                if (item.getTitle() != null && item.getTitle().length() > 0)
                {
                    titleView.setText(StringUtils.cleanText(item.getTitle().toString()));
                }
                else if (item.getRessort() != null && item.getRessort().length() > 0)
                {
                    titleView.setText(getString(R.string.p4p_audio_title_from_ressort, item.getRessort()));
                }
                else
                {
                    titleView.setText(null);
                }

                final long minutes = TimeUnit.SECONDS.toMinutes(item.getDuration());
                final long seconds = item.getDuration() - TimeUnit.MINUTES.toSeconds(minutes);

                durationView.setText(getString(R.string.p4p_audio_playlist_duration, minutes, seconds));

                ressortView.setText(item.getRessort());

                isPlaying = (mCurrentGuid != null && mCurrentGuid.equalsIgnoreCase(item.getMediaId()) && mIsPlaying);
            }
            else
            {
                titleView.setText(null);
                durationView.setText(null);
                ressortView.setText(null);
            }

            boolean isEditing = false;
            // Queue rows show the drag handle and follow the fragment's edit mode. All-items rows
            // never enter edit mode.
            if (editable)
            {
                isEditing = isEditState();

                moveHandle.setVisibility(View.VISIBLE);
                addedIcon.setVisibility(View.INVISIBLE);
                addIcon.setVisibility(View.INVISIBLE);
            }
            else
            {
                moveHandle.setVisibility(View.INVISIBLE);

                if (moveHandle.getVisibility() != View.VISIBLE)
                {
                    // All-items rows show whether the item is already in the queue, which decides
                    // whether a click adds it or removes it.
                    boolean isQueued = mContentAdapter.getQueueItems().contains(item);
                    addedIcon.setVisibility(isQueued ? View.VISIBLE : View.INVISIBLE);
                    addIcon.setVisibility(isQueued ? View.INVISIBLE : View.VISIBLE);
                }
            }

            // Edit mode takes priority over the play state. In edit mode the delete mark shows
            // whether the item is in mEditItems.
            if (isEditing)
            {
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                deleteMark.setVisibility(View.VISIBLE);

                deleteMark.setActivated(mEditItems.contains(item));
            }
            else if (isPlaying)
            {
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                deleteMark.setVisibility(View.INVISIBLE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                deleteMark.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Handles both the buttons and a click on the whole row.
         */
        @Override
        public void onClick(View v)
        {

            View target = v;

            // a click on the row acts on the currently visible action button
            if (target == itemView)
            {
                if (deleteMark.getVisibility() == View.VISIBLE)
                {
                    target = deleteMark;
                }
                else if (playButton.getVisibility() == View.VISIBLE)
                {
                    target = playButton;
                }
                else if (pauseButton.getVisibility() == View.VISIBLE)
                {
                    target = pauseButton;
                }
            }

            // Starts this item through the session with "playback_clear_from_queue" set to true in
            // the extras.
            if (target == playButton)
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("playback_clear_from_queue", true);

                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().playFromMediaId(item.getMediaId(), bundle);
            }
            else if (target == pauseButton)
            {
                MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();
            }
            else if (target == addIcon)
            {
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(item.getMediaId()).build();
                MediaControllerCompat.getMediaController(getActivity()).addQueueItem(description);
            }
            else if (target == addedIcon)
            {
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(item.getMediaId()).build();
                MediaControllerCompat.getMediaController(getActivity()).removeQueueItem(description);
            }
            else if (target == deleteMark)
            {
                if (mEditItems.contains(item))
                {
                    mEditItems.remove(item);
                    deleteMark.setActivated(false);
                }
                else
                {
                    mEditItems.add(item);
                    deleteMark.setActivated(true);
                }

                mContentAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemSelected()
        {

        }

        @Override
        public void onItemClear()
        {

        }
    }

    /**
     * A media item shown as a row. editable is true for queue rows and false for all-items rows.
     * It decides swipe, drag, the move handle and the stable id; for example, item id 5 gives 10
     * in the queue and 11 in the all-items list.
     */
    private static class PlaylistItem extends ListItem
    {
        public MediaItem item;
        public boolean editable;

        // queue rows and all-items rows of the same item need different stable ids
        @Override
        public long getStableId() { return editable ? (item.getItemId() << 1) : ((item.getItemId() << 1) | 1); }

        /**
         * Two rows are equal when they are both queue rows, or both all-items rows, for the same
         * media id. The numeric item id is not compared.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) { return true; }

            if ((obj == null) || (obj.getClass() != this.getClass())) { return false; }

            PlaylistItem playlistItem = (PlaylistItem) obj;

            return (editable == playlistItem.editable) && item.getMediaId().equals(playlistItem.item.getMediaId());

        }

        @Override
        public int hashCode() { return item.hashCode(); }
    }

    /**
     * One entry in the adapter's rows. The stable id is what the RecyclerView uses to keep row
     * views across rebuilds.
     */
    private abstract static class ListItem
    {
        public abstract long getStableId();
    }

    /**
     * The fixed negative ids here and below are one per row kind, each different from the others.
     */
    private static class QueueHeaderItem extends ListItem
    {
        @Override
        public long getStableId()
        {
            return -1;
        }
    }

    private static class PlaylistHeaderItem extends ListItem
    {
        @Override
        public long getStableId()
        {
            return -2;
        }
    }

    private static class QueueEmptyItem extends ListItem
    {
        @Override
        public long getStableId()
        {
            return -3;
        }
    }

    private static class EmptyItem extends ListItem
    {
        @Override
        public long getStableId()
        {
            return -6;
        }
    }

    private static class FullInfoItem extends ListItem
    {
        @Override
        public long getStableId()
        {
            return -4;
        }
    }

    private static class FullPlayerItem extends ListItem
    {
        @Override
        public long getStableId()
        {
            return -5;
        }
    }

    /**
     * Hooks called by the adapter: reset on every bind, onAttached and onDetached when the view
     * enters or leaves the window. By default they do nothing.
     */
    private abstract static class BaseViewHolder extends RecyclerView.ViewHolder
    {
        public BaseViewHolder(View itemView)
        {
            super(itemView);
        }

        protected void reset()
        {

        }

        protected void onAttached()
        {

        }

        protected void onDetached()
        {

        }
    }

    /**
     * The row shown when the all-items section has no search rows. It says loading or no results,
     * depending on the adapter's loading flag.
     */
    private class EmptyViewHolder extends BaseViewHolder
    {
        private TextView titleView;

        public EmptyViewHolder(View itemView)
        {
            super(itemView);

            titleView = itemView.findViewById(R.id.p4p_audio_titleTextView);

        }

        public void bindLoading(boolean loading)
        {
            if (loading)
            {
                titleView.setText(R.string.p4p_audio_search_loading);
            }
            else
            {
                titleView.setText(R.string.p4p_audio_search_no_results);
            }
        }
    }

    private class QueueEmptyViewHolder extends BaseViewHolder
    {
        public QueueEmptyViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Info row with the date and origin line, header, title and teaser from the current metadata.
     * It also holds a player control, shown only outside Normal state.
     */
    public class FullInfoViewHolder extends BaseViewHolder
    {
        protected PlayerControlView playerControl;
        protected TextView dateView;
        protected TextView headerView;
        protected TextView titleView;
        protected TextView teaserView;

        public FullInfoViewHolder(View itemView)
        {
            super(itemView);
            dateView = itemView.findViewById(R.id.p4p_audio_dateTextView);
            headerView = itemView.findViewById(R.id.p4p_audio_headerTextView);
            titleView = itemView.findViewById(R.id.p4p_audio_titleTextView);
            teaserView = itemView.findViewById(R.id.p4p_audio_teaserTextView);
            playerControl = itemView.findViewById(R.id.p4p_audio_playlist_playerControl);
        }

        /**
         * Hides the control in Normal state and shows it in Playlist and Search.
         */
        private void updatePlayerControl()
        {
            if (mCurrentState == PlayerState.Normal)
            {
                if (playerControl != null) { playerControl.hide(); }
            }
            else
            {
                if (playerControl != null) { playerControl.show(); }
            }
            playerControl.onAttachedToWindow();
        }

        /**
         * When the control has no player yet, attaching is posted to the view's queue and then the
         * state is applied. Otherwise the state is applied at once.
         */
        protected void onAttached()
        {
            if (playerControl.getPlayer() == null)
            {
                playerControl.post(() -> {
                    if (BaseMediaBrowserService.getPlayer() != null)
                    {
                        BaseMediaBrowserService.getPlayer().attachUi(playerControl);
                    }

                    updatePlayerControl();
                });
            }
            else
            {
                updatePlayerControl();
            }
        }

        /**
         * Releases the control from the player when the row leaves the window.
         */
        protected void onDetached()
        {
            if (BaseMediaBrowserService.getPlayer() != null)
            {
                BaseMediaBrowserService.getPlayer().detachUi(playerControl);
            }
        }

        /**
         * Fills every text from mMetadata, or empties them all when there is no metadata or no
         * description. Visibility then depends on the state and on whether each view ended up with
         * text. Finally the control is updated for the current state.
         */
        protected void reset()
        {
            if (mMetadata == null || mMetadata.getDescription() == null)
            {
                if (dateView != null)
                {
                    dateView.setText(null);
                }

                if (headerView != null)
                {
                    headerView.setText(null);
                }

                if (titleView != null)
                {
                    titleView.setText(null);
                }

                if (teaserView != null)
                {
                    teaserView.setText(null);
                }
            }
            else
            {
                if (dateView != null)
                {
                    // The line is the formatted date if it parses, then the parent name and
                    // ressort, whichever exist, separated by " / ". A date that fails to parse is dropped without
                    // notice.
                    CharSequence display_ressort = mMetadata.getText("android.media.metadata.DISPLAY_RESSORT");
                    CharSequence parent_name = mMetadata.getText("android.media.metadata.DISPLAY_PARENT_NAME");
                    CharSequence strDate = mMetadata.getText(MediaMetadataCompat.METADATA_KEY_DATE);
                    SimpleDateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd'T'h:m:ssZ", Locale.getDefault());
                    SimpleDateFormat formatTo = new SimpleDateFormat("EEEE, dd.MMMM yyyy", Locale.getDefault());
                    String objDate = null;
                    try
                    {
                        objDate = strDate != null ? formatTo.format(formatFrom.parse(strDate.toString())) : null;
                    }
                    catch (Throwable ignore) { }

                    // For example, parent "A" and ressort "B" give "A / B". If the date parsed,
                    // the date comes first with ", " before the origin; without an origin the date
                    // stands alone.
                    String origin = (parent_name != null && display_ressort != null) ? parent_name + " / " + display_ressort
                            : (parent_name != null ? parent_name.toString() : (display_ressort != null ? display_ressort.toString() : ""));
                    objDate = (objDate == null ? "" : (origin.length() > 0 ? objDate + ", " : objDate)) + origin;

                    if (objDate != null && objDate.length() > 0)
                    {
                        dateView.setText(objDate);
                    }
                    else
                    {
                        dateView.setText(null);
                    }
                }

                // Title is taken from the description first, then from the display title key. If
                // the highlight tag string resource is not empty, the text goes through HtmlUtils
                // with that tag and the tint color; otherwise it is set as is.
                if (titleView != null)
                {
                    CharSequence title = mMetadata.getDescription().getTitle();

                    if (title == null || title.length() == 0)
                    {
                        title = mMetadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                    }

                    if (title != null && title.length() > 0)
                    {
                        if (getContext() != null && getContext().getString(R.string.p4p_audio_highlighted_text_tag).length() > 0)
                        {
                            HtmlUtils.highlightHtmlClass(titleView, title.toString(), getContext().getString(R.string.p4p_audio_highlighted_text_tag), getContext().getColor(R.color.p4p_audio_highlighted_text_tintColor));
                        }
                        else
                        {
                            titleView.setText(title);
                        }
                    }
                    else
                    {
                        titleView.setText(null);
                    }
                }

                if (headerView != null)
                {
                    // Header falls back from the description subtitle to the display subtitle key.
                    // It is never highlighted.
                    CharSequence header = mMetadata.getDescription().getSubtitle();

                    if (header == null || header.length() == 0)
                    {
                        header = mMetadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                    }

                    if (header != null && header.length() > 0)
                    {
                        headerView.setText(header);
                    }
                    else
                    {
                        headerView.setText(null);
                    }
                }

                // Teaser follows the same fallback and highlight rules as the title, using the
                // description text and then the display description key.
                if (teaserView != null)
                {
                    CharSequence teaser = mMetadata.getDescription().getDescription();

                    if (teaser == null || teaser.length() == 0)
                    {
                        teaser = mMetadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
                    }

                    if (teaser != null && teaser.length() > 0)
                    {
                        if (getContext() != null && getContext().getString(R.string.p4p_audio_highlighted_text_tag).length() > 0)
                        {
                            HtmlUtils.highlightHtmlClass(teaserView, teaser.toString(), getContext().getString(R.string.p4p_audio_highlighted_text_tag), getContext().getColor(R.color.p4p_audio_highlighted_text_tintColor));
                        }
                        else
                        {
                            teaserView.setText(teaser);
                        }
                    }
                    else
                    {
                        teaserView.setText(null);
                    }
                }
            }

            // Normal shows each field that has text. Playlist and Search show only the date and
            // title when they have text, and hide the header and teaser.
            switch (mCurrentState)
            {
                case Normal:
                    if (dateView != null && dateView.getText() != null && dateView.getText().length() > 0)
                    {
                        dateView.setVisibility(View.VISIBLE);
                    }
                    else if (dateView != null)
                    {
                        dateView.setVisibility(View.GONE);
                    }

                    if (headerView != null && headerView.getText() != null && headerView.getText().length() > 0)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    else if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (titleView != null && titleView.getText() != null && titleView.getText().length() > 0)
                    {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    else if (titleView != null)
                    {
                        titleView.setVisibility(View.GONE);
                    }

                    if (teaserView != null && teaserView.getText() != null && teaserView.getText().length() > 0)
                    {
                        teaserView.setVisibility(View.VISIBLE);
                    }
                    else if (teaserView != null)
                    {
                        teaserView.setVisibility(View.GONE);
                    }
                    break;
                case Playlist:
                case Search:
                    if (dateView != null && dateView.getText() != null && dateView.getText().length() > 0)
                    {
                        dateView.setVisibility(View.VISIBLE);
                    }
                    else if (dateView != null)
                    {
                        dateView.setVisibility(View.GONE);
                    }

                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (titleView != null && titleView.getText() != null && titleView.getText().length() > 0)
                    {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    else if (titleView != null)
                    {
                        titleView.setVisibility(View.GONE);
                    }

                    if (teaserView != null && teaserView.getText() != null && teaserView.getText().length() > 0)
                    {
                        teaserView.setVisibility(View.GONE);
                    }
                    else if (teaserView != null)
                    {
                        teaserView.setVisibility(View.GONE);
                    }
                    break;
            }

            updatePlayerControl();
        }
    }

    /**
     * Player row with the control, play and pause buttons, the speed button and label, and the
     * button that opens the playlist. reset sets its layout for the current state and its labels
     * for the current speed and playback.
     */
    public class FullPlayerViewHolder extends BaseViewHolder implements View.OnClickListener
    {
        protected PlayerControlView playerControl;
        protected View playbackRateButton;
        protected TextView playbackRateValue;
        protected View playlistButton;
        protected View progressLayout;
        protected View buttonsLayout;
        protected View playbackLayout;
        protected View playButton;
        protected View pauseButton;

        public FullPlayerViewHolder(View itemView)
        {
            super(itemView);
            playlistButton = itemView.findViewById(R.id.p4p_audio_playlistButton);
            playlistButton.setOnClickListener(this);
            playbackRateButton = itemView.findViewById(R.id.p4p_audio_playbackRateButton);
            playbackRateButton.setOnClickListener(this);
            playbackRateValue = itemView.findViewById(R.id.p4p_audio_playbackRateValueTextView);
            playerControl = itemView.findViewById(R.id.p4p_audio_playerControl);
            progressLayout = itemView.findViewById(R.id.exo_progress_layout);
            buttonsLayout = itemView.findViewById(R.id.exo_buttons_layout);
            playbackLayout = itemView.findViewById(R.id.exo_playback_layout);
            playButton = itemView.findViewById(R.id.p4p_audio_playButton);
            playButton.setOnClickListener(this);
            pauseButton = itemView.findViewById(R.id.p4p_audio_pauseButton);
            pauseButton.setOnClickListener(this);
        }

        /**
         * Same attach rule as the info row, done through UiAttacher, which attaches and then calls
         * reset.
         */
        protected void onAttached()
        {
             if (playerControl.getPlayer() == null)
             {
                 playerControl.post(new UiAttacher(this));
             }
             else
             {
                 reset();
             }
        }

        @Override
        public void onClick(View v)
        {
            // The speed button opens PlayerSpeedDialog in the activity's fragment manager.
            if (v == playbackRateButton)
            {
                (new PlayerSpeedDialog()).show(getActivity().getSupportFragmentManager(), "playerSpeedDialog");
            }
            else if (v == playlistButton)
            {
                // Opens the queue and all-items sections in place, without changing screens.
                mCurrentState = PlayerState.Playlist;
                mContentAdapter.rebuildItems();
            }
            else if (v == pauseButton)
            {
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                mediaController.getTransportControls().pause();
            }
            else if (v == playButton)
            {
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                mediaController.getTransportControls().play();
            }

        }

        protected void onDetached()
        {
            if (BaseMediaBrowserService.getPlayer() != null)
            {
                BaseMediaBrowserService.getPlayer().detachUi(playerControl);
            }
        }

        /**
         * The control is shown only when metadata exists. The speed label is looked up from
         * mPlaybackSpeed. Progress stays visible in every state, while the buttons and playback
         * layouts appear only in Normal.
         */
        protected void reset()
        {
            if (mMetadata == null)
            {
                playerControl.hide();
            }
            else
            {
                playerControl.show();
            }

            float speedValue = mPlaybackSpeed;

            int playbackPos;
            String[] playbackNames = getResources().getStringArray(R.array.p4p_audio_player_speed_string_values);
            float[] playbackValues = AudioPlayer.getSupportedSpeed(getContext());

            // Finds the first supported speed exactly equal to the session speed. If none matches,
            // the loop ends at the array length.
            for (playbackPos = 0; playbackPos < playbackValues.length; ++playbackPos)
            {
                if (playbackValues[playbackPos] == speedValue)
                {
                    break;
                }
            }

            // When no value matched, the label falls back to the default speed index. For example,
            // supported speeds {0.5, 1, 1.5} with speed 1 give index 1, and speed 1.25 gives index
            // 3, which is replaced by the default.
            if (playbackPos < 0 || playbackPos >= playbackNames.length)
            {
                playbackPos = AudioPlayer.getDefaultSpeedIndex(getContext());
            }

            playbackRateValue.setText(playbackNames[playbackPos]);

            switch (mCurrentState)
            {
                case Normal:
                    if (progressLayout != null) { progressLayout.setVisibility(View.VISIBLE); }
                    if (buttonsLayout != null) { buttonsLayout.setVisibility(View.VISIBLE); }
                    if (playbackLayout != null) { playbackLayout.setVisibility(View.VISIBLE); }
                    break;
                case Search:
                case Playlist:
                    if (progressLayout != null) { progressLayout.setVisibility(View.VISIBLE); }
                    if (buttonsLayout != null) { buttonsLayout.setVisibility(View.GONE); }
                    if (playbackLayout != null) { playbackLayout.setVisibility(View.GONE); }
                    break;
            }

            // Play and pause here follow the player service directly, not mIsPlaying.
            boolean isPlaying = (BaseMediaBrowserService.getPlayer() != null && BaseMediaBrowserService.getPlayer().isPlaying());

            playButton.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
            pauseButton.setVisibility(isPlaying ? View.VISIBLE: View.INVISIBLE);
        }
    }

    /**
     * Posted by the player row when its control has no player. It attaches the player, if one
     * exists, and then resets the row.
     */
    private class UiAttacher implements Runnable
    {
        FullPlayerViewHolder viewHolder;

        public UiAttacher (FullPlayerViewHolder holder)
        {
            viewHolder = holder;
        }

        @Override
        public void run()
        {
            if (BaseMediaBrowserService.getPlayer() != null)
            {
                BaseMediaBrowserService.getPlayer().attachUi(viewHolder.playerControl);
            }

            viewHolder.reset();
        }
    }

    /**
     * Carries a queue list into a posted call to loadQueue. The callback argument is not stored.
     */
    private class QueueLoader implements Runnable
    {
        private List<MediaSessionCompat.QueueItem> queue;

        private QueueLoader(MediaControllerCompat.Callback callback, List<MediaSessionCompat.QueueItem> queue)
        {
            this.queue = queue;
        }

        @Override
        public void run()
        {
            loadQueue(queue);
        }
    }

    /**
     * Created in onCreateView by attaching SwipeDeleteCallback to the list. onStartDrag uses it to
     * start drags.
     */
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Queue items marked for removal in edit mode. The queue header and the playlist rows share
     * it, and the queue header's edit, cancel and select buttons clear it.
     */
    private final List<MediaItem> mEditItems = new ArrayList<>();
}
