/*
 * Splits a time range into back-to-back periods. For the usual period sizes the lengths follow
 * calendar months or years, and for any other size they are plain days. Each period starts where
 * the previous one ended, and the last one may run past the requested end.
 */
package app.groups;

import app.attrs.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Hilfsklasse zur Berechnung von Zeitintervallen
 */
public class DateInterval
{

	public final Date start;
	public final Date end;


	protected DateInterval( final Date start, final Date end,
			int days, int extra )
	{
		this.start = start;
		this.end = end;
	}


	/**
	 * Zerlegt den Zeitraum von start bis end in aufeinanderfolgende Intervalle;
	 * 30, 60, 90 und 180 Tage zählen als Monate, 365 als ein Jahr.
	 */
	public static List<DateInterval> buildPeriods(
			final Date start, final Date end,
			int countDays )
	{
		final List<DateInterval> result = new ArrayList<>();

		final Calendar startCal = Calendar.getInstance( Locale.US );
		startCal.setTime( start );
		final Calendar endCal = Calendar.getInstance( Locale.US );

		// Loops while the next start is on or before end, so a range whose start equals its end
		// still yields one period, and a start after the end yields an empty list.
		while( startCal.getTimeInMillis() <= end.getTime() )
		{
			endCal.setTime( startCal.getTime() );
			// Example: countDays 30 from the last day of a 31-day month lands on the last day of a
			// shorter following month, because Calendar.add clamps the day; countDays 45 adds
			// exactly 45 days.
			switch( countDays )
			{
				case 365:
					endCal.add( Calendar.YEAR,
							1 );
					break;
				case 180:
					endCal.add( Calendar.MONTH,
							6 );
					break;
				case 90:
					endCal.add( Calendar.MONTH,
							3 );
					break;
				case 60:
					endCal.add( Calendar.MONTH,
							2 );
					break;
				case 30:
					endCal.add( Calendar.MONTH,
							1 );
					break;
				default:
					endCal.add( Calendar.DATE,
							countDays );
					break;
			}

			final Date s = startCal.getTime();
			final Date e = endCal.getTime();
			Calendar earlier = startCal;
			Calendar later = endCal;
			// Orders the two calendars so the day arithmetic below always subtracts the earlier
			// date from the later one.
			if ( startCal.after( endCal ) )
			{
				later = startCal;
				earlier = endCal;
			}

			final int sy = earlier.get( Calendar.YEAR );
			final int ey = later.get( Calendar.YEAR );
			int days = 0;
			if ( ey == sy )
			{
				days = later.get( Calendar.DAY_OF_YEAR )
				        - earlier.get( Calendar.DAY_OF_YEAR );
			}
			else
			{
				// Across a year boundary the count is the remaining days of the start year plus
				// the day-of-year in the end year, plus the years in between; for example, day 360
				// to day 5 of the next year gives 366 - 360 + 5 = 11.
				days = earlier.getMaximum( Calendar.DAY_OF_YEAR )
				        - earlier.get( Calendar.DAY_OF_YEAR );

				days += later.get( Calendar.DAY_OF_YEAR );
				if ( ey > sy + 1 )
				{
					Calendar c = DateUtils.newCalendar();
					for ( int i = sy + 1; i < ey; i++ )
					{
						c.set( i,
							0,
							1 );
						days += c.getMaximum( Calendar.DAY_OF_YEAR );
					}
				}
			}

			result.add( new DateInterval( s,
					e,
					days,
					0 ) );

			// The next period begins exactly at this period's end, so periods share boundary
			// instants and leave no gap.
			startCal.setTime( endCal.getTime() );
		}
		return result;
	}

}
