/*
 * Lists an option's description lines, replacing each "{price}" placeholder with the current price
 * text, which is "--" until set. Both setters replace their state and redraw the whole list, so
 * every line always shows the latest price whichever setter ran last.
 */
package com.obnomex.app.epaper.buy.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.binding.BuyOptionDescriptionBinding

@SuppressLint("NotifyDataSetChanged")
class DescriptionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val descriptions: MutableList<String> = mutableListOf()
    private var price = "--"

    fun setDescriptions(newItems: List<String>) {
        // Elements are copied into the adapter's own list rather than keeping the caller's list.
        descriptions.clear()
        descriptions.addAll(newItems)
        notifyDataSetChanged()
    }

    fun setPrice(newPrice: String) {
        this.price = newPrice
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return descriptions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = BuyOptionDescriptionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DescriptionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DescriptionViewHolder).bind(descriptions[position], price)
    }

    inner class DescriptionViewHolder(private val binding: BuyOptionDescriptionBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(description: String, price: String) {
            // For example "Only {price} a month" with price "4,50 €" becomes "Only 4,50 € a
            // month"; lines without the placeholder stay unchanged.
            binding.description.text = description.replace("{price}", price)
        }
    }
}
