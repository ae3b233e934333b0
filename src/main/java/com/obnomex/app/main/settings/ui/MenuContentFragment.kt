/*
 * Builds the side menu screen. It inflates a binding and routes every fixed button to one click
 * handler. It shows or hides rows by currentSection and by LiveData from the activity-scoped
 * SettingsViewModel. Two NavigationAdapter instances render the navigation and more-services lists
 * and call back through NavigationListener into openNavigationChildren and openNavigationLink. The
 * binding exists only from onCreateView to onDestroyView, and the observers and click handling
 * rely on that window.
 */
package com.obnomex.app.main.settings.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.google.android.material.transition.MaterialSharedAxis
import com.obnomex.app.binding.MenuContentBinding
import com.obnomex.app.data.datasource.online.navigation.menu.model.Items
import com.obnomex.app.main.settings.SettingsViewModel
import com.obnomex.app.main.settings.adapters.NavigationAdapter
import com.obnomex.app.managers.AnalyticsTracker2
import com.obnomex.app.managers.Avo
import com.obnomex.app.util.DialogType
import com.obnomex.app.util.NavigationListener
import com.obnomex.app.util.Section
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.network.NetworkPolicy
import javax.inject.Inject
import net.netzindianer.lr.R

class MenuContentFragment : HiltMenuContentFragment(), View.OnClickListener, NavigationListener {

    @Inject
    lateinit var networkPolicy: NetworkPolicy

    @Inject
    lateinit var trackingManager: AnalyticsTracker2

    private var binding: MenuContentBinding? = null

