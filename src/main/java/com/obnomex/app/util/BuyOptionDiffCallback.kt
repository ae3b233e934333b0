/*
 * Matches buy options across list updates by product id; an option with the same product id but
 * any differing field is redrawn as changed.
 */
package com.obnomex.app.util

import androidx.recyclerview.widget.DiffUtil
import com.obnomex.app.epaper.buy.model.BuyOption

class BuyOptionDiffCallback : DiffUtil.ItemCallback<BuyOption>() {

    override fun areContentsTheSame(oldItem: BuyOption, newItem: BuyOption): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: BuyOption, newItem: BuyOption): Boolean {
        return oldItem.productId == newItem.productId
    }
}
