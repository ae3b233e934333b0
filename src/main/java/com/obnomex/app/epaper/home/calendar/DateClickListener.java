/*
 * Turns a tap on a calendar day into a date change. The date and adapter are fixed at
 * construction, and the interactor is fetched from the adapter on each click.
 */
package com.obnomex.app.epaper.home.calendar;

import android.view.View;

import java.util.Date;

public final class DateClickListener implements View.OnClickListener {
    public final Date selectedDate;
    public final DayAdapter owner;

    public DateClickListener(Date date, DayAdapter dayAdapter) {
        this.selectedDate = date;
        this.owner = dayAdapter;
    }

    @Override
    public final void onClick(View it) {
        Date date = this.selectedDate;
        DayAdapter dayAdapter = this.owner;
        // A null date makes the click do nothing, so days without a date cannot be selected.
        if (date != null) {
            dayAdapter.getInteractor().onDateChanged(date);
        }
    }
}
