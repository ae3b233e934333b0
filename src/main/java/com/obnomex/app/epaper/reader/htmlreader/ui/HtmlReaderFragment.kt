/*
 * Shows the TTS options dialog against the activity-scoped HtmlReaderViewModel, so the options act
 * on the same audio state the hosting activity holds.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui

import androidx.fragment.app.activityViewModels
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlReaderViewModel
import com.obnomex.app.epaper.tts.options.TtsOptionsDialog
import com.obnomex.app.epaper.audio.viewmodel.AudioViewModel

class HtmlReaderFragment : TtsOptionsDialog() {

  override val audioViewModel: AudioViewModel by activityViewModels<HtmlReaderViewModel>()
}
