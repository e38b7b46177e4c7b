/*
 * Keeps a backup schedule's common values in fields and maps them to stored key values: preWrite()
 * writes id, name, hour, minute, duration, backup type and the free-up flag, and postRead() reads
 * them back into the same objects. The three start queries all call computeStartStop() with the
 * current time and differ only in the tolerance flag. StartStop carries one computed run. Copies
 * go through baseCopy(), which sets values into the target's existing Time instead of replacing
 * it.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

import java.util.TimeZone;

/**
 * Base of the backup schedules (daily, weekly, monthly, custom): id, name, start time with its
 * backup window, backup type and the space free-up flag. Subclasses compute the next start.
 */
public abstract class AbstractSchedule extends Key
{
    /**
     * Names of the stored values; preWrite() and postRead() use the same constants, so a value
     * written is read back under its own name.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String HOUR = "start-hour";
    private static final String MINUTE = "start-minute";
    private static final String DURATION = "duration";
    private static final String BACKUP_TYPE = "backup-type";
    private static final String SPACE_FREE_UP = "space-free-up";

    protected String id;
    protected String name;
    /** The start time; start and startTime are the same object. */
    protected Time startTime;
    protected Time start;
    protected String backupType;
    /** The space free-up flag; spaceFreeUp and spaceFreeUpEnabled always hold the same value. */
    protected boolean spaceFreeUp;
    protected boolean spaceFreeUpEnabled;

    protected AbstractSchedule(String context, String id, String name, int hour, int minute, int duration, String backupType, boolean spaceFreeUp)
    {
        super(context);
        this.id = id;
        this.name = name;
        // One Time object is created and kept in both fields; postRead() and baseCopy() change it
        // through set() and never replace it, which keeps the two fields the same object.
        this.startTime = this.start = new Time(hour, minute, duration);
        this.backupType = backupType;
        // Both flags take the value at once, and postRead() and baseCopy() assign them in the same
        // way.
        this.spaceFreeUp = this.spaceFreeUpEnabled = spaceFreeUp;
    }

    /**
     * Returns the next start at or after aToday, with its stop time, or null when the schedule
     * has no such start. With aTolerant the cut-off moves one minute back.
     */
    public abstract StartStop computeStartStop(TimeZone aTimeZone, long aToday, boolean aTolerant);

    /** The start that is due now or next (a start up to a minute ago still counts). */
    public StartStop getStartStop(TimeZone tz)
    {
        // Tolerant: a start from up to a minute ago is still returned, so at 10:00:30 a 10:00
        // start counts.
        return computeStartStop(tz, System.currentTimeMillis(), true);
    }

    /** The next start strictly ahead of now. */
    public StartStop getFirstStartStop(TimeZone tz)
    {
        // Not tolerant: at 10:00:30 a 10:00 start has passed, so the following start is returned.
        return computeStartStop(tz, System.currentTimeMillis(), false);
    }

    /** The start of the backup window that is open now, or the next one. */
    public StartStop getLastStartStop(TimeZone tz)
    {
        // Passes the same flag as getStartStop(), so both give the same result at the same moment.
        return computeStartStop(tz, System.currentTimeMillis(), true);
    }

    public final String getId() { return id; }

    public final String getName() { return name; }

    public final String getDescription() { return toString(); }

    public final Time getStartTime() { return startTime; }

    public final int getHour() { return startTime.getHour(); }

    public final int getMinute() { return startTime.getMinute(); }

    /** Backup window in hours; -1 means no stop time. */
    public final int getBackupWindow() { return startTime.getDuration(); }

    public final String getBackupType() { return backupType; }

    public final boolean isSpaceFreeUp() { return spaceFreeUp; }

    public final boolean isSpaceFreeUpEnabled() { return spaceFreeUp; }

    protected static String toString(Time t)
    {
        // A null time gives an empty string rather than "null".
        return t == null ? "" : t.toString();
    }

    protected void preWrite()
    {
        updateValue(ID, id);
        updateValue(NAME, name);
        // Hour, minute and duration are stored as three separate values taken from the shared
        // Time.
        updateValue(HOUR, startTime.getHour());
        updateValue(MINUTE, startTime.getMinute());
        updateValue(DURATION, startTime.getDuration());
        updateValue(BACKUP_TYPE, backupType);
        updateValue(SPACE_FREE_UP, spaceFreeUp);
    }

