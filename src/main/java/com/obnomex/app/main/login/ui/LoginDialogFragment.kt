/*
 * Shows the login web page as a dialog. In compact layouts it uses a bottom-sheet theme and the
 * sheet cannot be dragged. Page loads go through an injected UrlOverrideClient. While the fragment
 * is started, it listens for fragment changes in the activity. When an InfoDialogFragment tagged
 * "loginSuccessful" becomes active, dismissing that dialog also closes this one. Unless the
 * activity is changing configuration, the root view is handed to the view model's cache when the
 * view is destroyed.
 */
package com.obnomex.app.main.login.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obnomex.app.engine.audio.device.isCompactFragment
import com.obnomex.app.main.common.InfoDialogFragment
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.FragmentListenerRegistry
import com.obnomex.app.webview.UrlOverrideClient
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.netzindianer.lr.R

@AndroidEntryPoint
class LoginDialogFragment : HiltLoginDialogFragment(), FragmentListenerRegistry.FragmentListener {

    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    @Inject
    lateinit var loginWebViewClient: UrlOverrideClient

    /**
     * The bottom-sheet login theme is used only when isCompactFragment() is true; otherwise the
     * base class decides.
     */
    override fun getTheme(): Int {
        val compactTheme = isCompactFragment()
        if (compactTheme) {
            return R.style.Login_BottomSheetDialog_Theme
        }

        return super.getTheme()
    }

    override fun configureBehavior(behavior: BottomSheetBehavior<*>) {
        super.configureBehavior(behavior)
        // Runs after the base setup, so this setting wins over anything configured there. The user
        // then cannot drag the sheet.
        behavior.setDraggable(false)
    }

    override fun getWebViewClient(): WebViewClient {
        return loginWebViewClient
    }

    /**
     * Fragments that are not an InfoDialogFragment, or that have any other tag, are ignored. For
     * "loginSuccessful", dismissing the info dialog dismisses this login dialog too.
     */
    override fun onFragmentChanged(activeFragment: Fragment?) {
        val infoDialog = activeFragment as? InfoDialogFragment ?: return
        when (infoDialog.tag) {
            "loginSuccessful" -> {
                infoDialog.addDismissListener(object : InfoDialogFragment.DismissListener {
                    override fun onDialogDismissed(fragment: DialogFragment) {
                        dialog?.dismiss()
                    }
                })
            }
        }
    }

    override fun onDestroyView() {
        val root = binding.root
        // detach the cached view so it can be reattached later
        (root.parent as? ViewGroup)?.removeView(root)
        // The root was detached above so it can be cached without a parent. During a configuration
        // change it is detached but not stored.
        if (!requireActivity().isChangingConfigurations) viewModel.cacheView(cacheKey, root)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with onStop, so onFragmentChanged is only called while this
        // fragment is started.
        registerOnActivityFragmentAttachedListener(this)
    }

    override fun onStop() {
        super.onStop()
        unregisterOnActivityFragmentAttachedListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The web view's scrolls are then not passed on as nested scrolls to an enclosing
        // scrolling parent, such as the bottom sheet.
        binding.webView.setNestedScrollingEnabled(false)

        // The login layout replaces the title and divider with the logo.
        binding.run {
            title.isGone = true
            divider.isGone = true
            logo.isVisible = true
        }

        // Counts a login view each time the view is created.
        trackingManager.trackLogin()
    }
}
