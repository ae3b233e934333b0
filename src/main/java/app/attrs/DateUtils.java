package app.attrs;

import android.content.Context;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.internal.Preconditions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the date code and the hand-written Hilt fragment bases. Calendars use
 * the device's time zone and locale; a "day" starts at midnight in that time zone.
 */
public final class DateUtils {

  // HILT FRAGMENTS

  /**
   * Throws IllegalStateException with the message when the condition is false.
   */
  public static void checkState(boolean condition, String message) {
    Preconditions.checkState(condition, message);
  }

  /**
   * True when the app turned off Hilt's fragment getContext() fix: such a fragment still returns
   * its wrapped context after being detached from its host.
   */
  public static boolean isGetContextFixDisabled(Context context) {
    return FragmentGetContextFix.isFragmentGetContextFixDisabled(context);
  }

  public static boolean isAppContext(Context context) {
    return isGetContextFixDisabled(context);
  }

  // CALENDARS

  /**
   * A new calendar set to now.
   */
  public static Calendar getCalendar() {
    return Calendar.getInstance();
  }

  public static Calendar createCalendar() {
    return getCalendar();
  }

  public static Calendar newCalendar() {
    return getCalendar();
  }

  /**
   * Moves the calendar to the start of its current day, ready for whole-day arithmetic.
   */
  public static void prepareCalendar(Calendar calendar) {
    clearTime(calendar);
  }

  /**
   * Sets hours, minutes, seconds and milliseconds to 0, keeping the day.
   */
  public static void clearTime(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }

  // DATES

  public static Date current() {
    return new Date();
  }

  public static Date currentDate() {
    return current();
  }

  public static Date today() {
    return current();
  }

  /**
   * Midnight at the start of the date's day; null for null.
   */
  public static Date startOfDay(Date date) {
    if (date == null) {
      return null;
    }
    Calendar calendar = getCalendar();
    calendar.setTime(date);
    clearTime(calendar);
    return calendar.getTime();
  }

  public static Date normalizeDate(Date date) {
    return startOfDay(date);
  }

  public static Date normalize(Date date) {
    return startOfDay(date);
  }

  /**
   * The day as "yyyy-MM-dd", e.g. "2024-03-01".
   */
  public static String formatDate(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
  }

  // NUMBERS

  /**
   * The decimal number in the text, or fallback when the text is null or not a number.
   */
  public static int parseInt(String text, int fallback) {
    if (text == null) {
      return fallback;
    }
    try {
      return Integer.parseInt(text.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
