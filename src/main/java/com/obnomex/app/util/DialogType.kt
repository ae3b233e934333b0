/*
 * Maps each in-app notice to an info dialog's icon, title and description resources, and shows
 * that dialog on whichever activity is current. Each constant's label is passed as the fragment
 * tag when showing, so the tag tells which notice is displayed. showDialog gets the current
 * activity's fragment manager, builds the dialog through an exhaustive when, and shows it; if no
 * activity is current, nothing is shown.
 */
package com.obnomex.app.util

import com.obnomex.app.main.common.InfoDialogFragment
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R

/**
 * label is the fragment tag used by showDialog, and no two constants share a label.
 */
enum class DialogType(val label: String) {
    LOGIN_SUCCESSFUL("loginSuccessful"),
    LOGIN_FAILED("loginFailed"),
    LOGOUT_SUCCESSFUL("logoutSuccessful"),
    LOGOUT_FAILED("logoutFailed"),
    TTS_NOT_AVAILABLE("ttsNotAvailable"),
    ARTICLE_BOOKMARKED("articleBookmarked"),
    ARTICLE_BOOKMARK_REMOVED("articleBookmarkRemoved"),
    ARTICLE_ADDED_TO_QUEUE("ttsArticleAddedToQueue"),
    ARTICLE_REMOVED_FROM_QUEUE("ttsArticleRemovedFromQueue"),
    RESTORE_SUCCESSFUL("restoreSuccessful"),
    RESTORE_FAILED("restoreFailed");

    companion object {
        /**
         * Does nothing when there is no current activity, so the caller gets no sign that the
         * notice was skipped. Calling it after the activity has saved its state makes the show
         * transaction's commit throw.
         */
        fun showDialog(dialogType: DialogType) {
            (App.get().currentActivity?.supportFragmentManager)?.let { fragmentManager ->
                val dialog = when (dialogType) {
                    LOGIN_SUCCESSFUL ->
                        InfoDialogFragment.newInstance(
                            R.drawable.ic_login_successful,
                            R.string.info_login_successful_title,
                            R.string.info_login_successful_description
                        )
                    // Login and logout failures share the same failure icon and differ only in
                    // their texts.
                    LOGIN_FAILED ->
                        InfoDialogFragment.newInstance(
                            R.drawable.ic_failed,
                            R.string.info_login_failed_title,
                            R.string.info_login_failed_description)
                    LOGOUT_SUCCESSFUL ->
                        InfoDialogFragment.newInstance(
                            R.drawable.ic_logout_successful,
                            R.string.info_logout_successful_title,
                            R.string.info_logout_successful_description
                        )
                    LOGOUT_FAILED ->
                        InfoDialogFragment.newInstance(
                            R.drawable.ic_failed,
                            R.string.info_logout_failed_title,
                            R.string.info_logout_failed_description
                        )
                    TTS_NOT_AVAILABLE ->
                        InfoDialogFragment.newInstance(
                            R.drawable.ic_tts_disabled,
                            R.string.info_no_tts_title,
                            R.string.info_no_tts_description
                        )
                    ARTICLE_BOOKMARKED ->
                        InfoDialogFragment.newInstance(
                            R.drawable.ic_bookmark,
                            R.string.info_bookmark_added_title,
                            R.string.info_bookmark_added_description
                        )
                    ARTICLE_BOOKMARK_REMOVED ->
                        InfoDialogFragment.newInstance(
                            R.drawable.ic_bookmark_not_selected,
                            R.string.info_bookmark_removed_title,
                            R.string.info_bookmark_removed_description
                        )
                    ARTICLE_ADDED_TO_QUEUE ->
                        InfoDialogFragment.newInstance(
                            R.drawable.ic_playlist_added,
                            R.string.info_added_to_queue_title,
                            R.string.info_added_to_queue_description
                        )
                    ARTICLE_REMOVED_FROM_QUEUE ->
                        InfoDialogFragment.newInstance(
                            R.drawable.ic_playlist_remove,
                            R.string.info_removed_from_queue_title,
                            R.string.info_removed_from_description
                        )
                    // Both restore outcomes pass -1 in place of an icon and a description resource
                    // id, giving a title-only call.
                    RESTORE_SUCCESSFUL ->
                        InfoDialogFragment.newInstance(
                            -1,
                            R.string.abo_restore_comlpeted,
                            -1
                        )
                    RESTORE_FAILED ->
                        InfoDialogFragment.newInstance(
                            -1,
                            R.string.abo_restore_failed,
                            -1
                        )
                }

                // Using the label as tag lets each notice type be found separately by tag in the
                // fragment manager.
                dialog.show(fragmentManager, dialogType.label)
            }
        }
    }
}
