/*
 * Holds the shared calendar, a day formatter set to GMT and the free-issue manager for an access
 * policy, all set up in the constructor; it declares no policy methods of its own.
 */
package app.access;

import app.attrs.DateUtils;

import com.obnomex.util.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

class AccessCalculator implements AccessPolicy
{
 protected Calendar calendar;
 protected PayLibAccessManager freeIssues;
 protected SimpleDateFormat dateFormat = new DateFormatter(
    "yyyy-MM-dd" );

 public AccessCalculator( PayLibAccessManager freeIssues )
 {
  calendar = DateUtils.createCalendar();
  dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
  this.freeIssues = freeIssues;
 }

}
