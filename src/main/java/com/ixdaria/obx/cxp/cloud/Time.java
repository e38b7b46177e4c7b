/*
 * Value holder for a schedule's start: hour, minute and a backup window in hours. Equality,
 * hashing and the text form all cover the three fields, and set lets code in this package change
 * them in place. getDaysInMonth is a static calendar helper.
 */
package com.ixdaria.obx.cxp.cloud;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A start time of a schedule: hour and minute of the day, and the length of the backup window in
 * hours (-1 = no stop time). Also holds the calendar helpers of the schedule classes.
 */
public class Time
{
    private int hour;
    private int minute;
    private int duration;

    public Time(int hour, int minute, int duration)
    {
        this.hour = hour;
        this.minute = minute;
        this.duration = duration;
    }

    public final int getHour() { return hour; }

    public final int getMinute() { return minute; }

    /** Backup window in hours; -1 means no stop time. */
    public final int getDuration() { return duration; }

    final void set(int hour, int minute, int duration)
    {
        this.hour = hour;
        this.minute = minute;
        this.duration = duration;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Time)) { return false; }
        Time t = (Time) o;
        return hour == t.hour && minute == t.minute && duration == t.duration;
    }

    public int hashCode()
    {
        // Minutes since midnight, times 31, plus the window. For example, 08:30 with 4 hours gives
        // 510*31+4 = 15814.
        return (hour * 60 + minute) * 31 + duration;
    }

    /** "HH:mm" followed by the window, e.g. "08:30, 4 hour(s)" or "08:30, no stop". */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Hours and minutes below 10 get a leading zero, e.g. 8 and 5 become "08:05".
        sb.append(hour < 10 ? "0" : "").append(hour).append(':').append(minute < 10 ? "0" : "").append(minute);
        sb.append(duration == -1 ? ", no stop" : ", " + duration + " hour(s)");
        return sb.toString();
    }

    /** Days of a month; month counts from 1 (January). */
    public static int getDaysInMonth(int year, int month)
    {
        // GregorianCalendar counts months from 0, hence month - 1. For example, month 2 of a leap
        // year gives 29.
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
