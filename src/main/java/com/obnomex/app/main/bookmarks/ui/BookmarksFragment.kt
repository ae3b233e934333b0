/*
 * Hosts the bookmarks screen, with a nested navigation host, a pair of type buttons for online and
 * e-paper, and an app bar whose children may scroll away. View-model observers drive the button
 * styling, the child navigation and the scroll flags. The child navigation shows the online or
 * e-paper bookmarks when an abo is present, and the not-logged-in screen when it is not. While the
 * fragment is started, destination changes in the nested host also switch the app bar scroll
 * flags. The scroll flags each app bar child had when inflated are kept so they can be restored.
 */
package com.obnomex.app.main.bookmarks.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.google.android.material.appbar.AppBarLayout
import com.obnomex.app.binding.BookmarksFragmentBinding
import com.obnomex.app.main.bookmarks.BookmarksViewModel
import com.obnomex.app.util.Section
import app.groups.ExternalAbo
import net.netzindianer.lr.R

class BookmarksFragment : BookmarksBaseFragment(),
    View.OnClickListener,
    NavController.OnDestinationChangedListener {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    private var binding: BookmarksFragmentBinding? = null
    private val viewModel: BookmarksViewModel by viewModels()
    /**
     * Resolved on first use, which happens from onStart or an observer, both after the view
     * exists.
     */
    private val navController: NavController by lazy {
        getNavController(R.id.bookmarks_nav_host_fragment)
    }

    /**
     * Keyed by the app bar children of the current view, so it holds only views from the live
     * binding.
     */
    private val originalScrollFlags = mutableMapOf<View, Int>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BookmarksFragmentBinding.inflate(inflater, container, false)

        originalScrollFlags.putAll(binding!!.bookmarksAppBarLayout.children.mapNotNull {
            // remember the original scroll flags so they can be restored or cleared later
            (it to ((it.layoutParams as? AppBarLayout.LayoutParams)?.scrollFlags ?: -1)).takeIf {
                // A child without AppBarLayout.LayoutParams maps to -1 and is dropped, so only
                // children whose scroll flags can be set are tracked.
                it.second >= 0
            }
        })

        setupScrollFlags(false)

        return binding!!.root
    }

    private fun setupScrollFlags(isTypeButtonsVisible: Boolean) {
        binding!!.appBarDivider.isVisible = isTypeButtonsVisible

        binding!!.bookmarksAppBarLayout.children.forEach {
            if (originalScrollFlags.containsKey(it)) {
                // Zero removes every scroll flag, so the child stays pinned; true restores the
                // inflated flags.
                val flags = if (isTypeButtonsVisible) originalScrollFlags[it]!! else 0
                val layoutParams = (it.layoutParams as? AppBarLayout.LayoutParams)?.also {
                    it.scrollFlags = flags
                }
                // Setting layoutParams again makes the view request a new layout so the changed
                // flags take effect.
                if (layoutParams != null) { it.layoutParams = layoutParams }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // The stored keys are views of the destroyed hierarchy; onCreateView fills the map again
        // for the new views.
        originalScrollFlags.clear()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, which lies inside the view's lifetime, so
        // setupScrollFlags runs while binding is set.
        navController.addOnDestinationChangedListener(this)
    }

    override fun onStop() {
        super.onStop()
        navController.removeOnDestinationChangedListener(this)
    }

    override fun onClick(v: View?) {
        when(v) {
            binding!!.bookmarkTypeButtons.onlineButton -> {
                viewModel.openDeepLink(Section.ONLINE)
            }
            binding!!.bookmarkTypeButtons.epaperButton -> {
                viewModel.openDeepLink(Section.EPAPER)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.section.observe(viewLifecycleOwner) { section ->
            setupFor(section)
        }
        viewModel.aboSections.observe(viewLifecycleOwner) {
            setupFor(it)
        }
        viewModel.loadingState.observe(viewLifecycleOwner) {
            it.takeValue()?.also {
                setupScrollFlags(it)
            }
        }
    }

    /**
     * For example, an abo with EPAPER targets fragment_epaper_bookmarks; a null abo always targets
     * the not-logged-in screen, whatever the section.
     */
    private fun setupFor(pair: Pair<ExternalAbo?, Section>) {
        val (abo, section) = pair

        val targetAction = if (abo != null) {
            when (section) {
                Section.ONLINE -> R.id.action_global_fragment_online_bookmarks
                Section.EPAPER -> R.id.action_global_fragment_epaper_bookmarks
            }
        } else {
            R.id.action_global_fragment_not_logged_in
        }

        val popupDestination = if (abo != null) {
            when (section) {
                Section.ONLINE -> R.id.fragment_online_bookmarks
                Section.EPAPER -> R.id.fragment_epaper_bookmarks
            }
        } else {
            R.id.fragment_not_logged_in
        }

        // getBackStackEntry throws when the destination is not on the back stack, so success means
        // an entry exists.
        val hasEntryForDestinationId = kotlin.runCatching {
            navController.getBackStackEntry(popupDestination)
        }.isSuccess

        if (hasEntryForDestinationId) {
            // Popping back to an existing entry, and keeping it, avoids stacking a second copy of
            // the same destination.
            navController.popBackStack(popupDestination, false)
        } else {
            navController.navigate(targetAction)
        }
    }

    private fun setupFor(section: Section) {
        // The button for the current section gets the bold text style; the other button gets this
        // fragment as its click listener.
        binding!!.bookmarkTypeButtons.onlineButton.apply {
            if (section == Section.ONLINE) {
                setTextAppearance(R.style.Home_IssueSelector_Button_TextAppearance_Bold)
            } else {
                setOnClickListener(this@BookmarksFragment)
            }
        }
        binding!!.bookmarkTypeButtons.epaperButton.apply {
            if (section == Section.EPAPER) {
                setTextAppearance(R.style.Home_IssueSelector_Button_TextAppearance_Bold)
            } else {
                setOnClickListener(this@BookmarksFragment)
            }
        }
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        // The type buttons, the divider and the scrolling flags are active on every destination
        // except the not-logged-in screen.
        setupScrollFlags(
            destination.id != R.id.fragment_not_logged_in
        )
    }
}
