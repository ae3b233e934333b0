/*
 * Bundles a URL key and title under WebViewModel's keys and posts them to AppEventManager as a
 * navigation event.
 */
package com.obnomex.app.usecases.navigation

import androidx.core.os.bundleOf
import com.obnomex.app.intents.ConsumableEvent.ConsumableValue
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.online.web.WebViewModel
import net.netzindianer.lr.R

class WebViewNavigator(private val appNavigator: AppEventManager) {
    fun openWebView(
        keyUrl: String,
        title: String,
    ) {
        val res = bundleOf(Pair(WebViewModel.KEY_URL, keyUrl), Pair(WebViewModel.KEY_TITLE, title))
        // The keys "loginUrl" and "registerUrl" go to the login fragment; any other key opens the
        // dialog web view.
        val destination =
            if (keyUrl == "loginUrl" || keyUrl == "registerUrl") {
                R.id.action_global_fragment_login
            } else {
                R.id.action_global_fragment_dialog_web_view
            }
        appNavigator.postEvent(
            ConsumableValue(
                destination,
                res
            )
        )
    }
}
