/*
 * Binds a month grid of day cells in which null entries are blank padding. Each cell is styled by
 * whether its date falls on the same day as one of selectedDates and whether it equals
 * selectedDate. Tapping a cell that has a date passes that date to the DateListener. setDates and
 * setSelectedDate redraw every cell, but setSelectedDates only replaces the list, so its effect
 * appears when cells are next bound.
 */
package com.obnomex.app.epaper.home.calendar

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.binding.ItemCalendarDayBinding
import com.obnomex.app.util.DateListener
import com.obnomex.app.util.DateUtils
import net.netzindianer.lr.R
import java.util.Calendar
import java.util.Date

@SuppressLint("NotifyDataSetChanged")
internal
class DayAdapter(
    val interactor: DateListener,
) : RecyclerView.Adapter<DayAdapter.DayViewHolder>() {

    private var selectedDate: Date? = null

    private val dates = mutableListOf<Date?>()

    private val selectedDates = mutableListOf<Date>()

    override fun getItemCount() = dates.size

    fun setSelectedDates( newDates: List<Date> ) = selectedDates.apply {
        clear(); addAll( newDates )
    }

    fun setSelectedDate( newDate: Date ) {
        this.selectedDate = newDate
        notifyDataSetChanged()
    }

    fun setDates( newItems: List<Date?> ) = dates.also { items ->
        items.clear();  items.addAll( newItems ); notifyDataSetChanged()
    }

    override fun onBindViewHolder( holder: DayViewHolder, position: Int ) {
        holder.bindDate( dates[ position ] )
    }

    override fun onCreateViewHolder( parent: ViewGroup, viewType: Int ) =
        DayViewHolder( ItemCalendarDayBinding.inflate(
            LayoutInflater.from( parent.context ),
            parent, false ) )

    inner class DayViewHolder(
        private val binding: ItemCalendarDayBinding,
    ) : RecyclerView.ViewHolder( binding.root ) {

        fun bindDate( date: Date? ) {

            val calendar = date?.let {
                Calendar.getInstance().apply { time = date }
            }

            val isSelectable = selectedDates.any { selectableDate ->
                DateUtils.isSameDay( selectableDate, date )
            }

            // This uses Date equality, so the exact millisecond must match, not just the day: a
            // selected date at 10:00 does not match a cell built for the same day at 00:00.
            val isSelected = selectedDate == date

            // Selection outranks selectability, so a selected date is bold even if it is not in
            // selectedDates.
            val styleRes = with( isSelectable ) {
                when {
                    isSelected -> R.style.Base_Text_Bold_S
                    else -> when( isSelectable ) {
                        true -> R.style.Base_Text_Regular_S
                        false -> R.style.Base_Text_Disabled_S
                    }
                }
            }

            binding.dayText.apply {
                isActivated = isSelected
                isEnabled = isSelectable
                // Blank padding cells show empty text.
                text = calendar?.get( Calendar.DAY_OF_MONTH )?.toString() ?: ""
                setTextAppearance( styleRes )
                setOnClickListener { date?.let { interactor.onDateChanged( it ) } }
            }
        }
    }
}
