/*
 * Stores a weekly window as two minute-of-week numbers and answers whether a given time falls
 * inside it.
 */
package com.alrero.backupcmd;

import java.util.Calendar;

/**
 * A bandwidth limit for a weekly time window: from a day, hour and minute to a day, hour and
 * minute (days as Calendar.DAY_OF_WEEK, 1 = Sunday ... 7 = Saturday; a window may wrap over the
 * end of the week), with the rate allowed in it (bytes per second). The kind tells which
 * transfers the rule is for.
 */
public final class BandwidthRule
{
	private final byte kind;
	private final int start;
	private final int end;
	private final long rate;

	public BandwidthRule(byte kind, byte startDay, byte startHour, byte startMinute, byte endDay, byte endHour, byte endMinute, long rate)
	{
		this.kind = kind;
		this.start = minuteOfWeek(startDay, startHour, startMinute);
		this.end = minuteOfWeek(endDay, endHour, endMinute);
		this.rate = rate;
	}

	private static int minuteOfWeek(int day, int hour, int minute)
	{
		// Minutes since Sunday 00:00: Monday (2) at 08:30 gives ((1*24)+8)*60+30 = 1950, and
		// Saturday 23:59 gives 10079, the last minute.
		return ((day - 1) * 24 + hour) * 60 + minute;
	}

	public final byte getKind() { return kind; }

	public final long getRate() { return rate; }

	/**
	 * The window holds the given time.
	 */
	public final boolean appliesAt(Calendar when)
	{
		int m = minuteOfWeek(when.get(Calendar.DAY_OF_WEEK), when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		// The start is inclusive and the end exclusive. When start is greater than end, the window
		// wraps past Saturday midnight; when start equals end, no time matches.
		return start <= end ? m >= start && m < end : m >= start || m < end;
	}
}
