/*
 * Confirmation callback that calls selectAll on the given DeleteModeDialog's shared view model.
 */
package com.obnomex.app.epaper.archive.ui

import com.obnomex.p4p.core.DialogButtonCallback

class RemoveConfirmListener(
    private val dialog: DeleteModeDialog
) : DialogButtonCallback() {

    override fun onButtonClicked() {
        dialog.viewModel.selectAll()
    }

}
