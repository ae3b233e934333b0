/*
 * Drives a small options dialog whose button visibility follows the audio view model's LiveData
 * and whose clicks go to the view model, the media controller's transport controls, or the event
 * bus, after which the dialog always dismisses. The view binding lives from onCreateDialog until
 * onDestroyView, and the root view and layout config are computed lazily on first access.
 * Subclasses supply the AudioViewModel. Playlist edits go straight to the controller's queue when
 * the player is active, and otherwise go out as an event-bus toggle.
 */
package com.obnomex.app.epaper.tts.options

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Gravity
import android.view.View
import androidx.core.view.isVisible
import com.obnomex.app.binding.FragmentDialogTtsOptionsBinding
import com.obnomex.app.binding.PlaylistButtonsBinding
import com.obnomex.app.engine.audio.ui.NPGFullPlayerActivity
import com.obnomex.app.epaper.audio.viewmodel.AudioViewModel
import com.obnomex.app.util.DialogType
import com.obnomex.app.util.animdialog.AnimatedDialogConfig
import com.obnomex.app.util.ui.FragmentListener
import com.obnomex.events.EventPoster
import net.netzindianer.lr.R

/**
 * Options dialog anchored to the TTS button. It shows a "Play" or "Pause" button depending on
 * whether the current article is playing, an "Add to queue" or "Remove from queue" button
 * depending on whether the current article is enqueued, and a button to open the playlist.
 */
abstract class TtsOptionsDialog : HiltBaseFragment(), View.OnClickListener {
    companion object {
        const val INITIAL_VALUE = 0
    }

    private var _binding: FragmentDialogTtsOptionsBinding? = null
    /**
     * Throws if read before onCreateDialog inflates the binding or after onDestroyView clears it.
     */
    private val binding get() = _binding!!
    abstract val audioViewModel: AudioViewModel

    /**
     * Caches binding.root at first access, so it must not be read before the binding is inflated.
     */
    private val rootViewLazy by lazy {
        binding.root
    }

    private val ttsButtonId =
        R.id.tts_button
    override val anchorViewId: Int
        get() = ttsButtonId

    override val config: AnimatedDialogConfig
        get() = dialogOptionsLazy
    override val contentView: View
        get() = rootViewLazy

    /**
     * Looked up fresh from the hosting activity on each access; null when the activity has no
     * controller, and requireActivity throws when detached.
     */
    private val mediaController: MediaControllerCompat?
        get() = MediaControllerCompat.getMediaController(requireActivity())

    private val dialogOptionsLazy by lazy {
        // Smartphone layouts open the dialog above the anchor's vertical reference and larger
        // layouts below, always aligned to the end side, with width and offset from dimension
        // resources.
        val gravity = when {
            requireContext().resources.getBoolean(R.bool.isSmartphoneUi) -> Gravity.TOP
            else -> Gravity.BOTTOM
        }
        val dialogWidth =
            resources.getDimensionPixelSize(R.dimen.tts_options_dialog_width)
        val dialogVerticalOffset =
            resources.getDimensionPixelSize(R.dimen.tts_dialog_vertical_offset)
        AnimatedDialogConfig(
            verticalGravity = gravity,
            horizontalGravity = Gravity.END,
            customWidth = dialogWidth,
            verticalOffset = dialogVerticalOffset
        )
    }
    private var host: FragmentListener? = null

    override fun onDismissRequested() {
        super.onDismissRequested()
        // Tells the host, if the context implements FragmentListener, that this fragment was
        // dismissed; otherwise host stays null and nothing is sent.
        host?.onFragmentSelected(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? FragmentListener)?.let { host = it }
    }

