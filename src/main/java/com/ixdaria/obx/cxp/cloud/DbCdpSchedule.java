/*
 * Computes the next database CDP run on interval boundaries counted from midnight of the cut-off's
 * day, with no stop time.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.LogHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The schedule of database CDP: a run of the given event (backup type) every interval minutes,
 * on the interval boundaries of the day.
 */
public class DbCdpSchedule extends AbstractSchedule
{
    private final int interval;

    public DbCdpSchedule(String event, int interval)
    {
        super("com.ixdaria.obx.cxp.cloud.DbCdpSchedule", "CDP", "CDP", 0, 0, -1, event, false);
        this.interval = interval;
    }

    public final int getInterval() { return interval; }

    /** The first interval boundary (from midnight) not before the cut-off; null without an interval. */
    public final StartStop computeStartStop(TimeZone aTimeZone, long aToday, boolean aTolerant)
    {
        // Without a positive interval no boundary exists, so there is no run.
        if (interval <= 0)
        {
            return null;
        }
        long cutOff = aTolerant ? aToday - 60000L : aToday;
        Calendar cal = Calendar.getInstance(aTimeZone);
        cal.setTimeInMillis(cutOff);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long step = interval * 60000L;
        // Rounds up to the next boundary: with 15 minutes and a cut-off at 10:07, 607 minutes past
        // midnight round up to 615, giving 10:15; a cut-off exactly at 10:15 stays there.
        long start = cal.getTimeInMillis() + ((cutOff - cal.getTimeInMillis() + step - 1) / step) * step;
        cal.setTimeInMillis(start);
        return new StartStop(getId(), getName(), start, -1L, LogHelper.toDateTimeString(cal), getBackupType(), false);
    }

    public Object clone()
    {
        // A new schedule from the same event and interval.
        return new DbCdpSchedule(getBackupType(), interval);
    }
}
