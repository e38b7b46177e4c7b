/*
 * Holds the database CDP settings of a set as a config key that adds a spool folder and a backup
 * event to the computer name and interval of the base settings. preWrite and postRead call the
 * base first and then handle "temp-dir" and "event", reading "" and "LOG" when they are missing.
 * copy hands a new default instance to copyTo, which copies the base values and then these two
 * fields.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;

/**
 * CDP settings of a database backup set: the log backups are spooled to a temporary folder and
 * run every interval on the given event (the backup type of the run, e.g. "LOG").
 */
public class DatabaseCDPSettings extends AbstractCDPSettings
{
    private String tempDir;
    private String event;

    /** Defaults: no computer, every 30 minutes, no spool folder (CDP off), log backups. */
    public DatabaseCDPSettings()
    {
        this("", 30, "", "LOG");
    }

    public DatabaseCDPSettings(String computerName, int interval, String tempDir, String event)
    {
        super("com.ixdaria.obx.cxp.cloud.DatabaseCDPSettings", computerName, interval);
        this.tempDir = tempDir;
        this.event = event;
    }

    /** The spool folder; empty when database CDP is off. */
    public final String getTempDir() { return tempDir; }

    public final String getEvent() { return event; }

    protected void preWrite()
    {
        super.preWrite();
        updateValue("temp-dir", tempDir);
        updateValue("event", event);
    }

    protected void postRead() throws ConfigException
    {
        super.postRead();
        tempDir = getStringValue("temp-dir", "");
        event = getStringValue("event", "LOG");
    }

    public boolean equals(Object o)
    {
        // Both the base values and these two fields must match.
        if (!super.equals(o) || !(o instanceof DatabaseCDPSettings)) { return false; }
        DatabaseCDPSettings s = (DatabaseCDPSettings) o;
        return isEqual(tempDir, s.tempDir) && isEqual(event, s.event);
    }

    public String toString()
    {
        return new StringBuffer("Database CDP Settings: Computer Name = ").append(getComputerName()).append(", Backup Interval = ")
            .append(getBackupInterval()).append(", Temp Dir = ").append(tempDir).append(", Event = ").append(event).toString();
    }

    public final AbstractCDPSettings copyTo(AbstractCDPSettings s)
    {
        // A null target yields a fresh copy; a target of another settings type is refused with a
        // RuntimeException rather than half-copied.
        if (s == null) { return copy(); }
        if (!(s instanceof DatabaseCDPSettings)) { throw new RuntimeException("Incompatible type for cloning, DatabaseCDPSettings object is required."); }
        super.copyTo(s);
        ((DatabaseCDPSettings) s).tempDir = tempDir;
        ((DatabaseCDPSettings) s).event = event;
        return s;
    }

    public final AbstractCDPSettings copy()
    {
        return copyTo(new DatabaseCDPSettings());
    }

    public Object clone()
    {
        return copy();
    }
}
