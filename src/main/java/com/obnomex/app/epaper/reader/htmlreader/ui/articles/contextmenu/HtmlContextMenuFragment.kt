/*
 * Hands the shared font size dialog the activity-scoped HtmlContextMenuViewModel, so its buttons
 * change the HTML reader's font size through the repository.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.articles.contextmenu

import androidx.fragment.app.activityViewModels
import com.obnomex.app.main.common.base.FontSizeDialog
import com.obnomex.app.main.common.base.FontSizeViewModel

class HtmlContextMenuFragment : FontSizeDialog() {
    private val viewModelLazy: HtmlContextMenuViewModel by activityViewModels()

    override val viewModel: FontSizeViewModel get() = viewModelLazy
}
