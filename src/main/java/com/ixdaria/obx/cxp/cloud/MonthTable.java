package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.LogHelper;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Days of one month, each built with the given time zone. Index 0 holds day 1.
 */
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

	public MonthTable(int paramInt1, int paramInt2, TimeZone paramTimeZone)
	{
		i_month = paramInt1;
		i_year = paramInt2;
		buildDays(paramTimeZone);
	}

	private void buildDays(TimeZone paramTimeZone)
	{
		// i_month reaches getDaysInMonth plus one, so a stored 1 is asked for as 2. Each day still
		// receives i_month unchanged.
		int i = LogHelper.getDaysInMonth(i_month + 1, i_year);
		i_days = new MonthTable$Day[i];
		for (int j = 0; j < i; j++)
		{
			MonthTable$Day localDay = new MonthTable$Day(this, j + 1, i_month, i_year, paramTimeZone);
			i_days[j] = localDay;
		}
	}

	public final MonthTable$Day findDay(String paramString1, String paramString2)
	{
		ArrayList localArrayList = new ArrayList(4);
		// Matches are collected in calendar order, so a match's list position gives its
		// occurrence.
		for (int i = 0; (i_days != null) && (i < i_days.length); i++)
		{
			MonthTable$Day localDay;
			if ((localDay = i_days[i]).matches(paramString1)) localArrayList.add(localDay);
		}
		// "Fourth" needs at least four matches and "Last" takes the final one. An unknown
		// occurrence, or too few matches, returns null.
		if ("First".equals(paramString2)) { if (localArrayList.size() > 0) return (MonthTable$Day)localArrayList.get(0);
		} else if ("Second".equals(paramString2)) { if (localArrayList.size() >= 2) return (MonthTable$Day)localArrayList.get(1);
		} else if ("Third".equals(paramString2)) { if (localArrayList.size() >= 3) return (MonthTable$Day)localArrayList.get(2);
		} else if ("Fourth".equals(paramString2)) { if (localArrayList.size() >= 4) return (MonthTable$Day)localArrayList.get(3);
		} else if (("Last".equals(paramString2)) && (localArrayList.size() > 0)) return (MonthTable$Day)localArrayList.get(localArrayList.size() - 1);
		return null;
	}

	public final long getDayMillis(String paramString1, String paramString2)
	{
		MonthTable$Day localDay;
		if ((localDay = findDay(paramString1, paramString2)) != null) return localDay.getTimeMillis();
		// -1 means no day matched.
		return -1L;
	}

	public final MonthTable$Day getLastDay()
	{
		// Throws if the month has no days, since the index would be -1.
		return i_days[(i_days.length - 1)];
	}
}
