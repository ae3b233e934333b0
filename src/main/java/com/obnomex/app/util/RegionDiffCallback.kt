/*
 * Matches buy-option regions by product id, like the buy option callback, and marks a region
 * changed when any other field differs from its previous value.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.epaper.buy.model.BuyOption

class RegionDiffCallback : DiffUtil.ItemCallback<BuyOption.Region>() {

    override fun areContentsTheSame(oldItem: BuyOption.Region, newItem: BuyOption.Region): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: BuyOption.Region, newItem: BuyOption.Region): Boolean {
        return oldItem.productId == newItem.productId
    }
}
