/*
 * Keeps the CDP computer name and interval in fields, storing them before a write and loading them
 * after a read. equals() compares both values, while hashCode() uses the interval alone, which
 * still agrees with equals(). copyTo() puts both values into another settings object, and each
 * subclass provides copy().
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * Base of the continuous data protection (CDP) settings of a backup set: the computer that runs
 * it and the backup interval in minutes.
 */
public abstract class AbstractCDPSettings extends Key
{
    private String computerName;
    private int backupInterval;

    protected AbstractCDPSettings(String context, String computerName, int backupInterval)
    {
        super(context);
        setAllowMultiple(false);
        this.computerName = computerName;
        this.backupInterval = backupInterval;
    }

    public final String getComputerName() { return computerName; }

    public final void setComputerName(String name) { this.computerName = name; }

    /** Minutes between two CDP runs. */
    public final int getBackupInterval() { return backupInterval; }

    /**
     * Returns the same value as getBackupInterval().
     */
    public final int getInterval() { return backupInterval; }

    protected void preWrite()
    {
        updateValue("computer-name", computerName);
        updateValue("backup-interval", backupInterval);
    }

    protected void postRead() throws ConfigException
    {
        computerName = getStringValue("computer-name", "");
        // A missing computer name reads as "", while a missing interval keeps the value already
        // held, such as the one given to the constructor.
        backupInterval = getIntegerValue("backup-interval", backupInterval);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AbstractCDPSettings)) { return false; }
        AbstractCDPSettings s = (AbstractCDPSettings) o;
        return isEqual(computerName, s.computerName) && backupInterval == s.backupInterval;
    }

    public int hashCode()
    {
        // Equal settings have the same interval, so they get the same hash.
        return backupInterval;
    }

    /** Copies the base values into the given settings and returns them. */
    public AbstractCDPSettings copyTo(AbstractCDPSettings s)
    {
        s.computerName = computerName;
        s.backupInterval = backupInterval;
        return s;
    }

    public abstract AbstractCDPSettings copy();
}
