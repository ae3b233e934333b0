/*
 * Shows a signed-out user a register button and a login button. Tapping either one asks the view
 * model to open a web view dialog, passing the URL key "registerUrl" or "loginUrl" and the
 * matching string resource as the title. The binding exists only between onCreateView and
 * onDestroyView, so clicks work only while the view is alive.
 */
package com.obnomex.app.main.common.notloggedin.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.obnomex.app.binding.NotLoggedInRecommendationsBinding
import com.obnomex.app.main.common.notloggedin.viewmodel.NotLoggedInViewModel
import dagger.hilt.android.AndroidEntryPoint
import net.netzindianer.lr.R

@AndroidEntryPoint
internal class NotLoggedInRecommendationsFragment: NotLoggedInRecommendationsBase(), View.OnClickListener {

	//
	// viewModel
	//
	private val viewModel: NotLoggedInViewModel by viewModels()
	//
	// binding
	//
	private var binding: NotLoggedInRecommendationsBinding? = null
	override fun onClick(view: View?) {
		// The clicked view is compared against the two bound buttons; a click from any other view
		// does nothing.
		when(view) {
			binding!!.registerButton -> {
				val titleKey = getString(R.string.register)
				viewModel.openWebViewDialog("registerUrl", titleKey)
			}

			binding!!.loginButton -> {
				val titleKey = getString(R.string.login)
				viewModel.openWebViewDialog("loginUrl", titleKey)
			}
		}
	}

	//
	// lifecycle
	//
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = NotLoggedInRecommendationsBinding.inflate(inflater, container, false)
		binding!!.registerButton.setOnClickListener(this)
		binding!!.loginButton.setOnClickListener(this)
		return binding!!.root
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Clearing the binding lets the destroyed view hierarchy be freed while the fragment
		// instance may still live on.
		binding = null
	}
}
