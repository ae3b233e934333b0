/*
 * Keeps no state of its own and passes the URL key and dialog title unchanged to the injected
 * WebViewNavigator, which opens the web view.
 */
package com.obnomex.app.main.common.notloggedin.viewmodel

import androidx.lifecycle.ViewModel
import com.obnomex.app.usecases.navigation.WebViewNavigator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
internal class NotLoggedInViewModel @Inject constructor(
		private val openWebViewDialogUseCase: WebViewNavigator
): ViewModel() {

	fun openWebViewDialog(keyUrl: String, title: String) {
		openWebViewDialogUseCase.openWebView(keyUrl, title)
	}
}
