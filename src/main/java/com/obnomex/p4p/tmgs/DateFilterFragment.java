/*
 * Lets the user choose a from/to date range for the filter held in builder, either from preset
 * options or with two date pickers that are created the first time their button opens them.
 * onCreate reads the search bounds, the preset list and an optional range limit from the fragment
 * arguments, and it must run before onCreateView, which turns each preset into an option button
 * and selects the one matching the current dates. onDateChanged writes each picked day into
 * builder.filter and keeps the start no later than the end. With a range limit, it also pulls the
 * other end inside that limit. onOptionSelected applies a preset and dismisses the dialog. Both
 * paths then re-sync the date texts, the pickers and the preset selection through findOptionIndex.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.attrs.DateUtils;
import app.types.ProductTypes;
import com.obnomex.uilib.OptionGroup;
import com.obnomex.util.LocalizedDateFormat;
import net.netzindianer.lr.R;

public class DateFilterFragment extends TmgsFilterDialogFragment implements View.OnClickListener, OptionGroup.OnOptionSelectedListener, DatePicker.OnDateChangedListener
{
	/**
	 * Outer search bounds from the arguments. They limit both pickers and are passed into every
	 * DateRange, and findOptionIndex treats a filter spanning exactly minDate to maxDate as the
	 * whole range.
	 */
	protected Date minDate;
	protected Date maxDate;
	/**
	 * The pattern's output carries asterisk markers that setDateText turns into bold tags.
	 */
	protected SimpleDateFormat dateFormat;

	/**
	 * Null when no limit was given; as parsed in onCreate, type holds the count and amount holds
	 * the unit code.
	 */
	protected DateRangeBase rangeLimit;
	/**
	 * Presets in argument order; index i here is also index i of the option buttons and of the
	 * OptionGroup.
	 */
	protected List<DateRange> options;
	protected OptionGroup optionGroup;

	protected View fromButton;
	protected View toButton;

	protected ViewGroup fromCalendarContainer;
	protected ViewGroup toCalendarContainer;

	/**
	 * Both stay null until their button is first clicked, so every use elsewhere checks for null.
	 */
	protected DatePicker fromPicker;
	protected DatePicker toPicker;

	protected TextView fromDateText;
	protected TextView toDateText;

	protected ViewGroup optionsContainer;

	/**
	 * Formats the date and turns the asterisk markers into bold HTML, so with the onCreate pattern
	 * the day and month between the markers are shown bold.
	 */
	private void setDateText(TextView text, Date date)
	{
		String dateStr = dateFormat.format(date);

		// The double marker must be replaced first; replacing the single one first would turn a
		// closing "**" into two opening tags.
		dateStr = dateStr.replace("**", "</b>")
		                 .replace("*", "<b>");

		text.setText(Html.fromHtml(dateStr), TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Moves the picker to the selected day and sets its bounds, then refreshes the text. A null
	 * picker, which has not been created yet, only has its text updated, and a null text view is
	 * skipped.
	 */
	protected void configureDatePicker(DatePicker picker, TextView textView, Date selectedDate, Date minDate, Date maxDate)
	{
		// XXX Initialisiere den Date-Picker
		// - min/max
		// - Aktuell ausgewählte Date setzen
		if (picker != null)
		{
			Calendar c = DateUtils.getCalendar();

			c.setTime(DateUtils.normalizeDate(selectedDate));
			picker.updateDate(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH));

			// Only year, month and day are copied into calUtil; its time of day stays the current
			// one from Calendar.getInstance, so the bounds in milliseconds carry that time.
			Calendar calUtil = Calendar.getInstance();

			c.setTime(minDate);
			calUtil.set(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH));
			picker.setMinDate(calUtil.getTime().getTime());

			c.setTime(maxDate);
			calUtil.set(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH));
			picker.setMaxDate(calUtil.getTime().getTime());
		}

		if (textView != null)
		{
			setDateText(textView, selectedDate);
		}
	}

	@Override
	public void onClick(View v)
	{
		// A second click on the same button closes its calendar, and opening one always closes the
		// other, so at most one calendar is visible.
		if (v == fromButton)
		{
			if (fromCalendarContainer.getVisibility() == View.VISIBLE)
			{
				fromCalendarContainer.setVisibility(View.GONE);
			}
			else
			{
				fromCalendarContainer.setVisibility(View.VISIBLE);
				toCalendarContainer.setVisibility(View.GONE);
			}

			// XXX Date-Picker gegebenfalls initialisieren
			if(fromPicker == null)
			{
				// Created on first open only and added to the container once; later clicks reuse
				// it.
				fromPicker = new DatePicker(getContext(), null, 0, R.style.p4p_tmgs_date_picker_style);
				fromPicker.setCalendarViewShown(false);

				Calendar c = DateUtils.getCalendar();
				c.setTime(DateUtils.normalizeDate(builder.filter.startDate));
				// init registers this fragment as listener, so later day changes reach
				// onDateChanged.
				fromPicker.init(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH), this);

				fromCalendarContainer.addView(fromPicker);
			}

			// Runs on every click, resetting the picker to the filter's current start and to the
			// search bounds.
			configureDatePicker(fromPicker, fromDateText, builder.filter.startDate, minDate, maxDate);

			// Clears the preset selection, since the user is now choosing days by hand.
			optionGroup.setSelected(-1, false);
		}
		else if (v == toButton)
		{
			// Mirrors the from branch for the end date.
			if (toCalendarContainer.getVisibility() == View.VISIBLE)
			{
				toCalendarContainer.setVisibility(View.GONE);
			}
			else
			{
				toCalendarContainer.setVisibility(View.VISIBLE);
				fromCalendarContainer.setVisibility(View.GONE);
			}

			// XXX Date-Picker gegebenfalls initialisieren
			if(toPicker == null)
			{
				toPicker = new DatePicker(getContext(), null, R.style.p4p_tmgs_date_picker_style, R.style.p4p_tmgs_date_picker_style);
				toPicker.setCalendarViewShown(false);

				Calendar c = DateUtils.getCalendar();
				c.setTime(DateUtils.normalizeDate(builder.filter.startDate));
				toPicker.init(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH), this);

				toCalendarContainer.addView(toPicker);
			}

			configureDatePicker(toPicker, toDateText, builder.filter.endDate, minDate, maxDate);

			optionGroup.setSelected(-1, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Asterisks are not pattern letters, so they pass through to the formatted text for
		// setDateText.
		dateFormat = new LocalizedDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());

		// A missing key reads as 0, which is the epoch.
		minDate = new Date(getArguments().getLong("MIN_SEARCH_DATE_LONG"));
		maxDate = new Date(getArguments().getLong("MAX_SEARCH_DATE_LONG"));


		// Comma-separated preset tokens. A null string makes split throw; the outer catch swallows
		// that and options end up empty.
		String optStr = getArguments().getString("PREDEF_OPTIONS_STR");

		List<DateRange> opts = new ArrayList<DateRange>();

		try
		{
			String[] optParts = optStr.split(",");

			for (int i = 0; i < optParts.length; i++)
			{
				String partStr = optParts[i];
				// Each token maps to a DateRange type: "0" gives 1, "0d" gives 2 and "1d" gives 3,
				// while "<n>d", "<n>w", "<n>m" and "<n>y" give 4 to 7 with n as the amount. The
				// exact tokens are tested before the suffix ones, so "1d" never reaches the day
				// branch. For example, "0,0d,7d,2w" gives types 1, 2, 4 (amount 7) and 5 (amount
				// 2). Tokens with any other ending are ignored.
				if (partStr.equals("0")) opts.add(new DateRange(1, 0, minDate, maxDate));
				else if (partStr.equals("0d")) opts.add(new DateRange(2, 0, minDate, maxDate));
				else if (partStr.equals("1d")) opts.add(new DateRange(3, 0, minDate, maxDate));
				else if (partStr.endsWith("d"))
				{
					try
					{
						// A non-numeric count drops only this token; tokens are not trimmed, so "
						// 7d" is dropped too.
						int daysCnt = Integer.parseInt(partStr.substring(0, partStr.length() - 1));
						opts.add(new DateRange(4, daysCnt, minDate, maxDate));
					}
					catch (Throwable e) {}
				}
				else if (partStr.endsWith("w"))
				{
					try
					{
						int weeksCnt = Integer.parseInt(partStr.substring(0, partStr.length() - 1));
						opts.add(new DateRange(5, weeksCnt, minDate, maxDate));
					}
					catch (Throwable e) {}
				}
				else if (partStr.endsWith("m"))
				{
					try
					{
						int monthsCnt = Integer.parseInt(partStr.substring(0, partStr.length() - 1));
						opts.add(new DateRange(6, monthsCnt, minDate, maxDate));
					}
					catch (Throwable e) {}
				}
				else if (partStr.endsWith("y"))
				{
					try
					{
						int yearsCnt = Integer.parseInt(partStr.substring(0, partStr.length() - 1));
						opts.add(new DateRange(7, yearsCnt, minDate, maxDate));
					}
					catch (Throwable e) {}
				}
			}
		}
		catch (Throwable e) {}

		// ----------------------------------------------------
		this.options = opts;

		// ----------------------------------------------------

		String rangeLimitDef = getArguments().getString("SELECTED_DATES_RANGE_LIMIT");
		// Stays null unless the limit string parses fully, so rangeLimit is null for a missing,
		// empty, non-numeric, negative or unknown-unit value.
		DateRangeBase dateRangeLimit = null;

		if (rangeLimitDef != null)
		{
			DateRangeBase parsedLimit = new DateRangeBase();

			try
			{
				// Everything but the last character is the count, kept in type; the suffix picks
				// the code kept in amount: d gives 1, w 2, m 3 and y 4. For example, "3m" gives
				// type 3 and amount 3. An empty string throws here and is caught.
				int intPart = Integer.parseInt(rangeLimitDef.substring(0, rangeLimitDef.length() - 1));
				parsedLimit.type = intPart;

				if (intPart >= 0)
				{
					if (rangeLimitDef.endsWith("d"))
					{
						parsedLimit.amount = 1;
						dateRangeLimit = parsedLimit;
					}
					else if (rangeLimitDef.endsWith("w"))
					{
						parsedLimit.amount = 2;
						dateRangeLimit = parsedLimit;
					}
					else if (rangeLimitDef.endsWith("m"))
					{
						parsedLimit.amount = 3;
						dateRangeLimit = parsedLimit;
					}
					else if (rangeLimitDef.endsWith("y"))
					{
						parsedLimit.amount = 4;
						dateRangeLimit = parsedLimit;
					}
				}
			}
			catch (Throwable e) {}
		}

		this.rangeLimit = dateRangeLimit;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);

		fromButton = view.findViewById(R.id.tmgs_zeitraum_date_from_btn);
		fromButton.setOnClickListener(this);

		toButton = view.findViewById(R.id.tmgs_zeitraum_date_to_btn);
		toButton.setOnClickListener(this);

		// XXX Text mit den jeweiligen Datums Angaben
		fromDateText = (TextView)view.findViewById(R.id.tmgs_zeitraum_date_from_text);
		toDateText = (TextView)view.findViewById(R.id.tmgs_zeitraum_date_to_text);

		// XXX referenzen auf die Container auf welchen der DatePicker als Child hinzugefügt wird
		fromCalendarContainer = (ViewGroup)view.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
		toCalendarContainer = (ViewGroup)view.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

		// XXX Hinzufügen der Optionen (Radio-Buttons)
		optionsContainer = (ViewGroup)view.findViewById(R.id.tmgs_zeitraum_opts_container);
		optionsContainer.removeAllViews();

		// Button i shows options[i], so OptionGroup indices map straight back into options.
		View optButtons[] = new View[options.size()];
		for (int i = 0; i < optButtons.length; i++)
		{
			TextView optBtn = (TextView)inflater.inflate(R.layout.p4p_tmgs_option_btn, optionsContainer, false);
			optButtons[i] = optBtn;
			optionsContainer.addView(optBtn);

			// XXX Text der Optionen
			DateRange range = options.get(i);
			Context ctx = getContext();
			String txt = "";
			// Chooses the label by ProductTypes.ordinal of the range type; a value matched by no
			// case leaves the button text empty. The week, month and year labels use a singular
			// string when amount is 1.
			switch (ProductTypes.ordinal(range.type))
			{
				case 0:
					txt = ctx.getString(R.string.p4p_tmgs_date_opt_all);
					break;

				case 1:
					txt = ctx.getString(R.string.p4p_tmgs_date_opt_today);
					break;

				case 2:
					txt = ctx.getString(R.string.p4p_tmgs_date_opt_yesterday);
					break;

				case 3:
					txt = ctx.getString(R.string.p4p_tmgs_date_opt_xdays, range.amount);
					break;

				case 4:
					txt = (range.amount == 1) ?
										ctx.getString(R.string.p4p_tmgs_date_opt_1week) : ctx.getString(R.string.p4p_tmgs_date_opt_xweeks, range.amount);

					break;

				case 5:
					txt = (range.amount == 1) ?
										ctx.getString(R.string.p4p_tmgs_date_opt_1month) : ctx.getString(R.string.p4p_tmgs_date_opt_xmonths, range.amount);

					break;

				case 6:
					txt = (range.amount == 1) ?
										ctx.getString(R.string.p4p_tmgs_date_opt_1year) : ctx.getString(R.string.p4p_tmgs_date_opt_xyears, range.amount);

					break;
			}

			optBtn.setText(txt);
		}

		// XXX Option-Gruppe erzeugen
		int optIdx = findOptionIndex(filter.isModified());
		optionGroup = new OptionGroup(optIdx, optButtons);
		optionGroup.setListener(this);

		return view;
	}

	@Override
	public void onDateChanged(DatePicker picker, int year, int monthOfYear, int dayOfMonth)
	{
		Date newStartDate = null;
		Date newEndDate = null;

		if (picker == fromPicker)
		{
			// builder.calendar is shared, so only the date fields are overwritten and its time of
			// day stays as it was.
			builder.calendar.set(Calendar.YEAR, year);
			builder.calendar.set(Calendar.MONTH, monthOfYear);
			builder.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			builder.setStartDate(builder.calendar.getTime());

			newStartDate = builder.filter.startDate;
			Date currentEndDate = builder.filter.endDate;
			// Moving the start past the end drags the end along to the same day.
			if (newStartDate.after(currentEndDate))
			{
				// XXX Date in die Zukunft
				// - Update auf das "To"-Datum
				// - Optional Update des "To"-Datum-Pickers
				newEndDate = newStartDate;
				builder.filter.endDate = DateUtils.normalizeDate(newEndDate);

				if (toPicker != null)
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(newEndDate);

					toPicker.updateDate(cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DAY_OF_MONTH));
				}
			}
			else
			{
				// With a limit, the end is pulled in so the span stays within it; the end is only
				// ever shortened, never extended.
				if (rangeLimit != null)
				{
					// XXX Wenn ein maximum Zeitraum-Bereich ausgewählt werden konnte (rangeLimit != null)
					// dann setze das "To"-Datum auf das berechnete MAX in der Zukunft nach dem "From"-Datum
					TMGSFilter filter = builder.filter;
					DateRangeBase range = rangeLimit;
					newStartDate = filter.startDate;
					Date maxEndDate = filter.endDate;

					newEndDate = (Date)newStartDate.clone();
					// One of the four cases adds range.type days, weeks, months or years to the
					// start; a unit code matched by no case leaves the candidate equal to the
					// start.
					switch (ProductTypes.ordinal(range.amount))
					{
						case 0:
							range.calendar.setTime(newEndDate);
							range.calendar.add(Calendar.DAY_OF_YEAR, range.type);
							newEndDate = range.calendar.getTime();
							break;

						case 1:
							range.calendar.setTime(newEndDate);
							range.calendar.add(Calendar.WEEK_OF_YEAR, range.type);
							newEndDate = range.calendar.getTime();
							break;

						case 2:
							range.calendar.setTime(newEndDate);
							range.calendar.add(Calendar.MONTH, range.type);
							newEndDate = range.calendar.getTime();
							break;

						case 3:
							range.calendar.setTime(newEndDate);
							range.calendar.add(Calendar.YEAR, range.type);
							newEndDate = range.calendar.getTime();
							break;
					}

					// For example, with a limit adding 14 days and the end 30 days after the new
					// start, the end moves to 14 days after it. With the end only 10 days after,
					// the candidate is clamped back to it and nothing changes.
					if (newEndDate.after(maxEndDate)) newEndDate = maxEndDate;

					if (newEndDate.before(filter.endDate)) filter.endDate = DateUtils.normalizeDate(newEndDate);

					if (toPicker != null)
					{
						Calendar c = DateUtils.getCalendar();
						c.setTime(builder.filter.endDate);

						toPicker.updateDate(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH));
					}
				}
			}
		}
		else if (picker == toPicker)
		{
			// Mirror of the from branch, except that the start only ever moves forward to stay
			// within the limit.
			builder.calendar.set(Calendar.YEAR, year);
			builder.calendar.set(Calendar.MONTH, monthOfYear);
			builder.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			builder.setEndDate(builder.calendar.getTime());

			newEndDate = builder.filter.endDate;
			Date currentStartDate = builder.filter.startDate;
			// Moving the end before the start drags the start along to the same day.
			if (newEndDate.before(currentStartDate))
			{
				// XXX Date in die Vergangenheit
				// - Update auf das "From"-Datum
				// - Optional Update des "From"-Datum-Pickers
				newStartDate = newEndDate;
				builder.filter.startDate = DateUtils.normalizeDate(newStartDate);

				if (fromPicker != null)
				{
					Calendar cal = Calendar.getInstance();
					cal.setTime(newStartDate);

					fromPicker.updateDate(cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DAY_OF_MONTH));
				}
			}
			else
			{
				// Unlike the from branch, the limit is applied here only once the from picker
				// exists; until then the start is left as it is.
				if (rangeLimit != null && fromPicker != null)
				{
					// XXX Wenn ein maximum Zeitraum-Bereich ausgewählt werden konnte (rangeLimit != null)
					// und der "From"-Picker ebenfalls aktiviert ist, dann setze das "From"-Datum auf das berechnete
					// MAX in der Vegangenheit vor dem "To"-Datum
					TMGSFilter filter = builder.filter;
					DateRangeBase range = rangeLimit;
					newEndDate = filter.endDate;
					Date minStartDate = filter.startDate;

					newStartDate = (Date)newEndDate.clone();
					switch (ProductTypes.ordinal(range.amount))
					{
						case 0:
							range.calendar.setTime(newStartDate);
							range.calendar.add(Calendar.DAY_OF_YEAR, -range.type);
							newStartDate = range.calendar.getTime();
							break;

						case 1:
							range.calendar.setTime(newStartDate);
							range.calendar.add(Calendar.WEEK_OF_YEAR, -range.type);
							newStartDate = range.calendar.getTime();
							break;

						case 2:
							range.calendar.setTime(newStartDate);
							range.calendar.add(Calendar.MONTH, -range.type);
							newStartDate = range.calendar.getTime();
							break;

						case 3:
							range.calendar.setTime(newStartDate);
							range.calendar.add(Calendar.YEAR, -range.type);
							newStartDate = range.calendar.getTime();
							break;
					}

					// Clamped to the current start, so the start can only be raised.
					if (newStartDate.before(minStartDate)) newStartDate = minStartDate;

					if (newStartDate.after(filter.startDate)) filter.startDate = DateUtils.normalizeDate(newStartDate);

					Calendar c = DateUtils.getCalendar();
					c.setTime(builder.filter.startDate);

					fromPicker.updateDate(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH));
				}
			}
		}

		// Both texts are refreshed on every change, since either branch may have moved the other
		// date.
		setDateText(fromDateText, builder.filter.startDate);
		setDateText(toDateText, builder.filter.endDate);

		// Reselects the preset whose dates now match exactly, or clears the selection with -1 if
		// none does.
		int optIdx = findOptionIndex(true);
		optionGroup.setSelected(optIdx, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-syncs the pickers and texts with filter's dates on each resume; on the first resume
		// the pickers are still null, so only the texts are set.
		configureDatePicker(fromPicker, fromDateText, filter.startDate, minDate, maxDate);
		configureDatePicker(toPicker, toDateText, filter.endDate, minDate, maxDate);
	}

	@Override
	public boolean onOptionSelected(OptionGroup g, int idx, int id)
	{
		// Negative indices, as sent by setSelected(-1, ...) in this class, are acknowledged
		// without any change.
		if (idx < 0)
			return true;

		// XXX DatePicker schließen
		toCalendarContainer.setVisibility(View.GONE);
		fromCalendarContainer.setVisibility(View.GONE);

		DateRange selectedRange = options.get(idx);

		Date newFrom = selectedRange.getStartDate();
		Date newTo = selectedRange.getEndDate();

		setDateText(fromDateText, newFrom);
		setDateText(toDateText, newTo);

		if (fromPicker != null)
		{
			Calendar c = DateUtils.getCalendar();
			c.setTime(newFrom);

			fromPicker.updateDate(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH));
		}

		if (toPicker != null)
		{
			Calendar c = DateUtils.getCalendar();
			c.setTime(newTo);

			toPicker.updateDate(c.get(c.YEAR), c.get(c.MONTH), c.get(c.DAY_OF_MONTH));
		}

		// The filter is written only after the UI has been updated, and then the dialog closes.
		builder.setStartDate(newFrom);
		builder.setEndDate(newTo);

		dismiss();

		return true;
	}

	/**
	 * Returns the index of the preset to show as selected, or -1. A filter spanning exactly
	 * minDate to maxDate forces the whole-range lookup even when specif is true.
	 */
	protected int findOptionIndex(boolean specif)
	{
		int optIdx = -1;

		Date startDate = builder.filter.startDate;
		Date endDate = builder.filter.endDate;

		specif = startDate.equals(minDate) && endDate.equals(maxDate) ? false : specif;

		if (specif)
		{
			// XXX genaue Option herausfinden
			for (int i = 0; i < options.size(); i++)
			{
				DateRange range = options.get(i);
				Date rangeStart = range.getStartDate();
				Date rangeEnd = range.getEndDate();

				// Date.equals compares milliseconds, so a preset matches only when both of its
				// dates equal the filter's to the millisecond.
				if (rangeStart.equals(startDate) && rangeEnd.equals(endDate))
				{
					optIdx = i;
					break;
				}
			}
		}
		else
		{
			// XXX Default auf die Option für den gesamten Zeitraum
			for (int i = 0; i < options.size(); i++)
			{
				// Type 1 comes from the "0" token, and the first such preset is the default.
				if (options.get(i).type == 1)
				{
					optIdx = i;
					break;
				}
			}
		}

		return optIdx;
	}
}
