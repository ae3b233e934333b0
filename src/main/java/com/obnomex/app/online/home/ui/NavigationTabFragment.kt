/*
 * Web tab shown for one home navigation item, with its cache keyed by tab position. Only the first
 * tab skips state restore and scrolls its page to the top whenever the parent home screen requests
 * a reset.
 */
package com.obnomex.app.online.home.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.obnomex.app.online.home.OnlineHomeViewModel
import com.obnomex.app.online.web.ui.WebViewFragment

private const val DEFAULT_POSITION = 0

class NavigationTabFragment : WebViewFragment() {

    private val position by lazy { requireArguments().getInt("kPosition")  }
    private val navigationKey by lazy { "home_navigation_$position" }
    /**
     * Scoped to the parent fragment, so it is the same view model instance OnlineHomeFragment
     * uses.
     */
    private val parentViewModel by viewModels<OnlineHomeViewModel>(ownerProducer = { requireParentFragment() })

    override val cacheKey: String
        get() = navigationKey

    override fun canRestoreState() = position != DEFAULT_POSITION

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (position == DEFAULT_POSITION) {
            parentViewModel.apply {
                resetEvent.observe(viewLifecycleOwner) {
                    // Scrolls only when takeValue yields a value, so an already handled event does
                    // not scroll the page again.
                    if (it.takeValue() != null) nonNullBinding.webView.scrollTo(0, 0)
                }
            }
        }
    }
}
