/*
 * Lists region Group items, puts a tick icon on the selected region and forwards row taps to a
 * ClickListener. The selection is held only in the selectedRegion field. setSelectedRegion swaps
 * it and asks for the old and new rows to be rebound, and onBindViewHolder decides the tick by
 * comparing ids against it. Change animations are switched off on attach so those rebinds redraw
 * the rows in place.
 */
package com.obnomex.app.main.settings.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.groups.Group
import com.obnomex.app.binding.MenuRegionItemBinding
import com.obnomex.app.util.ClickListener
import com.obnomex.app.util.ModelDiffCallback
import net.netzindianer.lr.R

class RegionAdapter(
    private val interactor: ClickListener
) : ListAdapter<Group, RegionAdapter.RegionViewHolder>(ModelDiffCallback()) {

    /**
     * Null until setSelectedRegion is first called, so no row shows a tick before that.
     */
    private var selectedRegion: Group? = null

    fun setSelectedRegion(region: Group) {
        // The old row's position must be looked up before the field is overwritten; both lookups
        // use equals on the list, while binding compares ids.
        val oldPosition = currentList.indexOf(selectedRegion)
        selectedRegion = region

        notifyItemChanged(oldPosition)
        val newPosition = currentList.indexOf(selectedRegion)
        notifyItemChanged(newPosition)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        (recyclerView.itemAnimator as? SimpleItemAnimator)?.also { animator ->
            animator.supportsChangeAnimations = false
        }
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        val currentItem = getItem(position)
        // Matching by id keeps the tick on a region even when the list holds a different instance
        // with the same id.
        val isSelected = selectedRegion?.id == currentItem.id

        holder.bind(currentItem, isSelected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = MenuRegionItemBinding.inflate(inflater, parent, false)

        return RegionViewHolder(binding, interactor)
    }

    class RegionViewHolder(
        private val binding: MenuRegionItemBinding,
        private val interactor: ClickListener
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(region: Group, isSelected: Boolean) {
            val checkIcon = if (isSelected) {
                ContextCompat.getDrawable(binding.root.context, R.drawable.ic_tick)
            } else null

            with(binding.root) {
                text = region.name
                icon = checkIcon

                // The listener is set again on each bind so a recycled row reports the region it
                // now shows.
                setOnClickListener { interactor.onClick(region) }
            }
        }
    }
}
