/*
 * Font-size dialog for the PDF view, using the activity-scoped PdfContextMenuViewModel as its
 * font-size view model.
 */
package com.obnomex.app.epaper.reader.pdfarticle.ui

import androidx.fragment.app.activityViewModels
import com.obnomex.app.main.common.base.FontSizeDialog
import com.obnomex.app.main.common.base.FontSizeViewModel

class PdfContextMenuFragment : FontSizeDialog() {

    override val viewModel: FontSizeViewModel by activityViewModels<PdfContextMenuViewModel>()
}
