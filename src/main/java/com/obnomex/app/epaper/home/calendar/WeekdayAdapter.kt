/*
 * Fills the calendar's header row with seven fixed weekday abbreviations, Monday first, and
 * submits them on construction so no caller has to. It reuses the day-cell layout but turns each
 * cell into a plain, non-clickable label.
 */
package com.obnomex.app.epaper.home.calendar

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.binding.ItemCalendarDayBinding
import com.obnomex.app.util.StringDiffCallback
import net.netzindianer.lr.R

internal
class WeekdayAdapter
    : ListAdapter<String, WeekdayAdapter.WeekdayViewHolder>( StringDiffCallback() ) {

    private
    // The order must stay Monday to Sunday to line up with the leading blanks the day grid
    // computes.
    val weekdayNames = listOf( "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" )

    init { submitList( weekdayNames ) }

    override fun onBindViewHolder( holder: WeekdayViewHolder, position: Int ) {
        holder.bindDayName( getItem( position ) )
    }

    override fun onCreateViewHolder( parent: ViewGroup, viewType: Int ) =
        WeekdayViewHolder( ItemCalendarDayBinding.inflate(
            LayoutInflater.from( parent.context ), parent, false ) )

    class WeekdayViewHolder(
        private val binding: ItemCalendarDayBinding,
    ) : RecyclerView.ViewHolder( binding.root ) {

        fun bindDayName( dayName: String ) {
            binding.dayText.apply {
                setTextAppearance( R.style.Base_Text_Medium_S )
                text = dayName
                isClickable = false
                // Clears whatever background the shared day-cell layout supplies.
                background = null
            }
        }
    }
}
