/*
 * Weekly backup schedule. The base class keeps id, name, start time, window, backup type and the
 * free-up flag, and this class adds seven day flags, Sunday first. preWrite and postRead store the
 * flags under the short day names after the base values. computeStartStop turns the flags into the
 * next concrete run with its stop time. copy, copyTo and clone all end in copyInto.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.LogHelper;
import com.alrero.backupcmd.ConfigException;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Backup schedule that runs on the chosen days of the week at the same hour and minute. Day
 * index 0 is Sunday, 6 is Saturday.
 */
public class WeeklySchedule extends AbstractSchedule
{
    private static final String CONTEXT = "com.ixdaria.obx.cxp.cloud.WeeklySchedule";
    /**
     * Index i is both the stored key name and the daysOfWeek index. The order must match
     * Calendar.DAY_OF_WEEK minus Calendar.SUNDAY.
     */
    private static final String[] DAY_NAMES = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

    /**
     * Always has exactly seven entries. The constructor and copyInto write into this array and
     * never replace it.
     */
    private boolean[] daysOfWeek = new boolean[7];

    /** Defaults: Friday at 08:00 with no stop time. */
    public WeeklySchedule()
    {
        this(Long.toString(System.currentTimeMillis()), "Weekly-Schedule",
            new boolean[] { false, false, false, false, false, true, false }, 8, 0, -1, "", false);
    }

    public WeeklySchedule(String id, String name, boolean[] daysOfWeek, int hour, int minute, int duration, String backupType, boolean spaceFreeUp)
    {
        super(CONTEXT, id, name, hour, minute, duration, backupType, spaceFreeUp);
        // Copies at most seven flags. A shorter array leaves the rest false, a longer one is cut
        // off, and the caller's array is not kept.
        System.arraycopy(daysOfWeek, 0, this.daysOfWeek, 0, Math.min(7, daysOfWeek.length));
    }

    /** A copy of the seven day flags, Sunday first. */
    public final boolean[] getDaysOfWeek()
    {
        // Returns a clone, so callers cannot change the schedule through the returned array.
        return daysOfWeek.clone();
    }

    protected void preWrite()
    {
        super.preWrite();
        for (int i = 0; i < 7; i++)
        {
            updateValue(DAY_NAMES[i], daysOfWeek[i]);
        }
    }

    protected void postRead() throws ConfigException
    {
        super.postRead();
        for (int i = 0; i < 7; i++)
        {
            daysOfWeek[i] = getBooleanValue(DAY_NAMES[i]);
        }
    }

    /**
     * The first chosen day, from today on, whose start is not before the cut-off (aToday, or a
     * minute earlier with aTolerant). Null when no day is chosen.
     */
    public final StartStop computeStartStop(TimeZone aTimeZone, long aToday, boolean aTolerant)
    {
        // With aTolerant, a start up to one minute in the past still counts, e.g. a run due at
        // 08:00 that is checked at 08:00:30.
        long cutOff = aTolerant ? aToday - 60000L : aToday;
        Calendar cal = Calendar.getInstance(aTimeZone);
        cal.setTimeInMillis(aToday);
        // Checks eight days: today plus a full week. If today's start has already passed, today's
        // weekday is tried again a week later.
        for (int i = 0; i < 8; i++)
        {
            // Each day is moved to the schedule's hour and minute, with seconds and milliseconds
            // cleared, before the comparison.
            cal.set(Calendar.HOUR_OF_DAY, getHour());
            cal.set(Calendar.MINUTE, getMinute());
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting SUNDAY gives the 0-based
            // index.
            if (daysOfWeek[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY] && cal.getTimeInMillis() >= cutOff)
            {
                long startMs = cal.getTimeInMillis();
                int window = getBackupWindow();
                // The window is in hours, e.g. a start at 08:00 with window 4 stops at 12:00. A
                // window of -1 gives a stop of -1, meaning no stop time.
                long stopMs = window == -1 ? -1L : startMs + 3600000L * window;
                return new StartStop(getId(), getName(), startMs, stopMs, LogHelper.toDateTimeString(cal), getBackupType(), isSpaceFreeUp());
            }
            // add rolls over month and year ends.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    public boolean equals(Object o)
    {
        // Base fields are compared first; the day flags must then match one by one.
        if (!super.equals(o) || !(o instanceof WeeklySchedule)) { return false; }
        return java.util.Arrays.equals(daysOfWeek, ((WeeklySchedule) o).daysOfWeek);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("Weekly Schedule: ID = ").append(id).append(", Name = ").append(name)
            .append(", Start = [").append(toString(startTime)).append("], Backup Type = ").append(backupType)
            .append(", Space Free Up Enabled = ").append(spaceFreeUp).append(", Days =");
        for (int i = 0; i < 7; i++)
        {
            if (daysOfWeek[i]) { sb.append(' ').append(DAY_NAMES[i]); }
        }
        return sb.toString();
    }

    public final WeeklySchedule copy()
    {
        return copyInto(new WeeklySchedule());
    }

    public final WeeklySchedule copyInto(AbstractSchedule aSchedule)
    {
        // With a null target, copy() makes a new default schedule and comes back here with it.
        if (aSchedule == null) { return copy(); }
        if (!(aSchedule instanceof WeeklySchedule)) { throw new RuntimeException("Incompatible type for cloning, WeeklySchedule object is required."); }
        super.copyTo(aSchedule);
        // The flags are copied into the target's own array, so the two schedules do not share the
        // flag array.
        System.arraycopy(daysOfWeek, 0, ((WeeklySchedule) aSchedule).daysOfWeek, 0, 7);
        return (WeeklySchedule) aSchedule;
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
