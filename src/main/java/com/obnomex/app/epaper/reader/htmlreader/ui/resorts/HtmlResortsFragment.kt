/*
 * Shows an issue's resorts as swipeable pages with a tab strip, plus a table-of-contents overlay
 * listing the same resorts. Resort data, loading progress and expanded overlay entries come from
 * the activity-scoped HtmlReaderViewModel through LiveData observers bound to the view lifecycle.
 * The view binding exists only between onCreateView and onDestroyView, and listeners and the back
 * callback are attached in onStart and detached in onStop. While the overlay is visible, the back
 * callback is enabled so that Back closes the overlay.
 */
package com.obnomex.app.epaper.reader.htmlreader.ui.resorts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.children
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.transition.MaterialSharedAxis
import com.obnomex.app.binding.FragmentHtmlResortsBinding
import com.obnomex.app.epaper.drawer.DrawerSection
import com.obnomex.app.epaper.overview.adapter.ResortAdapter
import com.obnomex.app.epaper.overview.adapter.viewholder.ResortListAdapter
import com.obnomex.app.epaper.reader.htmlreader.viewmodel.HtmlReaderViewModel
import com.obnomex.app.epaper.reader.model.html.HtmlResort
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.util.OverlayClickListener
import com.obnomex.app.util.ui.ReselectListener
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject

/**
 * Implements ReselectListener to jump to a resort by path, View.OnClickListener for the toolbar
 * and overlay buttons, and OverlayClickListener for taps inside the overlay list.
 */
