/*
 * Describes a monthly backup schedule and computes its next start and stop time. The day is either
 * a fixed day of month (scheduleDate above 0) or, when scheduleDate is 0 or less, the day a
 * MonthTable finds for occurrence and criteria in the current month. computeStartStop places that
 * day at the schedule's hour and minute. When that start is already before the cut-off, it moves
 * to a later month through advanceMonth, then adds the backup window in hours to get the stop
 * time. preWrite and postRead extend the base settings with three keys, and the copy methods route
 * through copyInto after the base class copies its own state.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

import java.util.Calendar;
import java.util.TimeZone;

public class MonthlySchedule extends AbstractSchedule
{
    private static final String CONTEXT = "com.ixdaria.obx.cxp.cloud.MonthlySchedule";
    
    /**
     * Keys for the three fields this class adds to the base settings.
     */
    private static final String OCCURRENCE = "occurrence";
    private static final String CRITERIA = "criteria";
    private static final String SCHEDULE_DATE = "schedule-date";

    private String occurrence;
    private String criteria;
    /**
     * Fixed day of month when above 0; 0 or less makes computeStartStop use occurrence and
     * criteria instead.
     */
    private int scheduleDate;

    /**
     * Chains with an empty lastCheckTime.
     */
    public MonthlySchedule(String name, String scheduleDate, String occurrence, String criteria, String time, String minuteAndSecond, String backupWindow, boolean checkSpace)
    {
        this(name, scheduleDate, occurrence, criteria, time, minuteAndSecond, backupWindow, "", checkSpace);
    }

    public MonthlySchedule(String name, String scheduleDate, String occurrence, String criteria, String time, String minuteAndSecond, String backupWindow, String lastCheckTime, boolean checkSpace)
    {

        // The id is the current time in milliseconds as a decimal string, so two schedules built
        // in the same millisecond get equal ids.
        this(Long.toString(System.currentTimeMillis()), name, scheduleDate, occurrence, criteria, time, minuteAndSecond, backupWindow, lastCheckTime, checkSpace);

    }

    public MonthlySchedule()
    {
        // Defaults are schedule date "1", occurrence First, criteria Friday, time "8", minute
        // value "0" and backup window "-1", which computeStartStop reads as no stop time.
        this("Monthly-Schedule", "1", "First", "Friday", "8", "0", "-1", "", false);
    }

    public MonthlySchedule(String id, String name, String scheduleDate, String occurrence, String criteria, String time, String minuteAndSecond, String backupWindow, String lastCheckTime, boolean checkSpace)
    {
        // Each numeric string goes through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException. scheduleDate comes before occurrence here but after criteria in
        // the int constructor.
        this(id, name, occurrence, criteria, Integer.parseInt(scheduleDate), Integer.parseInt(time), Integer.parseInt(minuteAndSecond), Integer.parseInt(backupWindow), lastCheckTime, checkSpace);

    }

    public MonthlySchedule(String id, String name, String occurrence, String criteria, int scheduleDate, int time, int minuteAndSecond, int backupWindow, String lastCheckTime, boolean checkSpace)
    {
        // Time, minute, backup window, lastCheckTime and checkSpace are handed to the base class;
        // only the three day-selection fields are stored here.
        super(CONTEXT, id, name, time, minuteAndSecond, backupWindow, lastCheckTime, checkSpace);

        this.occurrence = occurrence;
        this.criteria = criteria;
        this.scheduleDate = scheduleDate;

    }

    public final String getOccurrence() { return occurrence; }

    public final String getCriteria() { return criteria; }

    public final int getScheduleDate() { return scheduleDate; }

    protected void preWrite()
    {
        // Base values are written before the three keys here, and postRead reads them in the same
        // order.
        super.preWrite();

        updateValue(OCCURRENCE, occurrence);
        updateValue(CRITERIA, criteria);
        updateValue(SCHEDULE_DATE, scheduleDate);
    }

    protected void postRead() throws ConfigException
    {
        super.postRead();

        occurrence = getStringValue(OCCURRENCE);
        criteria = getStringValue(CRITERIA);
        scheduleDate = getIntegerValue(SCHEDULE_DATE);
    }

    public boolean equals(Object aObject) {
        // Base fields are compared first; the three day fields are compared only when those match.
        if (!super.equals(aObject)) { return false; }

        /* check obj type */
        if (!(aObject instanceof MonthlySchedule)) { return false; }

        MonthlySchedule s = (MonthlySchedule)aObject;

        if (!StringSplitter.isEqual(occurrence, s.occurrence)) { return false; }
        if (!StringSplitter.isEqual(criteria, s.criteria)) { return false; }
        if (scheduleDate != s.scheduleDate) { return false; }

        return true;
    }

    public String toString()
    {
        // id, name, start, backupType and spaceFreeUpEnabled are base class fields read directly.
        StringBuffer sbuffer = new StringBuffer("Monthly Schedule: ");
        sbuffer.append("ID = ").append(id);
        sbuffer.append(", Name = ").append(name);
        sbuffer.append(", Start = [").append(toString(start)).append("]");
        sbuffer.append(", Backup Type = ").append(backupType);
        sbuffer.append(", Space Free Up Enabled = ").append(spaceFreeUpEnabled);
        sbuffer.append(", Occurrence = ").append(occurrence);
        sbuffer.append(", Criteria = ").append(criteria);
        sbuffer.append(", Date = ").append(scheduleDate);
        return sbuffer.toString();
    }

    public final MonthlySchedule copy()
    {
        // Copies into a fresh instance built by the no-argument constructor.
        return copyInto(new MonthlySchedule());

    }

    public Object clone()
    {
        return copy();
    }

    public final MonthlySchedule copyInto(AbstractSchedule aSchedule)
    {
        // A null target returns a new copy; any other schedule type throws RuntimeException.
        if (aSchedule == null) { return copy(); }
        if (!(aSchedule instanceof MonthlySchedule)) { throw new RuntimeException("Incompatible type for cloning, MonthlySchedule object is required."); }

        super.copyTo(aSchedule);

        MonthlySchedule sCopy = (MonthlySchedule) aSchedule;
        sCopy.occurrence = this.occurrence;
        sCopy.criteria = this.criteria;
        sCopy.scheduleDate = this.scheduleDate;

        return sCopy;
    }

    /**
     * Adds one month at a time until the month has at least aScheduleDate days. For example, 31
     * starting from January skips February. A date above 0 is then set as the day of month. A
     * date of 0 or less always returns after one step.
     */
    private Calendar advanceMonth(Calendar aCalendar, int aScheduleDate)
    {
        while (true)
        {
            // Calendar.add rolls the year over, so December advances to January of the next year.
            aCalendar.add(aCalendar.MONTH, 1);

            // getDaysInMonth is given the month counted from 1, hence the +1 on the zero-based
            // Calendar.MONTH.
            int sDaysInMonth = LogHelper.getDaysInMonth(aCalendar.get(aCalendar.MONTH) + 1, aCalendar.get(aCalendar.YEAR));

            if (aScheduleDate <= sDaysInMonth)
            {
                if (aScheduleDate > 0)
                {
                    aCalendar.set(Calendar.DAY_OF_MONTH, aScheduleDate);
                }
                return aCalendar;
            }
        }
    }

    /**
     * Returns the next start at or after aToday and its stop time. Returns null when occurrence
     * and criteria match no day in the month used.
     */
    public final StartStop computeStartStop(TimeZone aTimeZone, long aToday, boolean aChecksSpace)
    {
        // when requested, move the cut-off one minute earlier
        long sStartCutOff = aToday;

        if (aChecksSpace)
        {
            // Example: aToday at 09:00:30 gives a cut-off of 08:59:30, so a start at 09:00 that
            // day is still accepted.
            sStartCutOff -= 60000L;
        }

        int sHour = getHour();
        int sMinute = getMinute();
        int sBackupWindow = getBackupWindow();

        // step 1: catch today month and year
        Calendar sCal = Calendar.getInstance(aTimeZone);
        // Month and year come from the current time in aTimeZone, not from aToday.
        int sMonth = sCal.get(Calendar.MONTH);
        int sYear  = sCal.get(Calendar.YEAR);

        if (scheduleDate > 0)
            {
                // A fixed day keeps the current month and year; the time of day is replaced below.
                sCal.set(Calendar.DAY_OF_MONTH, scheduleDate);
            } else
            {
                // step 2: find the day match according to the month and year
                MonthTable sMonthTable = new MonthTable(sMonth, sYear, aTimeZone);

                long sDay  = -1;

                // -1 from getDayMillis is the no-match value. Otherwise its millisecond result
                // replaces the whole calendar time before hour and minute are set.
                if ( ( sDay = sMonthTable.getDayMillis(criteria, occurrence) ) != -1)
                {
                    sCal.setTimeInMillis(sDay);
                } else
                {
                    return null;
                }

            }


        // Seconds and milliseconds are zeroed so the start falls exactly on the configured minute.
        sCal.set(Calendar.HOUR_OF_DAY, sHour);
        sCal.set(Calendar.MINUTE, sMinute);
        sCal.set(Calendar.SECOND, 0);
        sCal.set(Calendar.MILLISECOND, 0);


        if (sHour < sCal.get(Calendar.HOUR_OF_DAY))
        {
            sCal = advanceMonth(sCal, scheduleDate);
            sCal.set(java.util.Calendar.HOUR_OF_DAY, sHour);
        }

        long sStart = sCal.getTimeInMillis();

        // Example: scheduleDate 15 at 08:00 with a cut-off on the 20th gives a start on the 15th
        // that is already past, so advanceMonth moves to the 15th of the next month that has at
        // least 15 days.
        if (sStart < sStartCutOff)
        {
            sCal = advanceMonth(sCal, scheduleDate);
            // For a weekday-based day, advanceMonth only adds a month, so the day is looked up
            // again in the new month's table and the time of day is set again; no match there
            // returns null.
            if (scheduleDate <= 0)
            {
                long sNextDay = new MonthTable(sCal.get(Calendar.MONTH), sCal.get(Calendar.YEAR), aTimeZone).getDayMillis(criteria, occurrence);
                if (sNextDay == -1)
                {
                    return null;
                }
                sCal.setTimeInMillis(sNextDay);
                sCal.set(Calendar.HOUR_OF_DAY, sHour);
                sCal.set(Calendar.MINUTE, sMinute);
                sCal.set(Calendar.SECOND, 0);
                sCal.set(Calendar.MILLISECOND, 0);
            }
            sStart = sCal.getTimeInMillis();
        }

        long sStop;

        // a backup window of -1 means no stop time
        if (sBackupWindow == -1)
        {
            sStop = -1L;
        }
        else
        {
            // The window is in hours: a window of 3 puts the stop 10,800,000 ms after the start.
            sStop = sStart + 3600000L * sBackupWindow;
        }

        // The display string comes from sCal, which holds the same instant as sStart on every
        // path.
        String sStartStr = LogHelper.toDateString(sCal);

        return new StartStop(getId(), getName(), sStart, sStop, sStartStr, getBackupType(), isSpaceFreeUpEnabled());
    }

    /**
     * Base-typed copy methods delegate here so the monthly fields are carried along.
     */
    @Override
    public final AbstractSchedule copyAsBase()
    {
        return copy();
    }

    @Override
    public final AbstractSchedule copyTo(AbstractSchedule aSchedule)
    {
        return copyInto(aSchedule);
    }

}
