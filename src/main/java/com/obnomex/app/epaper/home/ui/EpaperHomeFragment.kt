/*
 * Runs the e-paper kiosk home screen, which has a main issue card, region and date filter cards,
 * and PDF and HTML buttons. The view model is shared with the activity, so choices made in the
 * selector dialogs reach this screen through LiveData. onViewCreated observes that LiveData to
 * rebind the card, the labels and the button states. Taps on a filter card post navigation events,
 * and while a selector dialog is the current destination its card is reshaped. The binding exists
 * only from onCreateView to onDestroyView, and the destination listener is registered only from
 * onStart to onStop.
 */
package com.obnomex.app.epaper.home.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.DialogFragmentNavigator
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.obnomex.app.binding.FragmentEpaperHomeBinding
import com.obnomex.app.epaper.home.EpaperHomeViewModel
import com.obnomex.app.intents.ConsumableEvent
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.AppEventManager
import com.obnomex.app.util.DateUtils
import app.groups.Issue
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.netzindianer.lr.R

@AndroidEntryPoint
class EpaperHomeFragment: EpaperHomeFragmentBase(), NavController.OnDestinationChangedListener, View.OnClickListener {

    /**
     * Nullable so onDestroyView can drop the view hierarchy; every binding!! below assumes it runs
     * while the view exists.
     */
    private var binding: FragmentEpaperHomeBinding? = null
    /**
     * Scoped to the activity, so RegionSelectorDialogFragment gets the same instance and its
     * region choice updates this screen.
     */
    private val viewModel: EpaperHomeViewModel by activityViewModels()
    /**
     * Created in onCreateView and detached in onDestroyView, so a new holder exists for each view
     * instance.
     */
    private lateinit var mainIssueHolder: IssueViewHolder

    @Inject lateinit var appNavigator: AppEventManager
    @Inject lateinit var trackingManager: AnalyticsTracker2

    /**
     * Lazy, so the activity's fragment manager is looked up on first use in onStart, when an
     * activity is attached.
     */
    private val navController by lazy { getNavController(requireActivity().supportFragmentManager, R.id.main_nav_host_fragment) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentEpaperHomeBinding.inflate(inflater, container, false).apply {
            filterButtons.regionSelectionButton.root.setOnClickListener(this@EpaperHomeFragment)
            filterButtons.dateSelectionButton.root.setOnClickListener(this@EpaperHomeFragment)
            issueTypeButtons.pdfButton.setOnClickListener(this@EpaperHomeFragment)
            issueTypeButtons.htmlButton.setOnClickListener(this@EpaperHomeFragment)
            // Each created view gets a fresh holder with its own LifecycleRegistry built on the
            // view lifecycle owner.
            mainIssueHolder = IssueViewHolder(homeIssue, viewModel, lifecycleRegistry = LifecycleRegistry(viewLifecycleOwner))
        }
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the holder before the binding it wraps is cleared.
        mainIssueHolder.onDetached()
        binding = null
    }

