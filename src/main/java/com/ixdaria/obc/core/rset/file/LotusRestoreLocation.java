/*
 * Adds Lotus Domino settings to a restore location: a mutable map from backed-up database path to
 * target file, a database count and file version that callers set, and option flags fixed at false
 * with an empty temp location. The alternate server's ini file is the location's own path, and a
 * raw-file restore follows the base location's raw flag.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The location of a Lotus Domino / Notes restore: for an alternate restore, the ini file of the
 * alternate server (the location's path) and which database (backed-up path) goes to which file;
 * the options of an original or alternate restore (nothing sets them yet: they keep their defaults).
 */
public class LotusRestoreLocation extends RestoreLocation
{
    /**
     * LinkedHashMap keeps insertion order, so databases are iterated in the order they were
     * mapped; callers fill it through getDatabaseMap.
     */
    private final Map databaseMap = new LinkedHashMap();
    private final boolean includeIniFile = false;
    private final boolean useLatestVersion = false;
    private final boolean revertOnFailure = false;
    private final boolean pointInTime = false;
    /**
     * Zero until setFileVersion is called; nothing checks the value.
     */
    private long fileVersion = 0;
    private final String tempLocation = "";
    private int objectCount = 0;

    public LotusRestoreLocation(int type, String path)
    {
        super(type, path);
    }

    /** The number of databases the chosen backup job holds to restore. */
    public void setObjectCount(int objectCount)
    {
        this.objectCount = objectCount;
    }

    public int getObjectCount()
    {
        return objectCount;
    }

    /** Backed-up database path -> target file. */
    public Map getDatabaseMap()
    {
        return databaseMap;
    }

    /** The target file of a backed-up database path, or null when it has none. */
    public String getMappedPath(String path)
    {
        Object target = databaseMap.get(path);
        // String.valueOf turns any stored value into text, so a target that is not a String still
        // maps; a key stored with a null value also returns null.
        return target == null ? null : String.valueOf(target);
    }

    public boolean isRestoreRawFiles()
    {
        return isRaw();
    }

    /** The notes.ini of the alternate server. */
    public String getIniPath()
    {
        return getPath();
    }

    public boolean isIncludeIniFile()
    {
        return includeIniFile;
    }

    /** True when the newest file version found in the backup becomes the restore's version. */
    public boolean isUseLatestVersion()
    {
        return useLatestVersion;
    }

    public long getFileVersion()
    {
        return fileVersion;
    }

    public void setFileVersion(long fileVersion)
    {
        this.fileVersion = fileVersion;
    }

    public boolean isRevertOnFailure()
    {
        return revertOnFailure;
    }

    /** True when a Domino database is recovered to the point in time of the file version. */
    public boolean getPointInTime()
    {
        return pointInTime;
    }

    /** The folder the files are prepared in before they go to their place ("" = the restore's temp folder). */
    public String getTempLocation()
    {
        return tempLocation;
    }
}
