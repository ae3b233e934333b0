/*
 * Builds Material alert dialogs for the activity that App reports as current, from either literal
 * text or a string resource id. The factory methods only capture the message, and the returned
 * inner builder's create() copies the message, title, button texts and listeners set on the base
 * builder into a MaterialAlertDialogBuilder.
 */
package com.obnomex.app.dialog.actions

import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obnomex.p4p.core.App
import app.web.DialogFactory

class AlertDialogFactory : DialogFactory() {
    override fun createFromText(text: CharSequence?): DialogFactory.DialogBuilder = DialogBuilder(text)
    override fun createFromResource(id: Int): DialogFactory.DialogBuilder = DialogBuilder(App.get().getString(id))


    inner class DialogBuilder(message: CharSequence?) : DialogFactory.DialogBuilder(message) {
        override fun create(): AlertDialog {

            val alertDialogBuilder = MaterialAlertDialogBuilder(App.get().currentActivity)
            message?.let { alertDialogBuilder.setMessage(it) }
            title?.let { alertDialogBuilder.setTitle(it) }
            positiveText?.let {
                val listener = positiveListener?.let(::PositiveActionListener)
                alertDialogBuilder.setPositiveButton(it, listener)
            }
            // The negative text and listener are placed on the neutral button, wrapped in
            // NeutralActionListener, not on a negative button.
            negativeText?.let {
                val listener = negativeListener?.let(::NeutralActionListener)
                alertDialogBuilder.setNeutralButton(it, listener)
            }
            // The builder's setter returns the builder, so cancel is non-null only when a cancel
            // listener was set.
            val cancel = cancelListener?.let { alertDialogBuilder.setOnCancelListener(CancelActionListener(it)) }
            if (cancel == null && cancelable)
                alertDialogBuilder.setCancelable(false)


            val dialog = alertDialogBuilder.create()
            if(cancelable)
                dialog.setCanceledOnTouchOutside(false)
            return dialog
        }

    }
}