    /**
     * activityViewModels hands this fragment the same SettingsViewModel instance as the host
     * activity, so the open… requests made here are handled at activity scope.
     */
    private val viewModelDelegate: SettingsViewModel by activityViewModels()
    internal val viewModel: SettingsViewModel
        get() = viewModelDelegate
    /**
     * Both adapters are created lazily on first use in onCreateView and live as long as the
     * fragment, so they survive view recreation; the second differs only in the boolean flag it
     * passes.
     */
    private val navigationAdapter by lazy {
        NavigationAdapter(this)
    }
    private val moreServicesAdapter by lazy {
        NavigationAdapter(this, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The exit transition slides forward along the X axis and the reenter transition slides
        // backward when the user returns to this menu.
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = MenuContentBinding.inflate(inflater, container, false).also {
            it.logInButton.setOnClickListener(this)
            it.logOutButton.setOnClickListener(this)
            it.myProfileButton.setOnClickListener(this)
            it.downloadButton.setOnClickListener(this)
            it.feedbackButton.setOnClickListener(this)
            it.helpButton.setOnClickListener(this)
            it.imprintButton.setOnClickListener(this)
            it.dataProtectionButton.setOnClickListener(this)
            it.agbsButton.setOnClickListener(this)
            it.settingsButton.setOnClickListener(this)
            it.subscribeToEpaperButton.setOnClickListener(this)
            it.subscribeToOnlineButton.setOnClickListener(this)
            it.pushNotificationButton.setOnClickListener(this)
            it.newsLetterButton.setOnClickListener(this)
            it.myAccountButton.setOnClickListener(this)
            // Initial visibility comes from the section. The download row shows only in EPAPER;
            // the profile row, the more-services list, its label and divider3 show only in ONLINE.
            // The observers later narrow the label and divider3 further by list emptiness.
            it.downloadButton.visibility =
                if (currentSection == Section.EPAPER) View.VISIBLE else View.GONE
            it.myProfileButton.visibility =
                if (currentSection == Section.ONLINE) View.VISIBLE else View.GONE
            it.moreServicesList.visibility = if(currentSection == Section.ONLINE) View.VISIBLE else View.GONE
            it.moreFromLabel.visibility = if(currentSection == Section.ONLINE) View.VISIBLE else View.GONE
            it.divider3.visibility = if(currentSection == Section.ONLINE) View.VISIBLE else View.GONE
            it.navigationList.adapter = navigationAdapter
            it.navigationList.visibility =if(currentSection == Section.ONLINE) View.VISIBLE else View.GONE
            it.myProfileButton.text = getString(R.string.online_bottom_bar_item_title)
            it.moreFromLabel.text = getString(R.string.more_of_xyz,getString(R.string.online_title))
            it.moreServicesList.adapter = moreServicesAdapter
        }
        // binding was assigned just above, so the non-null assertion cannot fail here.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding stops the fragment holding the destroyed view hierarchy; any
        // binding!! after this point would throw.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.menuNavigationItems.observe(viewLifecycleOwner){
            navigationAdapter.submitList(it)
            // divider5 shows only for a non-empty list while in ONLINE. For example, an empty list
            // in ONLINE gives GONE, and a non-empty list in EPAPER also gives GONE.
            binding!!.divider5.visibility = if(it.isNullOrEmpty() || currentSection != Section.ONLINE) View.GONE else View.VISIBLE
        }

        viewModel.menuMoreServicesItems.observe(viewLifecycleOwner){
            moreServicesAdapter.submitList(it)
            // This replaces the visibility onCreateView set for the label and divider3, so an
            // empty more-services list hides both even in ONLINE.
            binding!!.moreFromLabel.visibility = if(!it.isNullOrEmpty() && currentSection == Section.ONLINE) View.VISIBLE else View.GONE
            binding!!.divider3.visibility = if(it.isNullOrEmpty() || currentSection != Section.ONLINE) View.GONE else View.VISIBLE
        }

        viewModel.onLogoutDone.observe(viewLifecycleOwner) {
            // A true result shows the success dialog, false shows the failure dialog, and null
            // shows nothing.
            when (it.takeValue()) {
                true -> {
                    DialogType.showDialog(DialogType.LOGOUT_SUCCESSFUL)
                }

                false -> {
                    DialogType.showDialog(DialogType.LOGOUT_FAILED)
                }

                else -> {}
            }
        }
        // Log in is visible exactly when log out is hidden; the account row follows the log out
        // button.
        viewModel.hasActiveAbo.observe(viewLifecycleOwner) { hasActiveAbo ->
            binding!!.logInButton.visibility = if (!hasActiveAbo) View.VISIBLE else View.GONE
            binding!!.logOutButton.visibility = if (hasActiveAbo) View.VISIBLE else View.GONE
            binding!!.myAccountButton.visibility = if(!hasActiveAbo) View.GONE else View.VISIBLE
        }

        viewModel.hasActiveSubscription.observe(viewLifecycleOwner) {
            updateSubscriptionState(it)
        }
    }

    /**
     * Only one subscribe button can be visible at a time. EPAPER without a subscription shows the
     * epaper button, any other section without a subscription shows the online button, and an
     * active subscription hides both.
     */
    private fun updateSubscriptionState(it: Boolean) {
        val isEPaper = currentSection == Section.EPAPER
        binding!!.subscribeToEpaperButton.visibility =
            if (isEPaper && !it) View.VISIBLE else View.GONE
        binding!!.subscribeToOnlineButton.visibility =
            if (isEPaper || it) View.GONE else View.VISIBLE
    }

    /**
     * The title resource is resolved to text here, so the view model receives plain strings.
     */
    private fun openWebPage(url: String, titleResId: Int) {
        viewModel.openWebViewDialog(url, getString(titleResId))
    }

