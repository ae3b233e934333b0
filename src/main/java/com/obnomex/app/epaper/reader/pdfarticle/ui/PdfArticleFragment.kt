/*
 * Text-to-speech options dialog for PDF articles, using the PdfArticleViewModel shared with the
 * host activity as its audio view model.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui

import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.audio.viewmodel.AudioViewModel
import com.obnomex.app.epaper.reader.pdfarticle.viewmodel.PdfArticleViewModel
import com.obnomex.app.epaper.tts.options.TtsOptionsDialog

class PdfArticleFragment : TtsOptionsDialog() {

    override val audioViewModel: AudioViewModel by activityViewModels<PdfArticleViewModel>()
}
