/*
 * Font-size dialog wired to the online context-menu view model held by its parent fragment.
 */
package com.obnomex.app.online.article.ui.contextmenu

import androidx.fragment.app.viewModels
import com.obnomex.app.main.common.base.FontSizeDialog

class OnlineContextMenuFragment : FontSizeDialog() {

    override val viewModel: OnlineContextMenuViewModel by viewModels({ requireParentFragment() })
}
