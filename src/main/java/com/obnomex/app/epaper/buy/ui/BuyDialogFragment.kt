/*
 * Shows the purchase dialog, whose option list, section tabs and price text follow LiveData from
 * BuyViewModel observed in onViewCreated. User input flows back the other way: a tab choice calls
 * selectSection, tapping an option opens a BuyRegionDialogFragment child dialog, and the buy
 * button, confirmations and the underlined links go to the view model. The binding exists only
 * from onCreateView to onDestroyView, so every binding!! call assumes a live view. The tab
 * listener is attached only between onStart and onStop. The dialog closes itself once
 * purchaseSuccess yields a non-null purchase.
 */
package com.obnomex.app.epaper.buy.ui

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.google.android.material.tabs.TabLayout
import com.obnomex.app.binding.FragmentDialogBuyBinding
import com.obnomex.app.epaper.buy.BuyViewModel
import com.obnomex.app.epaper.buy.adapter.BuyOptionAdapter
import com.obnomex.app.epaper.buy.model.BuyOption
import com.obnomex.app.util.BuyOptionListener
import com.obnomex.app.util.Section
import app.groups.AboProduct
import net.netzindianer.lr.R
import java.util.Locale

class BuyDialogFragment : HiltBuyDialogFragment(), View.OnClickListener, BuyOptionListener,
        TabLayout.OnTabSelectedListener {

    private val viewModel: BuyViewModel by viewModels()
    /**
     * Lazy and tied to the fragment rather than the view, so the same adapter, with this fragment
     * as its listener, is reattached whenever the view is recreated.
     */
    private val adapter: BuyOptionAdapter by lazy { BuyOptionAdapter(this) }
    private var binding: FragmentDialogBuyBinding? = null

    /**
     * Lazy because resources needs an attached context and would fail if read while the fragment
     * is being constructed.
     */
    private val widthPercentage: Int by lazy { resources.getInteger(R.integer.buy_dialog_width_percentage) }

    override val widthPercent: Int?
        get() = widthPercentage

    fun getExtraPadding(): Int {
        return DEFAULT_VALUE
    }

    override fun getTheme(): Int {
        return R.style.Buy_BottomSheetDialog_Theme
    }

    override fun onBuyOptionConfirmed(buyOption: BuyOption) {
        viewModel.onBuyOptionConfirmed(buyOption)
    }

    override fun onBuyOptionSelected(buyOption: BuyOption) {
        // The product id travels under "argProductId", and the dialog is shown on
        // childFragmentManager so it belongs to this dialog.
        val fragment = BuyRegionDialogFragment().apply {
            arguments = bundleOf("argProductId" to buyOption.productId)
        }

        fragment.show(childFragmentManager, "regionsSelectionDialog")
    }

    override fun createPurchase(buyOption: BuyOption, region: BuyOption.Region?): AboProduct? {
        return viewModel.createPurchase(buyOption, region)
    }

    override fun onClick(v: View?) {
        binding!!.run {
            // The clicked view is matched against the bound views by equality, so a click from any
            // other view does nothing.
            when (v) {
                closeButton -> requireActivity().onBackPressed()
                buyButton -> viewModel.buy()
                dataProtectionButton -> viewModel.openWebViewDialog(
                        "datenschutzUrl",
                        getString(R.string.data_protection)
                )
                agbButton -> viewModel.openWebViewDialog("agbUrl", getString(R.string.agb))
                loginButton -> {
                    viewModel.openLoginDialog()
                    // This dialog closes right after the login dialog is requested.
                    dismiss()
                }
            }
        }
    }

    // Underlines the text and routes its clicks to this fragment.
    private fun TextView.makeLinkStyle(): TextView {
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        setOnClickListener(this@BuyDialogFragment)
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        binding = FragmentDialogBuyBinding.inflate(inflater, group, false).apply {
            closeButton.setOnClickListener(this@BuyDialogFragment)
            buyButton.setOnClickListener(this@BuyDialogFragment)
            dataProtectionButton.makeLinkStyle()
            agbButton.makeLinkStyle()
            loginButton.makeLinkStyle()

            buyOptionsList.adapter = adapter
            // The login links are hidden when the view model reports a valid external
            // subscription.
            loginContainer.isVisible = viewModel.hasValidExternalAbo().not()
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // Paired with the removal in onStop, so the listener is never registered twice and
        // programmatic tab selection only reaches the view model while the fragment is started.
        binding!!.sectionTabLayout.addOnTabSelectedListener(this)
    }


    override fun onStop() {
        super.onStop()
        binding!!.sectionTabLayout.removeOnTabSelectedListener(this)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        viewModel.distinctBuyOptions.observe(viewLifecycleOwner) { setupTabLayout(it) }
        viewModel.sectionBuyOptions.observe(viewLifecycleOwner, adapter::submitList)
        viewModel.optionRegion.observe(viewLifecycleOwner) { onPairSelected(it) }
        viewModel.purchaseSuccess.observe(viewLifecycleOwner) {
            val purchase = it.takeValue()
            // Only a non-null value from takeValue closes the dialog.
            if (purchase != null) {
                dialog?.dismiss()
            }
        }

        viewModel.selectedSection.observe(viewLifecycleOwner) { setupWith(it) }
        viewModel.selectedRegion.observe(viewLifecycleOwner, adapter::setSelectedRegion)
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // The section is decided by the tab label, so any tab other than the plus tab counts as
        // EPAPER.
        val item = if (tab.text == getString(R.string.plus_content)) {
            Section.ONLINE
        } else {
            Section.EPAPER
        }

        viewModel.selectSection(item)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // NOP
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // NOP
    }


    companion object {
        const val DEFAULT_VALUE = 0

        // Shows the plus tab only for online options the user cannot access yet.
        fun BuyDialogFragment.setupTabLayout(list: List<BuyOption>) {
            // For example, one online-only option without access plus one print option gives both
            // tabs, with the plus tab first. An online-only option the user can already access
            // adds no plus tab.
            val showPlus = list.any { it.onlineOnly && viewModel.hasAccess(it).not() }
            val showEpaper = list.any { it.onlineOnly.not() }

            with(binding!!.sectionTabLayout) {
                // Tabs are rebuilt on every emission. TabLayout itself selects the first tab added
                // to an empty layout, so selectTab only changes things when initialSection names
                // the other tab.
                removeAllTabs()

                if (showPlus) {
                    newTab().apply {
                        text = getString(R.string.plus_content)
                    }.run {
                        addTab(this)
                        if (viewModel.initialSection == Section.ONLINE) {
                            selectTab(this, true)
                        }
                    }
                }

                if (showEpaper) {
                    newTab().apply {
                        text = getString(R.string.epaper)
                    }.also {
                        addTab(it)

                        if (viewModel.initialSection == Section.EPAPER) {
                            selectTab(it, true)
                        }
                    }
                }
            }
        }

        fun BuyDialogFragment.onPairSelected(pair: Pair<BuyOption?, BuyOption.Region?>) {
            val (buyOption, region) = pair
            // The option is marked in the adapter before the early return, so it is highlighted
            // even when no rules text gets updated.
            adapter.setSelectedOption(buyOption)

            val rulesPattern =
                    buyOption?.descriptions?.find { it.contains("{price}") } ?: return
            val product = viewModel.createPurchase(buyOption, region)

            // For example, priceValue 9.99 with currencyCode "EUR" becomes "9.99 €", or "9,99 €"
            // under a German default locale. A missing product or skuDetails gives "--".
            val price = product?.skuDetails?.let { sku ->
                String.format(
                        Locale.getDefault(), "%.02f %s",
                        sku.priceValue, sku.currencyCode.replace("EUR", "€")
                )
            } ?: "--"

            val text = rulesPattern
                    .replace("{price}", price)
            binding!!.selectedOptionRules.text = text
        }

        fun BuyDialogFragment.setupWith(section: Section) {
            // Looks the tab up by its label, since the e-paper tab sits at position 0 when
            // setupTabLayout adds no plus tab.
            val label = getString(if (section == Section.ONLINE) R.string.plus_content else R.string.epaper)

            binding!!.sectionTabLayout.run {
                // When no tab carries the label, indexOfFirst gives -1 and getTabAt returns null
                // for it.
                val index = (0 until tabCount).indexOfFirst { getTabAt(it)?.text == label }
                // Skipping a tab that is already selected avoids another selection round through
                // the tab listener for a section that is already shown.
                if (selectedTabPosition != index) {
                    val tab = getTabAt(index)
                    selectTab(tab, true)
                }
            }
        }
    }
}
