/*
 * Describes one calendar day for matching a monthly schedule: the constructor fixes its weekday
 * and midnight in the given zone, and matches compares them with a day type.
 */
package com.ixdaria.obx.cxp.cloud;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One day of a MonthTable: its date at midnight in the table's time zone, and whether it matches
 * a day type of the monthly schedule ("Day", "Weekday", "Weekend" or a day name).
 */
public class MonthTable$Day
{
    private static final String[] DAY_NAMES = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    private final MonthTable table;
    private final int dayOfMonth;
    private final int dayOfWeek;
    private final long timeMillis;

    /** month counts from 0 as in Calendar. */
    public MonthTable$Day(MonthTable table, int dayOfMonth, int month, int year, TimeZone tz)
    {
        this.table = table;
        this.dayOfMonth = dayOfMonth;
        Calendar cal = Calendar.getInstance(tz);
        // Clearing first zeroes the milliseconds, which set with six fields leaves untouched, so
        // the time is exact midnight.
        cal.clear();
        cal.set(year, month, dayOfMonth, 0, 0, 0);
        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        this.timeMillis = cal.getTimeInMillis();
    }

    public final MonthTable getTable() { return table; }

    public final int getDayOfMonth() { return dayOfMonth; }

    /** Calendar.SUNDAY .. Calendar.SATURDAY. */
    public final int getDayOfWeek() { return dayOfWeek; }

    /** Midnight of this day. */
    public final long getTimeMillis() { return timeMillis; }

    public final boolean matches(String dayType)
    {
        if ("Day".equals(dayType))
        {
            return true;
        }
        // Saturday and Sunday count as the weekend.
        boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
        if ("Weekday".equals(dayType))
        {
            return !weekend;
        }
        if ("Weekend".equals(dayType))
        {
            return weekend;
        }
        // Calendar counts Sunday as 1, so Monday (2) picks index 1, "Monday". Names match
        // case-sensitively, and an unknown or null type matches nothing.
        return DAY_NAMES[dayOfWeek - Calendar.SUNDAY].equals(dayType);
    }
}