    override fun onClick(view: View) {
        // The local copy shadows the property, and each branch below compares the clicked view by
        // identity against the current binding's views.
        val binding = binding!!
        when (view) {
            binding.downloadButton -> {
                viewModel.openDownloadsFragment()

            }

            binding.feedbackButton -> {
                viewModel.openFeedbackForm()
            }

            binding.settingsButton -> {
                viewModel.openMenuSettings()
            }

            binding.pushNotificationButton -> {
                viewModel.openPushesSettings()
            }

            // Both subscribe buttons open the same paywall dialog.
            binding.subscribeToEpaperButton, binding.subscribeToOnlineButton -> {
                viewModel.openPayWallDialog()
            }

            binding.myProfileButton -> {
                // The section check repeats the visibility rule from onCreateView, so a click
                // outside ONLINE does nothing here.
                if(currentSection == Section.ONLINE)
                    viewModel.openRecommendations()
            }

            else -> {
                // Every button handled in this branch needs a connection; when offline none of
                // them act and only the no-connection dialog appears.
                if (!networkPolicy.isNetworkAvailable()) {
                    showNoConnectionDialog()
                } else {
                    when (view) {
                        binding.logInButton -> {
                            // The literal string is passed unchanged as the url argument to the
                            // view model.
                            openWebPage("loginUrl", R.string.login)
                        }

                        binding.logOutButton -> {
                            // Logging out happens only if the user confirms. The positive button
                            // runs a LogoutTask holding this fragment, and the negative button has
                            // no listener. The result comes back through onLogoutDone.
                            val dialog = App
                                .getInstance()
                                .getDialogFactory()
                                .createFromResource(R.string.logout_confirmation_message)

                            dialog.setTitle(R.string.logout)
                            dialog.setPositiveButton(R.string.logout, LogoutTask(this))
                            dialog.setNegativeButton(R.string.cancel, null)
                            dialog.show()
                        }

                        binding.myAccountButton -> {
                            openWebPage("userAccountUrl", R.string.user_account)

                        }

                        binding.helpButton -> {
                            openWebPage("faqUrl", R.string.help)

                        }

                        binding.agbsButton -> {
                            openWebPage("agbUrl", R.string.agb)

                        }

                        binding.imprintButton -> {
                            openWebPage("imprintUrl", R.string.imprint)
                        }

                        binding.dataProtectionButton -> {
                            openWebPage("datenschutzUrl", R.string.data_protection)

                        }

                        binding.newsLetterButton -> {
                            openWebPage("newsLetterUrl", R.string.newsletter)
                        }
                    }
                }
            }
        }
        (view as? TextView)?.text?.let {
            // Tracking runs after the when for every clicked TextView, including offline clicks
            // and profile clicks outside ONLINE; clicks on other view types are not tracked.
            trackingManager.trackNavigationItem(
                it.toString(),
                Avo.Zone.SIDEBAR,
                Avo.TypeNavigation.MAIN_NAVIGATION
            )
        }

    }

    /**
     * A plain message dialog whose only button, OK, has no listener.
     */
    private fun showNoConnectionDialog() {
        App
            .getInstance()
            .getDialogFactory()
            .createFromResource(R.string.internet_connection_needed_to_open)
            .also {
                it.setPositiveButton(R.string.ok, null)
            }
            .show()
    }

    companion object {
    }

    override fun openNavigationChildren(item: Items) {
        // Child navigation is passed straight to the view model, with no connectivity check or
        // tracking.
        viewModel.openNavigationChildren(item)
    }

    override fun openNavigationLink(item: Items) {
        // An item without an href is ignored entirely, before any connectivity check or tracking.
        if (item.href.isNullOrEmpty())
            return
        if (!networkPolicy.isNetworkAvailable()) {
            showNoConnectionDialog()
            return
        }
        // Tracking happens only after the connectivity check passes; items without a label are not
        // tracked.
        item.label?.let {
            trackingManager.trackNavigationItem(it,Avo.Zone.SIDEBAR,Avo.TypeNavigation.MAIN_NAVIGATION)
        }

        // External links go to the system as an ACTION_VIEW intent. Any failure, such as no
        // activity able to handle the URI, is caught and printed, and the menu stays as it is.
        if (item.isExternal) {
            item.href?.let {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                    requireActivity().startActivity(intent)
                }catch (ex:Throwable){
                    ex.printStackTrace()
                }
            }
        } else {
            // Internal links are passed to the view model to open inside the app.
            viewModel.openNavigationLink(item)
        }
    }
}
