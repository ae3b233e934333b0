/*
 * Bookmark action that reports a logout to the fragment's tracking manager, then asks its view
 * model to log out.
 */
package com.obnomex.app.main.settings.ui

import com.obnomex.p4p.core.BookmarkAction

class LogoutTask internal constructor(private val menuContentFragment: MenuContentFragment) : BookmarkAction() {

    override fun execute() {
        menuContentFragment.trackingManager.trackLogout()
        menuContentFragment.viewModel.logout()
    }
}
