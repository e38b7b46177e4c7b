/*
 * Immutable pair of a temporary copy's path and the backup time it was collected for.
 */
package com.ixdaria.afc.util;

/** A file registered by {@link FileTimeRegistry} for one backup time. */
public class FileTimeEntry
{
    private final String path;
    private final long time;

    public FileTimeEntry(String path, long time)
    {
        this.path = path;
        this.time = time;
    }

    public String getPath() { return path; }

    public long getTime() { return time; }
}
