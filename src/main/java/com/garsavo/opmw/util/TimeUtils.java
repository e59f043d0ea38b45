/*
 * Formats dates and numbers for display with static helpers that take their patterns and phrases
 * from rec.phrases. An instance tracks one assignment (id, type and an optional testId):
 * recordStartTime and then recordEndTime capture a start and an end time and hand both to Updater
 * as page time. Bookmark getters and setters go to rec.db, keyed by the current user id from
 * PrefsUtils and the assignment id and type. The three static SimpleDateFormat fields are shared
 * by every caller.
 */
package com.garsavo.opmw.util;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.sync_engine.Updater;

import java.time.Instant;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils
{
	// Static Fields
	public static final String EVENT_TITLE = "title";
	public static final String EVENT_DESCRIPTION = "description";
	public static final String EVENT_LOCATION = "eventLocation";
	public static final String EVENT_BEGIN_TIME = "beginTime";
	public static final String EVENT_END_TIME = "endTime";
	public static final String EVENT_ALL_DAY = "allDay";

	private static final String LOG_TAG = TimeUtils.class.getSimpleName();
	private static final boolean DBG = false;

	public static SimpleDateFormat updateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	public static SimpleDateFormat updateISODateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static SimpleDateFormat scormUpdateTimeZone = new SimpleDateFormat("Z");

	// Formatted time at which recording ended
	private String endTime;
	/**
	 * Together with didRecordStartTime, this lets only one end be recorded per start.
	 */
	public boolean didRecordEndTime = false;

	private int id;

	private Instant startTimeObj;

	// Formatted time at which recording started
	private String startTime;
	public boolean didRecordStartTime = false;

	/**
	 * Stays 0 when the three-argument constructor is used; 0 selects assignment page time rather
	 * than test page time in recordEndTime.
	 */
	private int testId;

	// Assignment type, e.g. skill_profile
	private String type;

	private ApplicationState rec;

	public TimeUtils(final ApplicationState rec, int id, String type)
	{
		this.rec = rec;
		this.id = id;
		this.type = type;
	}

	public TimeUtils(final ApplicationState rec, int id, String type, int testId)
	{
		this.rec = rec;
		this.id = id;
		this.testId = testId;
		this.type = type;
	}

	public static String formatReadableDateTime(String dateStr, boolean includeTime, ApplicationState rec)
	{
		StringBuilder d = new StringBuilder();

		SimpleDateFormat inputFormat;
		// includeTime picks the first pattern to try; if that fails, "dd-MMM-yyyy hh:mm a" is
		// tried. A string that matches neither pattern is returned unchanged.
		if(includeTime)
		{
			inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		else
		{
			inputFormat = new SimpleDateFormat("MMM-dd-yyyy hh:mm a");
		}

		SimpleDateFormat dateFormat;
		SimpleDateFormat dateFormatShort;
		SimpleDateFormat timeFormat;
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

		Date date = null;
		boolean success = false;

		try
		{
			date = inputFormat.parse(dateStr);
			success = true;
		}
		catch(ParseException ex) // Fall back to the alternative input format
		{
			inputFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");

			try
			{
				date = inputFormat.parse(dateStr);
				success = true;
			}
			catch (ParseException ex2)
			{
				success = false;
			}
		}

		dateFormatShort = new SimpleDateFormat(rec.phrases.getPhrase("date_format_short") + " " + rec.phrases.getPhrase("time_format"));
		dateFormat = new SimpleDateFormat(rec.phrases.getPhrase("date_format") + " " + rec.phrases.getPhrase("time_format"));
		timeFormat = new SimpleDateFormat(rec.phrases.getPhrase("time_format"));

		if(success)
		{

			Date today = Calendar.getInstance().getTime();
			String todayYear = yearFormat.format(new Date());
			String dateYear = yearFormat.format(date);
			// A positive value means the date is in the past; fractional days drive every branch
			// below.
			double diff = today.getTime() - date.getTime();
			double diffInDays = diff / (1000 * 60 * 60 * 24);

			// A date in another year always gets the full date format, and one in the same year
			// older than 7 days gets the short format.
			if(!dateYear.equals(todayYear))
			{
				d.append(dateFormat.format(date));
			}
			else
			{
				if(diffInDays > 7)
				{
					d.append(dateFormatShort.format(date));
				}
				else if(Math.round(diffInDays) == 1 || diffInDays <= 1)
				{
					// The "yesterday" phrase covers diffInDays from 1 up to 1.5, where the rounded
					// value is still 1.
					if(Math.round(diffInDays) == 1 && diffInDays >= 1)
					{
						d.append(String.format(rec.phrases.getPhrase("yesterday"), timeFormat.format(date)));
					}
					else
					{
						double diffInHours = diffInDays * 24;
						// Example: 6 hours ago gives diffInDays 0.25 and diffInHours 6, which
						// produces the "hours" phrase with 6.
						if(Math.round(diffInHours) > 1 && diffInDays <= 1)
						{
							d.append(String.format(rec.phrases.getPhrase("hours"), Math.round(diffInHours)));
						}
						else if(Math.round(diffInHours) <= 1 && diffInDays <= 1)
						{
							// Example: 30 minutes ago gives diffInHours 0.5, which rounds to 1 and
							// reaches this branch, and diffInMins 30 then produces "minutes_ago"
							// with 30. At 49 minutes or more, the "hour" phrase is used with the
							// rounded hour count.
							double diffInMins = diffInHours * 60;
							if(diffInDays < 1 && diffInDays >= 0)
							{
								if(diffInMins > 1)
								{
									if(diffInMins < 49)
									{
										d.append(String.format(rec.phrases.getPhrase("minutes_ago"), Math.round(diffInMins)));
									}
									else
									{
										d.append(String.format(rec.phrases.getPhrase("hour"), Math.round(diffInHours)));
									}
								}
								else
								{
									d.append(rec.phrases.getPhrase("minute_ago"));
								}
							}
							else
							{
								if(!dateYear.equals(todayYear))
								{
									d.append(dateFormat.format(date));
								}
								else
								{
									// Only future dates get here. diffInDays from -1.5 up to -0.5
									// rounds to -1 and gets the "tomorrow" phrase; other future
									// dates get the short format.
									if(Math.round(diffInDays) == -1 && diffInDays > -2)
									{
										d.append(String.format(rec.phrases.getPhrase("tomorrow"), timeFormat.format(date)));
									}
									else
									{
										d.append(dateFormatShort.format(date));
									}
								}
							}
						}
					}
				}
				else
				{
					// diffInDays between 1.5 and 7. Example: 3.4 days gives "days" with 3 and the
					// time of day.
					d.append(String.format(rec.phrases.getPhrase("days"), Math.round(diffInDays), timeFormat.format(date)));
				}
			}
		}
		else
		{
			d.append(dateStr);
		}
		return d.toString();
	}

	public static String getHumanReadableNumbers(int number)
	{
		// Grouping and separators follow the device's default locale.
		return NumberFormat.getNumberInstance().format(number);
	}

	public static String getISOTimeString(long time)
	{
		return TimeUtils.updateISODateFormat.format(new Date(time)).toString();
	}

	/**
	 * Same year rule as formatReadableDateTime, without relative phrases: the short pattern for
	 * this year and the full pattern otherwise.
	 */
	public static String getReadableTimeString(long time,ApplicationState rec)
	{
		Date date = new Date(time);

		SimpleDateFormat dateFormat;
		SimpleDateFormat dateFormatShort;
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

		String todayYear = yearFormat.format(new Date());
		String dateYear = yearFormat.format(date);

		if(!dateYear.equals(todayYear))
		{
			dateFormat = new SimpleDateFormat(rec.phrases.getPhrase("date_format") + " " + rec.phrases.getPhrase("time_format"));
			return dateFormat.format(date);
		}
		else
		{
			dateFormatShort = new SimpleDateFormat(rec.phrases.getPhrase("date_format_short") + " " + rec.phrases.getPhrase("time_format"));
			return dateFormatShort.format(date);
		}
	}

	public static String getTimeString(long time)
	{
		return TimeUtils.updateDateFormat.format(new Date(time)).toString();
	}

	// Public Instance Methods --------------------------------------------------

	public int getBookmark()
	{

		int bookmark;
		// Construct bookmark
		if(type.equals("skill_profile"))
		{
			bookmark = rec.db.getUserSkillProfileBookmark(PrefsUtils.getUserId(rec), id);
		}
		else
		{
			bookmark = rec.db.getUserAssignmentBookmark(PrefsUtils.getUserId(rec), id, type);
		}

		return bookmark;
	}

	public String getStringBookmark()
	{
		// No skill_profile branch here; the string form always goes through the assignment
		// bookmark.
		return rec.db.getUserAssignmentBookmarkString(PrefsUtils.getUserId(rec), id, type);
	}

	public int getTestBookmark()
	{
		return rec.db.getUserAssignmentTestBookmark(PrefsUtils.getUserId(rec), id, type);
	}

	public void recordEndTime()
	{
		// This does nothing unless a start is pending. Clearing didRecordStartTime afterwards lets
		// the next recordStartTime begin a new interval.
		if(didRecordStartTime && !didRecordEndTime)
		{
			endTime = TimeUtils.updateDateFormat.format(new Date()).toString();
			if(testId == 0)
			{
				// The formatted strings and Instants are passed together so Updater receives both
				// forms of each end of the interval.
				Updater.updateAssignmentPagetime(id, type, startTime, startTimeObj, endTime, Instant.now(), rec);
			}
			else
			{
				Updater.updateAssignmentTestPagetime(id, type, testId, startTime, startTimeObj, endTime,
						Instant.now(), rec);
			}

			didRecordEndTime = true;
			didRecordStartTime = false;
		}
	}

	public void recordStartTime()
	{
		// A second call while timing is running keeps the first start time.
		if(didRecordStartTime) {
			return;
		}

		startTime = TimeUtils.updateDateFormat.format(new Date()).toString();
		startTimeObj = Instant.now();
		didRecordStartTime = true;
		didRecordEndTime = false;
	}

	/**
	 * Like getStringBookmark, this overload always writes the assignment bookmark, even for
	 * skill_profile.
	 */
	public void setBookmark(String bookmark)
	{
		rec.db.updateUserAssignmentBookmark(PrefsUtils.getUserId(rec), id, type, bookmark);
	}

	public void setTestBookmark(int bookmark)
	{
		rec.db.updateUserAssignmentTestBookmark(PrefsUtils.getUserId(rec), id, type, bookmark);
	}

	public void setBookmark(int bookmark)
	{
		if(type.equals("skill_profile"))
		{
			rec.db.updateUserSkillProfileBookmark(PrefsUtils.getUserId(rec), id, bookmark);
		}
		else
		{
			rec.db.updateUserAssignmentBookmark(PrefsUtils.getUserId(rec), id, type, bookmark);
		}
	}
}
