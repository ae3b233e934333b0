/*
 * Lists the regions of a regional option, highlights the one equal to the selected region and
 * reports taps through onRegionSelected. A tap does not change the highlight by itself. The caller
 * must call setSelectedRegion, which rebinds every row so the old highlight is cleared and the new
 * one drawn.
 */
package com.obnomex.app.epaper.buy.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.binding.BuyRegionBinding
import com.obnomex.app.epaper.buy.model.BuyOption.Region
import com.obnomex.app.util.RegionDiffCallback
import com.obnomex.app.util.RegionListener

class RegionAdapter(
    private val interactor: RegionListener,
) : ListAdapter<Region, RecyclerView.ViewHolder>(RegionDiffCallback()) {

    private var selectedRegion: Region? = null

    fun setSelectedRegion(region: Region?) {
        selectedRegion = region
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = BuyRegionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RegionViewHolder(binding, interactor)
    }

    /**
     * Highlighting uses data-class equality, so a region matches only when productId, title and
     * groupIds are all equal; a null selection highlights nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val region = getItem(position)
        (holder as RegionViewHolder).bind(region, selectedRegion == region)
    }

    class RegionViewHolder(
        private val binding: BuyRegionBinding,
        private val interactor: RegionListener,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(region: Region, selected: Boolean) {
            binding.root.apply {
                text = region.title
                isActivated = selected
                // A fresh listener is set on every bind so that a recycled holder reports the
                // region it currently shows.
                setOnClickListener { interactor.onRegionSelected(region) }
            }
        }
    }
}
