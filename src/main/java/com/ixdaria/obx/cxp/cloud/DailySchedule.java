/*
 * Computes the next run of a schedule that fires daily at a fixed hour and minute.
 * computeStartStop pins the hour and minute onto the given day and moves a day ahead when that
 * time has already passed; the stop time follows from the backup window. The copy methods all
 * funnel into copyInto, which insists on a DailySchedule target.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.LogHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Backup schedule that runs every day at the same hour and minute.
 */
public class DailySchedule extends AbstractSchedule
{
    private static final String CONTEXT = "com.ixdaria.obx.cxp.cloud.DailySchedule";

    /** Defaults: every day at 08:00 with no stop time. */
    public DailySchedule()
    {
        // The ID defaults to the current time in milliseconds as text, and a window of -1 means no
        // stop time.
        this(Long.toString(System.currentTimeMillis()), "Daily-Schedule", 8, 0, -1, "", false);
    }

    public DailySchedule(String name, int hour, int minute, int duration, boolean spaceFreeUp)
    {
        this(Long.toString(System.currentTimeMillis()), name, hour, minute, duration, "", spaceFreeUp);
    }

    public DailySchedule(String id, String name, int hour, int minute, int duration, String backupType, boolean spaceFreeUp)
    {
        super(CONTEXT, id, name, hour, minute, duration, backupType, spaceFreeUp);
    }

    /**
     * Today's start when it is not before the cut-off (aToday, or a minute earlier with
     * aTolerant), else tomorrow's.
     */
    public final StartStop computeStartStop(TimeZone aTimeZone, long aToday, boolean aTolerant)
    {
        long cutOff = aTolerant ? aToday - 60000L : aToday;
        Calendar cal = Calendar.getInstance(aTimeZone);
        cal.setTimeInMillis(aToday);
        setTime(cal);
        // With 08:00 and aToday at 09:30 the cut-off is passed, so the run moves to tomorrow
        // 08:00; at 08:00:30 with aTolerant the cut-off is 07:59:30, and today's 08:00 still
        // counts.
        if (cal.getTimeInMillis() < cutOff)
        {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            // The hour and minute are set again after the day moves, keeping the run on the
            // scheduled wall-clock time.
            setTime(cal);
        }
        long startMs = cal.getTimeInMillis();
        int window = getBackupWindow();
        // The window counts hours: a window of 2 puts the stop 7,200,000 ms after the start.
        long stopMs = window == -1 ? -1L : startMs + 3600000L * window;
        return new StartStop(getId(), getName(), startMs, stopMs, LogHelper.toDateTimeString(cal), getBackupType(), isSpaceFreeUp());
    }

    private void setTime(Calendar cal)
    {
        cal.set(Calendar.HOUR_OF_DAY, getHour());
        cal.set(Calendar.MINUTE, getMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public String toString()
    {
        return new StringBuffer("Daily Schedule: ID = ").append(id).append(", Name = ").append(name)
            .append(", Start = [").append(toString(startTime)).append("], Backup Type = ").append(backupType)
            .append(", Space Free Up Enabled = ").append(spaceFreeUp).toString();
    }

    public final DailySchedule copy()
    {
        return copyInto(new DailySchedule());
    }

    public final DailySchedule copyInto(AbstractSchedule aSchedule)
    {
        if (aSchedule == null) { return copy(); }
        if (!(aSchedule instanceof DailySchedule)) { throw new RuntimeException("Incompatible type for cloning, DailySchedule object is required."); }
        super.copyTo(aSchedule);
        return (DailySchedule) aSchedule;
    }

    public final AbstractSchedule copyTo(AbstractSchedule aSchedule)
    {
        return copyInto(aSchedule);
    }

    public Object clone()
    {
        return copy();
    }
}
