/*
 * When performed, calls deselectAll on the fragment's view model.
 */
package com.obnomex.app.epaper.archive.ui

import com.obnomex.p4p.core.BookmarkAction

class RemoveConfirmAction(private val fragment: ArchiveFragment): BookmarkAction() {
    override fun perform() {
        fragment.viewModel.deselectAll()
    }
}
