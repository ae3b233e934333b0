/*
 * Shows one menu level as a list. The adapter reports taps back through the NavigationListener
 * methods: children go to the activity-wide SettingsViewModel, and links open outside the app or
 * go to the same view model. The binding lives from onCreateView to onDestroyView, while the
 * adapter outlives views and is reattached to each new one.
 */
package com.obnomex.app.main.settings.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.google.android.material.transition.MaterialSharedAxis
import com.obnomex.app.binding.MenuChildNavigationBinding
import com.obnomex.app.data.datasource.online.navigation.menu.model.Items
import com.obnomex.app.main.settings.SettingsViewModel
import com.obnomex.app.main.settings.adapters.NavigationAdapter
import com.obnomex.app.util.NavigationListener
import com.obnomex.p4p.core.App
import com.obnomex.p4p.policies.network.NetworkPolicy
import javax.inject.Inject
import net.netzindianer.lr.R

/**
 * One level of the online menu: the children of the item passed under "key_item". An item with
 * children opens the next level the same way; links open as in MenuContentFragment.
 */
class MenuChildNavigationFragment : HiltMenuChildNavigationFragment(), View.OnClickListener, NavigationListener {

    @Inject
    lateinit var networkPolicy: NetworkPolicy

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window.
     */
    private var _binding: MenuChildNavigationBinding? = null

    /**
     * Scoped to the activity, so other fragments that use activityViewModels there get this same
     * instance.
     */
    private val viewModel by activityViewModels<SettingsViewModel>()

    /**
     * Built once per fragment instance and given this fragment as its NavigationListener.
     */
    private val navigationAdapter by lazy {
        NavigationAdapter(this)
    }

    private inline val binding
        get() = _binding!!

    override fun onClick(view: View) {
        when (view) {
            binding.backButton -> requireActivity().onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forward moves use true and return or reenter use false, so going back reverses the
        // slide.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = MenuChildNavigationBinding.inflate(inflater, container, false).apply {
            backButton.setOnClickListener(this@MenuChildNavigationFragment)
            navigationList.adapter = navigationAdapter
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an item the level stays empty.
        val item = arguments?.getParcelable<Items>("key_item")
        // A missing label leaves the button text empty.
        binding.myRegionAppBarButton.text = item?.label
        navigationAdapter.submitList(item?.items)
    }

    override fun openNavigationChildren(item: Items) {
        viewModel.openNavigationChildren(item)
    }

    override fun openNavigationLink(item: Items) {
        // Items with no link do nothing.
        if (item.href.isNullOrEmpty())
            return
        // When offline, only a dialog with an OK button appears and nothing opens.
        if (!networkPolicy.isNetworkAvailable()) {
            App.get().getDialogFactory()
                .createFromResource(R.string.internet_connection_needed_to_open)
                .also { it.setPositiveButton(R.string.ok, null) }
                .show()
            return
        }
        if (item.isExternal) {
            // Failures, such as no app handling the URL, are only printed, so the tap has no
            // visible effect.
            try {
                requireActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.href)))
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        } else {
            // Links inside the app are passed to the shared view model instead of starting an
            // activity.
            viewModel.openNavigationLink(item)
        }
    }
}