    protected void postRead() throws ConfigException
    {
        id = getStringValue(ID);
        name = getStringValue(NAME);
        // Set in place, so start, the same object, also holds the values read.
        startTime.set(getIntegerValue(HOUR), getIntegerValue(MINUTE), getIntegerValue(DURATION));
        backupType = getStringValue(BACKUP_TYPE);
        spaceFreeUp = spaceFreeUpEnabled = getBooleanValue(SPACE_FREE_UP);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AbstractSchedule)) { return false; }
        AbstractSchedule s = (AbstractSchedule) o;
        return StringSplitter.isEqual(id, s.id) && StringSplitter.isEqual(name, s.name)
            && startTime.equals(s.startTime) && StringSplitter.isEqual(backupType, s.backupType)
            && spaceFreeUp == s.spaceFreeUp;
    }

    public int hashCode()
    {
        // Uses only the id, which equals() also compares, so equal schedules hash alike; a null id
        // hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    /** Copies the fields of this base into the given schedule and returns it. */
    public AbstractSchedule copyTo(AbstractSchedule s)
    {
        return baseCopy(s);
    }

    /** Same as copyTo. */
    public AbstractSchedule copyOf(AbstractSchedule s)
    {
        return baseCopy(s);
    }

    private AbstractSchedule baseCopy(AbstractSchedule s)
    {
        s.id = id;
        s.name = name;
        // Setting values into the target's Time keeps its start and startTime fields pointing at
        // one object.
        s.startTime.set(startTime.getHour(), startTime.getMinute(), startTime.getDuration());
        s.backupType = backupType;
        s.spaceFreeUp = s.spaceFreeUpEnabled = spaceFreeUp;
        return s;
    }

    /** A copy of this schedule as its own type. */
    public AbstractSchedule copyAsBase()
    {
        // Goes through copyAsAbstract(), so both return the subclass's clone().
        return copyAsAbstract();
    }

    /** A copy of this schedule as its own type. */
    public AbstractSchedule copyAsAbstract()
    {
        return (AbstractSchedule) clone();
    }

    public abstract Object clone();

    /**
     * One run of a backup set: start and stop time (stop -1 = none), the job name (the start
     * time as text), the backup type and whether space free-up follows; for a continuous (CDP)
     * run also the maximum age of the changed files it takes.
     */
    public static class StartStop
    {
        public final String id;
        public final String name;
        public final long startTime;
        public final long stopTime;
        public final String job;
        public final String mode;
        public final boolean spaceFreeUp;
        public final long cdpMaxFileTime;

        public StartStop(String id, String name, long startTime, long stopTime, String job, String mode, boolean spaceFreeUp)
        {
            // Runs that are not CDP get -1 as the maximum file age.
            this(id, name, startTime, stopTime, job, mode, spaceFreeUp, -1L);
        }

        public StartStop(String id, String name, long startTime, long stopTime, String job, String mode, boolean spaceFreeUp, long cdpMaxFileTime)
        {
            this.id = id;
            this.name = name;
            this.startTime = startTime;
            this.stopTime = stopTime;
            this.job = job;
            this.mode = mode;
            this.spaceFreeUp = spaceFreeUp;
            this.cdpMaxFileTime = cdpMaxFileTime;
        }

        public final String getId() { return id; }

        public final String getName() { return name; }

        public final long getStartTime() { return startTime; }

        public final long getStopTime() { return stopTime; }

        public final String getJob() { return job; }

        public final String getMode() { return mode; }

        public final boolean isSpaceFreeUp() { return spaceFreeUp; }

        public final long getCdpMaxFileTime() { return cdpMaxFileTime; }

        public String toString()
        {
            // Lists id, name, start, stop, job and mode; the free-up flag and the CDP file age are
            // left out.
            return new StringBuffer("StartStop[id=").append(id).append(", name=").append(name)
                .append(", start=").append(startTime).append(", stop=").append(stopTime)
                .append(", job=").append(job).append(", mode=").append(mode).append("]").toString();
        }
    }
}
