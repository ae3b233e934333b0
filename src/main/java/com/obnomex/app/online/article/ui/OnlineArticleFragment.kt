/*
 * Supplies the text-to-speech options dialog with the article view model as its audio view model.
 */
package com.obnomex.app.online.article.ui

import androidx.fragment.app.viewModels
import com.obnomex.app.epaper.tts.options.TtsOptionsDialog
import com.obnomex.app.epaper.audio.viewmodel.AudioViewModel
import com.obnomex.app.online.article.OnlineArticleViewModel

class OnlineArticleFragment : TtsOptionsDialog() {

    /**
     * Scoped to the parent fragment, so the parent's existing instance is reused rather than a new
     * one created.
     */
    private val viewModel: OnlineArticleViewModel by viewModels({ requireParentFragment() })
    override val audioViewModel: AudioViewModel
        get() = viewModel
}
