/*
 * Builds one day object for each day of a given month and year, then answers queries for an
 * occurrence of a day type by filtering those days in order. findDay makes the pick by occurrence,
 * getDayMillis turns the pick into a time value, returning -1 when none exists, and getLastDay
 * returns the final day.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.LogHelper;

import java.util.ArrayList;
import java.util.TimeZone;

public class MonthTable
{
	private int i_month;
	private int i_year;
	private MonthTable$Day[] i_days;

	static
	{
		String[] dayTypes = {"Day", "Weekday", "Weekend", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
				"Saturday"};
		String[] occurrences = {"First", "Second", "Third", "Fourth", "Last"};
	}

	public MonthTable(int month, int year, TimeZone timeZone)
	{
		i_month = month;
		i_year = year;
		buildDays(timeZone);
	}

	private void buildDays(TimeZone timeZone)
	{
		// getDaysInMonth receives the stored month plus one, while each day object below receives
		// the month as stored.
		int i = LogHelper.getDaysInMonth(i_month + 1, i_year);
		i_days = new MonthTable$Day[i];
		for (int j = 0; j < i; j++)
		{
			// Slot j holds day number j+1, so day 1 sits at index 0.
			MonthTable$Day day = new MonthTable$Day(this, j + 1, i_month, i_year, timeZone);
			i_days[j] = day;
		}
	}

	public final MonthTable$Day findDay(String dayType, String occurrence)
	{
		ArrayList found = new ArrayList(4);
		for (int i = 0; (i_days != null) && (i < i_days.length); i++)
		{
			MonthTable$Day day;
			if ((day = i_days[i]).matches(dayType)) found.add(day);
		}
		// Matches are kept in day order, so First to Fourth take indices 0 to 3 and Last takes the
		// final one. With four matches on days 3, 10, 17 and 24, Fourth and Last both give day 24.
		// Too few matches, or any other occurrence string including null, falls through to null.
		if ("First".equals(occurrence)) { if (found.size() > 0) return (MonthTable$Day)found.get(0);
		} else if ("Second".equals(occurrence)) { if (found.size() >= 2) return (MonthTable$Day)found.get(1);
		} else if ("Third".equals(occurrence)) { if (found.size() >= 3) return (MonthTable$Day)found.get(2);
		} else if ("Fourth".equals(occurrence)) { if (found.size() >= 4) return (MonthTable$Day)found.get(3);
		} else if (("Last".equals(occurrence)) && (found.size() > 0)) return (MonthTable$Day)found.get(found.size() - 1);
		return null;
	}

	public final long getDayMillis(String dayType, String occurrence)
	{
		MonthTable$Day day;
		if ((day = findDay(dayType, occurrence)) != null) return day.getTimeMillis();
		// -1 marks that no day matched.
		return -1L;
	}

	public final MonthTable$Day getLastDay()
	{
		return i_days[(i_days.length - 1)];
	}
}