    override fun onClick(v: View?) {
        // Every branch, and a click on any other view, falls through to the dismiss below.
        when (v) {
            // Start playing new item
            binding.content.playButton -> {
                audioViewModel.playCurrentArticle()
            }
            // Pause
            binding.content.pauseButton -> {
                mediaController?.transportControls?.pause()
            }
            // Add current item to the playlist
            binding.content.addToPlaylistButton -> {
                DialogType.showDialog(DialogType.ARTICLE_ADDED_TO_QUEUE)
                updatePlaylist(true)
            }
            // Remove current item from the playlist
            binding.content.removeFromPlaylistButton -> {
                DialogType.showDialog(DialogType.ARTICLE_REMOVED_FROM_QUEUE)
                updatePlaylist(false)
            }
            // Opens the full player activity showing the playlist
            binding.content.playlistButton -> {
                // An idle player at position 0 gets the current article prepared, not played,
                // before the full player opens on its playlist.
                mediaController?.let { prepareIfIdle(it) }
                val intent = Intent(activity, NPGFullPlayerActivity::class.java).apply {
                    putExtra(
                        "EXTRA_SHOW_PLAYLIST",
                        true
                    )
                }
                activity?.startActivity(intent)
            }
        }
        dialog?.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflating before the super call means binding is already set whenever contentView is
        // read from then on.
        _binding = FragmentDialogTtsOptionsBinding.inflate(layoutInflater)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references; binding must not be used after this.
        _binding = null
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bind click listeners
        bindClickListeners(this)
        // Observe play button visibility
        audioViewModel.isCurrentArticlePlaying.observe(viewLifecycleOwner) { isCurrent ->
            binding.content.playButton.isVisible = !isCurrent
            // Exactly one of play or pause is shown; until the view model has both a playing guid
            // and a player state, the layout's default visibility stays.
            binding.content.pauseButton.isVisible = isCurrent
        }
        // Observe playlist states
        audioViewModel.isCurrentArticleInPlaylist.observe(viewLifecycleOwner) { isInPlaylist ->
            binding.content.addToPlaylistButton.isVisible = !isInPlaylist
            // Exactly one of add or remove is shown, and only after a playlist has been received.
            binding.content.removeFromPlaylistButton.isVisible = isInPlaylist
        }
    }

    /**
     * Passing null strips every listener, which updatePlaylist uses so no second button reacts
     * before the dialog closes.
     */
    private fun bindClickListeners(
        listener: View.OnClickListener?
    ): PlaylistButtonsBinding =
        binding.content.apply {
            playButton.setOnClickListener(listener)
            pauseButton.setOnClickListener(listener)
            addToPlaylistButton.setOnClickListener(listener)
            removeFromPlaylistButton.setOnClickListener(listener)
            playlistButton.setOnClickListener(listener)
        }

    /**
     * Prepares only when the position is at most 0 and the state is NONE, STOPPED or PAUSED:
     * paused at 0 prepares, paused at 5000 does not. Any throwable, such as from a missing
     * playback state, is caught and ignored.
     */
    private fun prepareIfIdle(mediaController: MediaControllerCompat) {
        try {
            val pos = mediaController.playbackState.position
            val state = mediaController.playbackState.state
            if (pos <= 0 && listOf(
                    PlaybackStateCompat.STATE_NONE,
                    PlaybackStateCompat.STATE_STOPPED,
                    PlaybackStateCompat.STATE_PAUSED
                ).contains(state)
            ) {
                audioViewModel.prepareCurrentArticle()
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Add or remove the current item from the playlist.
     */
    private fun updatePlaylist(addToPlaylist: Boolean) {
        // Listeners are removed before the item check, so they stay removed even when there is no
        // current item and nothing else happens.
        bindClickListeners(null)
        val audioItem = audioViewModel.currentAudioItem.value ?: return
        // The queue item is identified by its media id only
        val desc = MediaDescriptionCompat.Builder().apply {
            setMediaId(audioItem.mediaId)
        }.build()
        mediaController?.let { controller ->
            // If the player has been initialized, we can directly work with its queue. If it is
            // idle or stopped, only trigger an event bus event instead.
            val state = controller.playbackState.state
            // Any state other than NONE or STOPPED, paused included, edits the controller's queue
            // directly.
            if (state != PlaybackStateCompat.STATE_NONE &&
                state != PlaybackStateCompat.STATE_STOPPED
            ) {
                if (addToPlaylist) {
                    controller.addQueueItem(desc)
                } else {
                    controller.removeQueueItem(desc)
                }
            } else {
                // Let the playlist toggle the item
                EventPoster.post(
                    "evNPGToggleItemInPlaylist",
                    audioItem
                )
            }
            // Only adding prepares an idle player; removing never does.
            if (addToPlaylist) {
                prepareIfIdle(controller)
            }
        }
    }
}
