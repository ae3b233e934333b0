/*
 * Shows the purchasable options as cards in a list, with one card treated as chosen and taps
 * passed on to the listener. The chosen card is the one set through setSelectedOption or, until
 * one is set, every bestseller card. For each card, the price comes from a purchase built by the
 * listener. It is formatted and handed to a nested DescriptionAdapter. The region button appears
 * only on a chosen card that has regions. The chosen card ignores taps, while other cards report a
 * confirmation. The region button reports a selection so the caller can offer regions and then
 * call setSelectedRegion.
 */
package com.obnomex.app.epaper.buy.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.obnomex.app.base.IssueListAdapter
import com.obnomex.app.base.LifecycleViewHolder
import com.obnomex.app.binding.BuyOptionBinding
import com.obnomex.app.epaper.buy.model.BuyOption
import com.obnomex.app.epaper.buy.model.BuyOption.Region
import com.obnomex.app.util.BuyOptionDiffCallback
import com.obnomex.app.util.BuyOptionListener
import net.netzindianer.lr.R
import java.util.Locale

class BuyOptionAdapter(
    private val interactor: BuyOptionListener,
) : IssueListAdapter<BuyOption, LifecycleViewHolder>(BuyOptionDiffCallback()) {

    private var recyclerView: RecyclerView? = null
    private var selectedOption: BuyOption? = null
    private var selectedRegion: Region? = null

    fun setSelectedOption(option: BuyOption?) {
        // A null leaves the current choice untouched, so this method cannot clear the selection.
        if (option == null) return

        // Looked up before the field is overwritten so that both the previously chosen row and the
        // new one are rebound.
        val purchasedIndex = currentList.indexOf(selectedOption)
        selectedOption = option

        notifyItemChanged(purchasedIndex)
        notifyItemChanged(currentList.indexOf(selectedOption))
    }

    fun setSelectedRegion(region: Region?) {
        selectedRegion = region
        // The region title appears on the button of whichever card is chosen, so every row is
        // rebound.
        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Switching off change animations lets notifyItemChanged rebind the same holder in place; the
     * stored RecyclerView is used by setupWith to check for running animations.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LifecycleViewHolder {
        val binding = BuyOptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return BuyOptionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LifecycleViewHolder, position: Int) {
        val option = getItem(position)
        val purchasedOption = selectedOption
        // With no explicit choice every bestseller counts as chosen; once an option is set, only
        // an equal option does, e.g. after choosing a non-bestseller the bestseller card loses its
        // highlight.
        val isSelectedOption = if (purchasedOption != null) purchasedOption == option else option.bestseller
        (holder as BuyOptionViewHolder).setupWith(option, isSelectedOption, selectedRegion)
    }

    inner class BuyOptionViewHolder(
        private val binding: BuyOptionBinding,
    ) : LifecycleViewHolder(binding.root) {

        override val lifecycleRegistry = LifecycleRegistry(this)

        /**
         * Each holder owns one description adapter, attached to its list once in init and refilled
         * on every bind.
         */
        private val descriptionAdapter by lazy { DescriptionAdapter() }

        init {
            binding.descriptionList.adapter = descriptionAdapter
        }

        /**
         * The chosen card is disabled and has no listener, so only the other cards can send
         * onBuyOptionConfirmed.
         */
        private fun applyClickState(option: BuyOption, selected: Boolean) {
            binding.root.isEnabled = !selected
            if (!selected) {
                binding.root.setOnClickListener(BuyOptionClickListener(this@BuyOptionAdapter, option))
            } else {
                binding.root.setOnClickListener(null)
            }
        }

        override fun getLifecycle(): LifecycleRegistry {
            return lifecycleRegistry
        }

        fun setupWith(buyOption: BuyOption, selected: Boolean, region: Region?) {
            // isRunning with a listener returns true and calls applyClickState once the running
            // animations end; a false or null result (no list, no animator or nothing running)
            // means the state is applied here.
            if (this@BuyOptionAdapter.recyclerView?.itemAnimator?.isRunning { applyClickState(buyOption, selected) } != true) {
                // no running item animation will call back, so apply the click state now
                applyClickState(buyOption, selected)
            }

            val purchase = interactor.createPurchase(buyOption, region)
            val skuDetails = purchase?.skuDetails
            // No purchase or no sku details gives "--"; otherwise, for example, priceValue 4.5 and
            // currency "EUR" under a German locale give "4,50 €".
            val price = if (skuDetails == null) {
                "--"
            } else {
                String.format(
                    Locale.getDefault(),
                    "%.02f %s",
                    skuDetails.priceValue,
                    skuDetails.currencyCode.replace("EUR", "\u20ac"),
                )
            }

            // The price is stored before the descriptions are refilled so that their "{price}"
            // placeholders show this card's price.
            descriptionAdapter.setPrice(price)

            binding.apply {
                bestsellerLabel.isVisible = buyOption.bestseller
                bestsellerLabel.clipToOutline = true
                root.isActivated = selected
                titleText.text = buyOption.title
                descriptionAdapter.setDescriptions(buyOption.descriptions)
                linearLayout.setInterceptEnabled(buyOption.isStandardAbo)
                regionSelectionButton.apply {
                    text = region?.title ?: context.getString(R.string.choose_your_region)
                    // The button label uses the adapter-wide selected region, or a prompt when
                    // none is chosen, and is shown only on the chosen card of a regional option.
                    isVisible = selected && !buyOption.regions.isNullOrEmpty()
                    setOnClickListener(RegionButtonClickListener(this@BuyOptionAdapter, buyOption))
                }
            }
        }
    }

    /** Makes the clicked option the chosen one. */
    private class BuyOptionClickListener(private val adapter: BuyOptionAdapter, private val option: BuyOption) : View.OnClickListener {
        override fun onClick(v: View?) = adapter.interactor.onBuyOptionConfirmed(option)
    }

    /** Opens the region choice of the option. */
    private class RegionButtonClickListener(private val adapter: BuyOptionAdapter, private val option: BuyOption) : View.OnClickListener {
        override fun onClick(v: View?) = adapter.interactor.onBuyOptionSelected(option)
    }
}
