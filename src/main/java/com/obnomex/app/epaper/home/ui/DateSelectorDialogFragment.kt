/*
 * Shows a month calendar dialog anchored to the date selection button. Days on which the shared
 * view model has issues are selectable, the current issue's date is highlighted, and tapping a day
 * sends it to the view model and dismisses the dialog. currentCalendar holds the month on display
 * and is moved by the previous and next buttons, while selectedCalendar holds the issue date;
 * every redraw goes through showMonth. The binding lives from onCreateDialog to onDestroyView, and
 * the displayed month survives recreation through the saved-state bundle.
 */
package com.obnomex.app.epaper.home.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.View.OnClickListener
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.transition.Slide
import com.obnomex.app.binding.DateSelectorBinding
import com.obnomex.app.epaper.home.EpaperHomeViewModel
import com.obnomex.app.epaper.home.calendar.DayAdapter
import com.obnomex.app.epaper.home.calendar.WeekdayAdapter
import com.obnomex.app.util.DateListener
import com.obnomex.app.util.DateUtils
import com.obnomex.app.util.animdialog.AnimatedDialogConfig
import net.netzindianer.lr.R
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.MONDAY
import java.util.Calendar.MONTH
import java.util.Calendar.SUNDAY
import java.util.Date
import java.util.Locale

internal class DateSelectorDialogFragment: DateSelectorFragmentBase(),
    OnClickListener, DateListener {

    private
    var binding: DateSelectorBinding? = null

    private val viewModel: EpaperHomeViewModel by activityViewModels()

    override val contentView: View get() = rootView

    override val anchorViewId: Int get() = dateButtonId

    override val config: AnimatedDialogConfig get() = layoutConfig

    private
    val rootView by lazy { requireBinding().root }

    private
    val dateButtonId: Int = R.id.date_selection_button

    private
    val layoutConfig by lazy {
        AnimatedDialogConfig(fitAnchorViewWidth = true,
            verticalOffset = -resources.getDimensionPixelSize( R.dimen.one_dp ),
            enterTransition = Slide( Gravity.TOP ), exitTransition = Slide( Gravity.TOP ),
            enterTransitionDuration = 200, exitTransitionDuration = 180 )
    }

    private
    val locale: Locale = Locale.GERMANY

    private val selectedCalendar by lazy { newLocaleCalendar() }

    private val  currentCalendar by lazy { newLocaleCalendar() }

    private  fun  newLocaleCalendar() = Calendar
        .getInstance( locale )

    private fun showMonth( calendar: Calendar ) {

        // Works on a copy so that setting DAY_OF_MONTH below never moves the caller's calendar.
        // The copy keeps the caller's time of day, which every cell Date then inherits.
        val instance = newLocaleCalendar().apply {
            time = calendar.time
        }

        val monthNamesString = DateUtils.formatDate( instance.time, "MMMM yyyy" )

        requireBinding()
            .monthLabel.text = monthNamesString

        // The month length is read before the day is reset, for example 29 for February 2024.
        val destCount = instance.getActualMaximum( DAY_OF_MONTH )
        instance.set( DAY_OF_MONTH, FIRST_DAY_OF_MONTH )

        // Example: if the 1st is a Wednesday (DAY_OF_WEEK 4), firstDay minus MONDAY (2) gives two
        // blanks before it.
        val firstDay = instance.get( DAY_OF_WEEK )

        // Weeks start on Monday, so a month starting on Sunday needs six leading blanks
        val firstOffsetDays = when ( firstDay ) {
            SUNDAY -> 6
            else -> firstDay - MONDAY
        }

        mutableListOf<Date?>().apply {

            repeat( firstOffsetDays ) { add( null ) }

            ( FIRST_DAY_OF_MONTH..destCount )
                .forEach { day ->
                    instance.set( DAY_OF_MONTH, day )
                    // These Dates carry the source calendar's time of day, and both calendars are
                    // set from the issue's releaseDate. So the cell for that day equals the
                    // selected Date exactly, which DayAdapter's equality check needs.
                    add( instance.time )
                }

        }.also {
            dayAdapter.setDates( it )
        }
    }

    private
    val  dayAdapter by lazy {  DayAdapter( interactor = this ) }

    private
    /**
     * Throws if called before onCreateDialog sets the binding or after onDestroyView clears it.
     */
    fun requireBinding() = binding!!

    override fun onCreate( savedInstanceState: Bundle? ) {
        super.onCreate( savedInstanceState )
        ( savedInstanceState?.getLong(
                STATE_CURRENT_CAL ) ?: 0L ).takeIf {
            // A missing key yields 0, which this check discards, leaving currentCalendar at the
            // current time.
            it > FIRST_DATE_CHANGED
        }?.also {
            currentCalendar.timeInMillis = it
        }
    }

    /**
     * The binding is stored before super.onCreateDialog runs, since contentView resolves through
     * requireBinding.
     */
    override fun onCreateDialog( savedInstanceState: Bundle? ): Dialog = DateSelectorBinding
        .inflate( layoutInflater ).let { newBinding ->
        binding = newBinding
        newBinding.apply {
            previousMonthButton.setOnClickListener(this@DateSelectorDialogFragment)
            nextMonthButton.setOnClickListener(this@DateSelectorDialogFragment)
            dayNamesList.apply {
                // Seven columns, one per weekday, matching WeekdayAdapter's seven names.
                layoutManager = GridLayoutManager(context, 7)
                adapter = WeekdayAdapter ()
            }
            daysList.apply {
                layoutManager = GridLayoutManager(context, 7)
                adapter = dayAdapter
            }
        }.run {
            super.onCreateDialog( savedInstanceState )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onSaveInstanceState( outState: Bundle ) {
        super.onSaveInstanceState( outState )
        outState.putLong( STATE_CURRENT_CAL, currentCalendar.timeInMillis )
    }

    override fun onViewCreated( view: View, savedInstanceState: Bundle? ) {
        super.onViewCreated( view, savedInstanceState )
        viewModel.apply {

            // This only replaces the selectable dates; the grid is redrawn by the next setDates or
            // setSelectedDate call.
            issues.observe( viewLifecycleOwner ) { docs ->
                dayAdapter.setSelectedDates(
                    docs.map {
                        it.releaseDate
                    }
                )
            }

            distinctIssue.observe( viewLifecycleOwner ) {
                val date = it.releaseDate
                dayAdapter.apply {
                    setSelectedDate(date)
                }
                selectedCalendar.time = date
                // On a fresh dialog the display jumps to the issue's month; after recreation it
                // keeps the month restored in onCreate.
                when (savedInstanceState == null) {
                    true -> {
                        currentCalendar.time = date
                        showMonth( selectedCalendar )
                    }
                    false -> showMonth(currentCalendar)
                }
            }
        }
    }

    override fun onClick( v: View? ) {
        requireBinding().apply {
            when ( v ) {
                // Calendar.add rolls the year, so January minus one month shows December of the
                // previous year.
                previousMonthButton -> currentCalendar.apply {
                    add( MONTH, -1 ).also {
                        showMonth( this )
                    }
                }
                nextMonthButton -> currentCalendar.apply {
                    add( MONTH, 1 ).also {
                        showMonth( this )
                    }
                }
            }
        }
    }

    override fun onDateChanged( date: Date ) {
        viewModel.setSelectedDate( date )
        dialog?.dismiss()
    }

    companion object {
        /**
         * Only saved times above this value are restored.
         */
        private const val FIRST_DATE_CHANGED = 0L
        private const val FIRST_DAY_OF_MONTH = 1
        private const val STATE_CURRENT_CAL = "stateCurrentCalendar"
    }
}
