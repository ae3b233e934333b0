/*
 * Shows a short info dialog with an optional icon, a title and an optional description, all passed
 * as resource ids in the fragment arguments. It closes itself 3.5 seconds after creation through a
 * runnable posted on a main-thread Handler. Callers build it with newInstance and may register
 * DismissListeners, which onDismiss notifies. onDestroyView clears the listeners and removes the
 * pending auto-dismiss.
 */
package com.obnomex.app.main.common

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obnomex.app.binding.DialogInfoBinding
import net.netzindianer.lr.R

class InfoDialogFragment : DialogFragment() {

    /**
     * Callback that receives the fragment being dismissed.
     */
    fun interface DismissListener {
        fun onDialogDismissed(dialog: DialogFragment)
    }

    private var binding: DialogInfoBinding? = null
    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }
    private val handler: Handler by handlerLazy
    /**
     * Kept as a single instance so the same runnable that was posted can later be removed.
     */
    private val dismissRunnableLazy = lazy { DismissDialogRunnable(this) }
    private val dismissRunnable: Runnable by dismissRunnableLazy
    /**
     * A set, so adding the same listener twice still notifies it only once.
     */
    private val listeners = HashSet<DismissListener>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DialogInfoBinding.inflate(layoutInflater)

        arguments?.run {
            // An icon id of -1 means no icon, and the view is set to GONE so it takes no space.
            getInt(ARG_ICON_RES_ID).let { res ->
                if (res != -1) {
                    binding!!.infoIcon.setImageResource(res)
                } else {
                    binding!!.infoIcon.visibility = View.GONE
                }
            }
            // The title has no -1 check and is always looked up as a string resource.
            binding!!.infoTitle.text = getString(getInt(ARG_TITLE_RES_ID))
            getInt(ARG_DESCRIPTION_RES_ID).let { res ->
                if (res != -1) {
                    binding!!.infoDescription.text = getString(res)
                } else {
                    binding!!.infoDescription.visibility = View.GONE
                }
            }
        }

        // Auto-dismiss 3500 ms after the dialog is created, posted on the main looper.
        handler.postDelayed(dismissRunnable, 3500)

        // The transparent background leaves only the inflated layout's own background visible.
        return MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_App_MaterialAlertDialog)
            .setBackground(ColorDrawable(Color.TRANSPARENT))
            .setView(binding!!.root)
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listeners.clear()
        // Removes the pending auto-dismiss so it does not run after the view is gone.
        handler.removeCallbacks(dismissRunnable)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Each registered listener is called with this fragment.
        listeners.forEach { listener ->
            listener.onDialogDismissed(this)
        }
    }

    //region Listeners
    fun addDismissListener(listener: DismissListener) {
        listeners.add(listener)
    }
    //endregion

    companion object {
        private const val ARG_ICON_RES_ID = "iconResId"
        private const val ARG_TITLE_RES_ID = "titleResId"
        private const val ARG_DESCRIPTION_RES_ID = "descriptionResId"

        @JvmStatic
        fun newInstance(
            iconResId: Int,
            titleResId: Int,
            descriptionResId: Int
        ) = InfoDialogFragment().apply {
            // Stored as fragment arguments so the ids are read again in onCreateDialog when the
            // fragment is recreated.
            arguments = bundleOf(
                ARG_ICON_RES_ID to iconResId,
                ARG_TITLE_RES_ID to titleResId,
                ARG_DESCRIPTION_RES_ID to descriptionResId
            )
        }
    }
}
