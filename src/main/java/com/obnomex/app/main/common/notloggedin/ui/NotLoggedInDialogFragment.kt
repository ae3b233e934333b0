/*
 * Shows a prompt to log in or register, using a bottom sheet theme on compact layouts and a dialog
 * theme otherwise. The close button dismisses it; the other two buttons ask the view model to open
 * a web view dialog, passing a key and a localized title. Between onStart and onStop it listens
 * for fragments attached to the activity. When an InfoDialogFragment tagged "loginSuccessful"
 * appears, it closes this dialog once that one is dismissed. The binding lives from onCreateView
 * until onDestroyView, and onClick relies on it being set.
 */
package com.obnomex.app.main.common.notloggedin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.obnomex.app.binding.DialogNotLoggedInBinding
import com.obnomex.app.engine.audio.device.isCompactFragment
import com.obnomex.app.main.common.InfoDialogFragment
import com.obnomex.app.main.common.notloggedin.viewmodel.NotLoggedInViewModel
import com.obnomex.app.managers.FragmentListenerRegistry
import net.netzindianer.lr.R

class NotLoggedInDialogFragment : NotLoggedInDialogBase(), View.OnClickListener, FragmentListenerRegistry.FragmentListener {
	
	private val viewModel: NotLoggedInViewModel by viewModels()
	private var binding: DialogNotLoggedInBinding? = null
	/**
	 * Size and background values are read lazily from resources, so each is resolved once on first
	 * access while the fragment is attached.
	 */
	override val widthPercent: Int? by lazy {
		resources.getInteger(R.integer.not_logged_in_dialog_width_percentage)
	}
	
	override val heightPercent: Int? by lazy {
		resources.getInteger(R.integer.not_logged_in_dialog_height_percentage)
	}
	
	override val maxHeight: Int? by lazy {
		resources.getDimensionPixelSize(R.dimen.not_logged_in_dialog_max_height)
	}
	
	override val peekHeight: Int by lazy {
		resources.getDimensionPixelSize(R.dimen.not_logged_in_dialog_expanded_offset)
	}
	
	override val backgroundRes: Int? by lazy {
		R.drawable.shape_rectangle_dialog
	}
	
	/**
	 * The theme is chosen each time it is requested, based on whether the fragment is in a compact
	 * layout.
	 */
	override fun getTheme(): Int = if (isCompactFragment()) R.style.NotLoggedIn_BottomSheetDialog_Theme else R.style.NotLoggedIn_Dialog_Theme
	
	/**
	 * Fragments that are not InfoDialogFragment, and any tag other than "loginSuccessful", are
	 * ignored.
	 */
	override fun onFragmentChanged(fragment: Fragment?) {
		if(fragment !is InfoDialogFragment) return
		when (fragment.tag) {
			"loginSuccessful" -> { fragment.addDismissListener(object : InfoDialogFragment.DismissListener {
				// Closes this dialog when the success dialog goes away; if this dialog is already
				// gone, nothing happens.
				override fun onDialogDismissed(fragment: DialogFragment) {
					dialog?.dismiss()
				}
			}) }
			else -> {}
		}
	}
	
	override fun onClick(view: View) {
		// Throws NullPointerException if a click arrives after onDestroyView has cleared the
		// binding.
		with(binding!!) {
			when (view) {
				closeButton -> {
					dismiss()
				}

				loginButton -> {
					viewModel.openWebViewDialog(
						"loginUrl",
						getString(R.string.login)
					)
				}

				registerButton -> {
					viewModel.openWebViewDialog(
						"registerUrl",
						getString(R.string.register)
					)
				}
			}
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = DialogNotLoggedInBinding.inflate(inflater, container, false)
		binding?.apply {
			closeButton.setOnClickListener(this@NotLoggedInDialogFragment)
			loginButton.setOnClickListener(this@NotLoggedInDialogFragment)
			registerButton.setOnClickListener(this@NotLoggedInDialogFragment)
		}
		return binding!!.root
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		binding = null
	}

	override fun onStart() {
		super.onStart()
		// Registering here and unregistering in onStop keeps the listener active only while the
		// fragment is started, so a success dialog attached while it is stopped is not seen.
		registerOnActivityFragmentAttachedListener(this)
	}
	
	override fun onStop() {
		super.onStop()
		unregisterOnActivityFragmentAttachedListener(this)
	}

}