@AndroidEntryPoint
class HtmlResortsFragment : HtmlResortsHiltFragment(), ReselectListener, View.OnClickListener,
	OverlayClickListener<DrawerSection> {

	@Inject
	lateinit var trackingManager: AnalyticsTracker2

	private lateinit var resortsAdapter: ResortAdapter

	private var binding: FragmentHtmlResortsBinding? = null

	private val viewModel by activityViewModels<HtmlReaderViewModel>()

	/**
	 * Created on first access in onViewCreated, so viewModel.issueDir is read only once per
	 * fragment instance and the adapter outlives view recreation.
	 */
	private val expandedAdapter: ResortListAdapter by lazy {
		ResortListAdapter(viewModel.issueDir, this, viewModel)
	}

	private fun resortsOverlay() = binding!!.resortsOverlay

	/**
	 * The bar stays visible for any value below 100 (for example 40) and is hidden once progress
	 * reaches exactly 100.
	 */
	private fun setupProgress(progress: Int) {
		binding!!.ppdProgress.apply {
			progressBar.setProgress(progress, true)
			root.isVisible = progress != 100
		}
	}

	private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
		override fun onTabSelected(tab: TabLayout.Tab) = setTabSelected(tab, true)

		override fun onTabUnselected(tab: TabLayout.Tab) = setTabSelected(tab, false)

		override fun onTabReselected(tab: TabLayout.Tab) = Unit
	}

	/**
	 * The label is the first TextView child of the tab view, and first throws if there is none;
	 * the style is applied through a runnable posted to that label.
	 */
	private fun setTabSelected(tab: TabLayout.Tab, selected: Boolean) {
		val v = tab.view.children.first { it is TextView } as TextView
		val textAppearance = when {
			selected -> net.netzindianer.lr.R.style.Base_Text_Bold_M
			else     -> net.netzindianer.lr.R.style.Base_Text_Regular_M
		}
		v.post(ResortsTextAppearanceRunnable(v, textAppearance))
	}

	/**
	 * Leaves the tab text unchanged when the index is past the end of the resort list or the
	 * resort has no title.
	 */
	private fun setTabTitle(tab: TabLayout.Tab, i: Int) {
		val title = resortsAdapter.getResorts().getOrNull(i)?.title ?: return
		tab.setText(title.uppercase(Locale.GERMANY))
	}

	private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
		override fun onPageSelected(i: Int) {
			val resort = resortsAdapter.getResorts().getOrNull(i) ?: return
			// Positions are reported 1-based, so the first page is sent as 1, and nothing is sent
			// when the resort has no title.
			trackingManager.updateEpaperEntity(viewModel.issueId, i + 1, resort.title ?: return)
		}
	}

	/**
	 * Starts disabled; setOverlayVisible and onStart enable it only while the overlay is showing.
	 */
	private val backPressedCallback = object : OnBackPressedCallback(false) {
		override fun handleOnBackPressed() = setOverlayVisible(false)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		exitTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
		reenterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = FragmentHtmlResortsBinding.inflate(inflater, container, false)

		binding!!.tocButton.setOnClickListener(this)

		binding!!.toolbarLayout.apply {
			backButton.setOnClickListener(this@HtmlResortsFragment)
			menuButton.setOnClickListener(this@HtmlResortsFragment)
		}

		binding!!.resortsOverlay.apply {
			root.setOnClickListener(this@HtmlResortsFragment)
			closeTocButton.setOnClickListener(this@HtmlResortsFragment)
		}

		// Restore the overlay visibility saved in onSaveInstanceState
		resortsOverlay().root.visibility = savedInstanceState?.getInt("kOverlayVisibility", View.INVISIBLE)
			?: View.INVISIBLE
		// When the overlay starts hidden, its list is reset to the top so that the next opening
		// shows the first resort.
		if (!resortsOverlay().root.isVisible) {
			resortsOverlay().resortsList.layoutManager?.scrollToPosition(0)
		}
		return binding!!.root
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Any binding!! access after this throws, which is why the delayed scroll in
		// setOverlayVisible uses safe calls.
		binding = null
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Saves only while a view exists and the fragment is shown; otherwise restoring falls back
		// to an invisible overlay.
		if (binding != null && isVisible) {
			outState.putInt("kOverlayVisibility", resortsOverlay().root.visibility)
		}
	}


	override fun onStart() {
		super.onStart()
		// Registered on every start and removed in onStop, so the callback is never added twice.
		requireActivity().onBackPressedDispatcher.addCallback(backPressedCallback)
		// Syncs the callback with overlay visibility that may have been restored in onCreateView.
		backPressedCallback.isEnabled = resortsOverlay().root.isVisible

		binding!!.resortsViewPager.registerOnPageChangeCallback(pageChangeListener)
		binding!!.tabLayout.addOnTabSelectedListener(tabSelectedListener)
		binding!!.resortsViewPager.isVisible = true
	}

	override fun onStop() {
		super.onStop()
		backPressedCallback.isEnabled = false
		backPressedCallback.remove()
		binding!!.resortsViewPager.isVisible = false
		binding!!.tabLayout.removeOnTabSelectedListener(tabSelectedListener)
		binding!!.resortsViewPager.unregisterOnPageChangeCallback(pageChangeListener)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		binding!!.resortsOverlay.resortsList.adapter = expandedAdapter
		// Seeded with the current value, which may still be null; the resortsList observer below
		// supplies later updates.
		resortsAdapter = ResortAdapter(this, viewModel.resortsList.value)
		binding!!.resortsViewPager.apply {
			// Keeps one neighbouring page on each side of the current page built.
			offscreenPageLimit = 1
			adapter = resortsAdapter
		}
		TabLayoutMediator(binding!!.tabLayout, binding!!.resortsViewPager) { tab: TabLayout.Tab, i: Int ->
			setTabTitle(tab, i)
		}.attach()

		viewModel.loadingProgress.observe(viewLifecycleOwner, ::setupProgress)
		viewModel.resortsList.observe(viewLifecycleOwner) { resorts: List<HtmlResort> ->
			resortsAdapter.updateResorts(resorts)
			expandedAdapter.submitList(resorts)
		}
		viewModel.expandedOverlayResorts.observe(viewLifecycleOwner, expandedAdapter::setExpandedPages)
	}

	override fun closeOverlay() = setOverlayVisible(false)

	/**
	 * The cast throws ClassCastException for any section that is not an HtmlResort.
	 */
	override fun onClick(section: DrawerSection) = viewModel.onClick((section as HtmlResort))

	override fun onReselected(args: Bundle?) {
		val path = args?.getString(getString(net.netzindianer.lr.R.string.key_resort_path)) ?: return
		// A path that isn't found, or a null list, yields -1, which ViewPager2 clamps to the first
		// page.
		val position = viewModel.resortsList.value?.indexOfFirst { it.path == path } ?: -1
		binding!!.resortsViewPager.setCurrentItem(position, true)
	}

	override fun onClick(view: View) {
		when {
			view == binding!!.toolbarLayout.backButton             -> {
				requireActivity().onBackPressed()
			}

			view == binding!!.toolbarLayout.menuButton             -> {
				viewModel.openDrawer()
			}

			view == binding!!.tocButton                            -> {
				setOverlayVisible(true)
			}

			// A tap on the overlay's background root closes it just like the close button does.
			view == resortsOverlay().closeTocButton
				|| view == resortsOverlay().root -> {
				setOverlayVisible(false)
			}
		}
	}

	private fun setOverlayVisible(visible: Boolean) {
		backPressedCallback.isEnabled = visible

		val transition = Fade(if (visible) Fade.IN else Fade.OUT)
		// The same 200 ms is used for the delayed scroll below, so the list jumps to the top only
		// after the fade-out has finished.
		transition.setDuration(200L)

		TransitionManager.beginDelayedTransition(binding!!.root, transition)
		resortsOverlay().root.apply {
			// INVISIBLE rather than GONE keeps the overlay's layout in place while it is hidden.
			isInvisible = !visible
			if (!visible) {
				// Safe calls are used because the view may be destroyed before the 200 ms delay
				// ends.
				postDelayed({
					            binding?.resortsOverlay?.resortsList?.layoutManager?.scrollToPosition(0)
				            }, 200L)
			}
		}
	}
}
