/*
 * Shows the not-logged-in prompt as a dialog, using a bottom-sheet theme on compact layouts. The
 * close button backs out of the screen, and the login and register buttons ask
 * NotLoggedInViewModel to open the matching web view dialog. Size and background come from lazily
 * read resources, which the overridden base properties return. While started, the dialog listens
 * for fragment attachments. When an InfoDialogFragment tagged "loginSuccessful" appears, it adds a
 * dismiss listener so this dialog closes once that info dialog is dismissed.
 */
package com.obnomex.app.main.common.notloggedin.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.obnomex.app.binding.DialogNotLoggedInPuzzleBinding
import com.obnomex.app.engine.audio.device.isCompactFragment
import com.obnomex.app.main.common.InfoDialogFragment
import com.obnomex.app.main.common.notloggedin.viewmodel.NotLoggedInViewModel
import com.obnomex.app.managers.FragmentListenerRegistry
import androidx.fragment.app.DialogFragment
import net.netzindianer.lr.R

class NotLoggedInPuzzleDialogFragment: NotLoggedInPuzzleDialogBase(), View.OnClickListener, FragmentListenerRegistry.FragmentListener {

    //--- Full Class Members --------------------------------------------------------------------------------

    private val viewModelLazy: NotLoggedInViewModel by viewModels()
    
    private var binding: DialogNotLoggedInPuzzleBinding? = null

    /**
     * Read lazily because resources are only reachable once the fragment is attached; each value
     * is then cached for later reads.
     */
    private val widthPercentLazy by lazy { resources.getInteger(R.integer.not_logged_in_dialog_width_percentage) }
    private val defaultPercent by lazy { 80 }
    private val maxHeightLazy by lazy { resources.getDimensionPixelSize(R.dimen.not_logged_in_dialog_max_height) }
    private val expandedOffset by lazy { resources.getDimensionPixelSize(R.dimen.not_logged_in_dialog_expanded_offset) }
    private val backgroundDrawable by lazy { R.drawable.shape_rectangle_dialog }

    //--- Full Class Overrides --------------------------------------------------------------------------------

    override val backgroundRes: Int? get() = backgroundDrawable

    /**
     * The height fraction is the fixed 80, unlike the width fraction, which comes from a resource.
     */
    override val heightPercent: Int? get() = defaultPercent

    override val maxHeight: Int? get() = maxHeightLazy

    override val peekHeight: Int get() = expandedOffset

    override val widthPercent: Int? get() = widthPercentLazy

    override fun getTheme() = if (isCompactFragment()) R.style.NotLoggedIn_BottomSheetDialog_Theme else R.style.NotLoggedIn_Dialog_Theme

    override fun onFragmentChanged(fragment: Fragment?){
        if (fragment !is InfoDialogFragment) return
        if (fragment.tag == "loginSuccessful") {
            fragment.addDismissListener(object : InfoDialogFragment.DismissListener {
                override fun onDialogDismissed(fragment: DialogFragment) {
                    this@NotLoggedInPuzzleDialogFragment.dialog?.dismiss()
                }
            })
        }
    }

    /**
     * Cancelling, for example by back or an outside touch, also backs the activity out, matching
     * what the close button does.
     */
    override fun onCancel(dialog: DialogInterface) {
        activity?.onBackPressed()
        super.onCancel(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogNotLoggedInPuzzleBinding.inflate(inflater, container, false)
        binding!!.closeButton.setOnClickListener(this)
        binding!!.loginButton.setOnClickListener(this)
        binding!!.registerButton.setOnClickListener(this)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister call in onStop, so attach events are only handled while the
        // dialog is started.
        registerOnActivityFragmentAttachedListener(this)
    }

    override fun onStop() {
        super.onStop()
        unregisterOnActivityFragmentAttachedListener(this)
    }
    
    override fun onClick(view: View) {
        when {
            view == binding!!.closeButton -> {
                // Backs out of the host screen and then dismisses; dismiss() does not go through
                // onCancel, so onBackPressed runs only once on this path.
                activity?.onBackPressed()
                dismiss()
            }
            view == binding!!.loginButton -> viewModelLazy.openWebViewDialog("loginUrl", getString(R.string.login))
            view == binding!!.registerButton -> viewModelLazy.openWebViewDialog("registerUrl", getString(R.string.register))
        }
    }
}
