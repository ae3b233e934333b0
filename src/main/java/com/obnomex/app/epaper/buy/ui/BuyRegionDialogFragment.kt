/*
 * Shows a bottom sheet that lists the purchasable regions of one buy option and sends the user's
 * pick back to the parent screen. The parent fragment's BuyViewModel is shared, so
 * sectionBuyOptions feeds the list, selectedRegion marks the current choice, and onRegionSelected
 * reports back to that same model. The fragment needs a parent fragment and a non-null
 * "argProductId" string argument. The binding exists only between onCreateView and onDestroyView.
 */
package com.obnomex.app.epaper.buy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.map
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obnomex.app.binding.FragmentDialogBuyRegionsBinding
import com.obnomex.app.engine.audio.device.isCompactFragment
import com.obnomex.app.epaper.buy.BuyViewModel
import com.obnomex.app.epaper.buy.adapter.RegionAdapter
import com.obnomex.app.epaper.buy.model.BuyOption
import com.obnomex.app.util.DividerItemDecoration
import com.obnomex.app.util.RegionListener
import com.obnomex.p4p.core.App
import net.netzindianer.lr.R
import com.obnomex.app.base.ThemedBottomSheetFragment

class BuyRegionDialogFragment : ThemedBottomSheetFragment(), RegionListener {
    private var binding: FragmentDialogBuyRegionsBinding? = null
    override val backgroundRes: Int by lazy { R.drawable.shape_rectangle_dialog }

    /**
     * Scoped to the parent fragment so the choice made here reaches the screen that opened the
     * sheet; throws if there is no parent fragment.
     */
    private val viewModel: BuyViewModel by viewModels(ownerProducer = { requireParentFragment() })
    /**
     * Read on first use; a missing argument or string throws at that point.
     */
    private val productId: String by lazy { requireArguments().getString("argProductId")!! }

    private val adapter: RegionAdapter by lazy { RegionAdapter(this) }

    override fun configureBehavior(behavior: BottomSheetBehavior<*>) {
        super.configureBehavior(behavior)
        // Together with the next two lines, the sheet is sized to its content, starts collapsed
        // and cannot be swiped away to hidden.
        behavior.setFitToContents(true)
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        behavior.isHideable = false
    }

    /**
     * The bottom sheet theme is used when isCompactFragment() is true; otherwise the dialog theme
     * is used.
     */
    override fun getTheme(): Int =
        if (isCompactFragment()) {
            R.style.Buy_Regions_BottomSheetDialog_Theme
        } else {
            R.style.NotLoggedIn_Dialog_Theme
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDialogBuyRegionsBinding.inflate(inflater, container, false)

        DividerItemDecoration(requireContext(), RecyclerView.VERTICAL).apply divider@{
            // a missing divider drawable must not break the dialog
            try {
                setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.list_divider)!!)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // The binding was assigned at the start of onCreateView, so the !! cannot fail here.
            binding!!.regionsList.apply {
                addItemDecoration(this@divider)
                adapter = this@BuyRegionDialogFragment.adapter
            }
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps only the first buy option whose productId equals the argument; if none matches,
        // null is passed on and setupWith shows an empty list.
        viewModel.sectionBuyOptions
                .map {
                    it.find { buyOption ->
                        buyOption.productId == productId
                    }
                }
                .observe(viewLifecycleOwner) {
                    setupWith(it)
                }

        // The adapter marks whichever region the shared model holds as selected.
        viewModel.selectedRegion.observe(viewLifecycleOwner) {
            adapter.setSelectedRegion(it)
        }
    }

    private fun setupWith(option: BuyOption?) {
        // Access is checked against the server time when it is known, otherwise against the
        // truncated local date.
        val refDate = App.get().serverTime ?: App.get().truncatedDate

        // only regions without group access are offered for purchase
        val filteredRegions: List<BuyOption.Region> = (option?.regions
                ?.filter { region ->
                    val doesntHaveAccess = !region.groupIds.any { groupId ->
                        App.get().accessManager.hasGroupAccess(groupId, refDate)
                    }
                    return@filter doesntHaveAccess
                }
                ?: emptyList())

        adapter.submitList(filteredRegions)
    }

    /**
     * The pick goes to the shared model before the sheet is closed; dialog?. skips the dismiss if
     * no dialog is attached.
     */
    override fun onRegionSelected(buyRegion: BuyOption.Region) {
        viewModel.onRegionSelected(buyRegion)
        dialog?.dismiss()
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
