/*
 * Holds a range type and amount plus a calendar from DateUtils, created for each instance.
 */
package com.obnomex.p4p.tmgs;

import app.attrs.DateUtils;

import java.util.Calendar;

public class DateRangeBase {

    protected int type;
    protected int amount;

    protected Calendar calendar;

    protected DateRangeBase() {
        calendar = DateUtils.getCalendar();
    }

}
