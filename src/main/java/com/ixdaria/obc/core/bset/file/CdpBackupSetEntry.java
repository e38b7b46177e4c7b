/*
 * Holds one watched set's state for the CDP side. The profile can be swapped with setProfile,
 * while the attribute map keeps its identity because the field is final and never replaced. The
 * interval clock starts at construction and moves forward only through resetStartTime, so elapsed
 * time is the current time minus getStartTime.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.util.HashMap;

/**
 * A backup set watched by continuous data protection: its profile, its per-destination change
 * queues (destination -&gt; CdpQueue) and when its current interval started.
 */
public class CdpBackupSetEntry
{
    private BackupSetType profile;
    private final HashMap attributes;
    private long startTime;

    public CdpBackupSetEntry(BackupSetType profile, HashMap attributes)
    {
        this.profile = profile;
        // A null map is replaced by an empty one, so getAttributes never returns null.
        this.attributes = attributes == null ? new HashMap() : attributes;
        this.startTime = System.currentTimeMillis();
    }

    public BackupSetType getProfile()
    {
        return profile;
    }

    public void setProfile(BackupSetType profile)
    {
        this.profile = profile;
    }

    public HashMap getAttributes()
    {
        return attributes;
    }

    public ProjectInfo getContext()
    {
        // Needs a non-null profile, which the constructor does not check.
        return profile.getProjectInfo();
    }

    public long getStartTime()
    {
        return startTime;
    }

    /** Starts the next interval now. */
    public void resetStartTime()
    {
        startTime = System.currentTimeMillis();
    }
}