    /**
     * Matches the clicked view by equality against the four views registered in onCreateView; any
     * other view does nothing.
     */
    override fun onClick(view: View?) {
        binding!!.run {
            if (view == filterButtons.regionSelectionButton.root) {
                appNavigator.postEvent(ConsumableEvent.ConsumableValue(R.id.action_global_fragment_region_selector))
            }
            else if (view == filterButtons.dateSelectionButton.root) {
                appNavigator.postEvent(ConsumableEvent.ConsumableValue(R.id.action_global_fragment_date_selector))
            }
            else if (view == issueTypeButtons.pdfButton) {
                viewModel.switchToPdf()
            }
            else if (view == issueTypeButtons.htmlButton) {
                viewModel.switchToHtml()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering only while started means onDestinationChanged runs after onViewCreated, when
        // the binding is set.
        navController.addOnDestinationChangedListener(this)
    }

    override fun onStop() {
        super.onStop()
        navController.removeOnDestinationChangedListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so returning to this screen records another screen view.
        trackingManager.trackEpaperScreenView("epaper_kiosk_screen")
        mainIssueHolder.markAttached()
        with(viewModel) {
            // Observing on viewLifecycleOwner stops these callbacks at onDestroyView, before the
            // binding is nulled.
            selectedIssuesType.observe(viewLifecycleOwner) { selectedType -> binding!!.showIssueTypes(selectedType) }
            distinctIssue.observe(viewLifecycleOwner) { binding!!.showIssue(it) }
            currentEpaperRegion.observe(viewLifecycleOwner) { binding!!.filterButtons.regionSelectionButton.filterTypeValue.text = it.name }
            hasPdfIssue.observe(viewLifecycleOwner) { binding!!.issueTypeButtons.pdfButton.isEnabled = it }
            hasHtmlIssue.observe(viewLifecycleOwner) { binding!!.issueTypeButtons.htmlButton.isEnabled = it }
        }

    }

    // While a selector dialog is open, its filter card is reshaped and shows the selection label.
    override fun onDestinationChanged(controller: NavController, destination: NavDestination, bundle: Bundle?) {
        // Matches the dialog destination's class name against the dialog class's full name.
        val isDateDialogOpened = (destination as? DialogFragmentNavigator.Destination)?.className == DateSelectorDialogFragment::class.java.name
        // For example, with the date dialog open its card loses its bottom rounding, hides the
        // date value and shows the date_selection label; any other destination restores it.
        binding!!.filterButtons.dateSelectionButton.apply {
            root.applyFilterCardCorners(isDateDialogOpened)
            filterTypeValue.isInvisible = isDateDialogOpened
            filterTypeText.text =
                if (isDateDialogOpened) getString(R.string.date_selection) else getString(R.string.date)
        }

        // The region card follows the same rule and also hides its dropdown icon while its own
        // dialog is open.
        val isRegionDialogOpened = (destination as? DialogFragmentNavigator.Destination)?.className == RegionSelectorDialogFragment::class.java.name
        binding!!.filterButtons.regionSelectionButton.apply {
            root.applyFilterCardCorners(isRegionDialogOpened)
            filterTypeValue.isInvisible = isRegionDialogOpened
            filterTypeDropdownIcon.isInvisible = isRegionDialogOpened
            filterTypeText.text =
                if (isRegionDialogOpened) getString(R.string.issue_selection) else getString(R.string.issue)
        }
    }

    /**
     * Top corners always use the dimension radius, while the bottom corners become 0 when a dialog
     * is open; a 16px radius gives 16,16 on top and 0,0 below.
     */
    private fun MaterialCardView.applyFilterCardCorners(isDialogOpened: Boolean) {
        val cornerRadius = this@EpaperHomeFragment.resources.getDimensionPixelSize(R.dimen.home_filter_buttons_corner_radius).toFloat()
        shapeAppearanceModel = ShapeAppearanceModel.builder().apply {
            setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius )
            setTopRightCorner(CornerFamily.ROUNDED, cornerRadius )
            setBottomLeftCorner(CornerFamily.ROUNDED, if(isDialogOpened) 0f else cornerRadius )
            setBottomRightCorner(CornerFamily.ROUNDED, if(isDialogOpened) 0f else cornerRadius)
        }.build()
    }

    private fun FragmentEpaperHomeBinding.showIssue(issue: Issue) {
        mainIssueHolder.bindIssue(issue)
        // Shows the release date as two-digit day and month with a four-digit year, separated by
        // dots.
        filterButtons.dateSelectionButton.filterTypeValue.text = DateUtils.formatDate(issue.releaseDate, "dd.MM.yyyy")

    }

    /**
     * The selected type's button becomes bold and non-clickable; with a null selection both stay
     * clickable and regular. Enabling is handled separately by the hasPdfIssue and hasHtmlIssue
     * observers.
     */
    private fun TextView.updateIssueTypeButton(type: String, selectedType: String?) {
        isClickable = selectedType != type
        setTextAppearance(if (selectedType == type) R.style.Home_IssueSelector_Button_TextAppearance_Bold else R.style.Home_IssueSelector_Button_TextAppearance)
    }

    private fun FragmentEpaperHomeBinding.showIssueTypes(selectedIssueType: String?) {
        // These literals must equal the values selectedIssuesType emits, or neither button shows
        // as selected.
        issueTypeButtons.pdfButton.updateIssueTypeButton("pdf", selectedIssueType)
        issueTypeButtons.htmlButton.updateIssueTypeButton("html", selectedIssueType)
    }

}
