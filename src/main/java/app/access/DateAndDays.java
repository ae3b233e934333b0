/*
 * Immutable pair holding a date together with a number of days.
 */
package app.access;

import java.util.Date;

public class DateAndDays
{
 public final Date date;
 public final int days;

 protected DateAndDays( Date date, Date currentTime, int days )
 {
  this.date = date;
  this.days = days;
 }
}
