/*
 * Computes the start and end dates of a filter range. For types whose ProductTypes.ordinal is 1 to
 * 6, both ends are derived from the TmgsManager timestamp at call time, so the result moves with
 * the current day; any other type returns the dates given to the constructor. For ordinals 3 to 6,
 * amount sets how far back the start goes.
 */
package com.obnomex.p4p.tmgs;

import app.attrs.DateUtils;
import app.types.ProductTypes;

import java.util.Calendar;
import java.util.Date;

public class DateRange {

    protected int type;
    protected int amount;

    protected Date startDate;
    protected Date endDate;

    protected DateRange(int rangeType, int amount, Date startDate, Date endDate) {
        this.type = rangeType;
        this.amount = amount;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getEndDate() {
        // Ordinals 1 and 3 to 6 end at the start of the current day, ordinal 2 at the start of the
        // previous day, and others at the stored endDate.
        switch (ProductTypes.ordinal(type)) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                return DateUtils.startOfDay(new Date(TmgsManager.get().getTimestampMillis()));
            case 2:
                Calendar yesterdayCal = DateUtils.getCalendar();
                yesterdayCal.setTimeInMillis(TmgsManager.get().getTimestampMillis());
                DateUtils.clearTime(yesterdayCal);
                yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
                DateUtils.clearTime(yesterdayCal);
                return yesterdayCal.getTime();
            default:
                return endDate;
        }
    }

    public Date getStartDate() {
        // Ordinal 2 starts at the previous day's start. Ordinal 3 counts amount days including
        // today: with amount 7 the calendar moves back 6 days, so a timestamp on the 10th gives
        // the 4th. Ordinals 4, 5 and 6 step back amount weeks, months or years from the start of
        // today.
        switch (ProductTypes.ordinal(type)) {
            case 1:
                return DateUtils.startOfDay(new Date(TmgsManager.get().getTimestampMillis()));
            case 2:
                Calendar yesterdayCal = DateUtils.getCalendar();
                yesterdayCal.setTimeInMillis(TmgsManager.get().getTimestampMillis());
                DateUtils.clearTime(yesterdayCal);
                yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);
                return yesterdayCal.getTime();
            case 3:
                Calendar tmp = DateUtils.getCalendar();
                tmp.setTimeInMillis(TmgsManager.get().getTimestampMillis());
                DateUtils.clearTime(tmp);
                tmp.add(Calendar.DAY_OF_YEAR, 1 - amount);
                return tmp.getTime();
            case 4:
                Date startDate = DateUtils.startOfDay(new Date(TmgsManager.get().getTimestampMillis()));
                Calendar lastWeekCal = DateUtils.getCalendar();
                lastWeekCal.setTime(startDate);
                lastWeekCal.add(Calendar.WEEK_OF_YEAR, -amount);
                return lastWeekCal.getTime();
            case 5:
                Date now = DateUtils.startOfDay(new Date(TmgsManager.get().getTimestampMillis()));
                Calendar nowCal = DateUtils.getCalendar();
                nowCal.setTime(now);
                nowCal.add(Calendar.MONTH, -amount);
                return nowCal.getTime();
            case 6:
                Date now2 = DateUtils.startOfDay(new Date(TmgsManager.get().getTimestampMillis()));
                Calendar nowCal2 = DateUtils.getCalendar();
                nowCal2.setTime(now2);
                nowCal2.add(Calendar.YEAR, -amount);
                return nowCal2.getTime();
        }
        return startDate;
    }

}
