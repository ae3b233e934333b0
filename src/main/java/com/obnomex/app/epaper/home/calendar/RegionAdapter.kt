/*
 * Shows Group items by name in a ListAdapter diffed with ModelDiffCallback. Every row except the
 * last draws a divider, and tapping the name hands that row's Group to the ClickListener.
 */
package com.obnomex.app.epaper.home.calendar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.groups.Group
import com.obnomex.app.binding.ItemRegionBinding
import com.obnomex.app.util.ClickListener
import com.obnomex.app.util.ModelDiffCallback

internal
class RegionAdapter(
    private val interactor: ClickListener,
) : ListAdapter<Group, RegionAdapter.RegionViewHolder>( ModelDiffCallback() ) {

    override fun onBindViewHolder( holder: RegionViewHolder, position: Int ) {
        // isLast is decided at bind time from the current itemCount, so in a list of three only
        // position 2 hides its divider.
        holder.bindRegion( getItem( position ), position == itemCount - 1 )
    }

    override fun onCreateViewHolder( parent: ViewGroup, viewType: Int ) =
        RegionViewHolder( ItemRegionBinding.inflate( LayoutInflater.from( parent.context ),
            parent, false ), interactor )

    class RegionViewHolder(
        private val binding: ItemRegionBinding,
        private  val interactor: ClickListener,
    ) : RecyclerView.ViewHolder( binding.root ) {

        fun bindRegion( region: Group, isLast: Boolean ) {
            binding.apply {
                regionName.text = region.name
                divider.visibility = when( isLast ) {
                    true -> View.GONE; else -> View.VISIBLE
                }
                // The listener captures the Group bound at this moment, so a recycled row reports
                // its newest item.
                regionName.setOnClickListener {  interactor.onClick( region ) }
            }
        }
    }
}
