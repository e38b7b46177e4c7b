/*
 * Decides which backup files a listing or restore keeps by comparing each file's full path with
 * the source path; the other constructor arguments are only stored and returned by getters. With
 * no source path every file passes. Otherwise a file passes on an exact path match, or when its
 * path lies under the source folder; without sub-folders it must sit directly in that folder.
 * getFilterName and getFilterDescription build toString, and subclasses can override them along
 * with accept.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.event.GeneralEvent;

import java.util.Iterator;

/**
 * Chooses the backup files of a listing or restore: by default every file; with a source path,
 * only the files at (or, with sub-folders, under) that path. Subclasses add their own rules by
 * overriding accept.
 */
public class BackupFileFilter
{
    private final String sourcePath;
    private final String destinationDir;
    private final boolean includeSubFolders;
    private final GeneralEvent listener;
    private final String className;
    private final Iterator filters;
    private final String dataHashCode;
    private final boolean backupCandidates;

    /**
     * With no source path, accept passes every file.
     */
    public BackupFileFilter()
    {
        this(null, null, true, null, null, null, null, true);
    }

    public BackupFileFilter(String sourcePath, String destinationDir, boolean includeSubFolders, GeneralEvent listener,
                            String className, Iterator filters, String dataHashCode, boolean backupCandidates)
    {
        this.sourcePath = sourcePath;
        this.destinationDir = destinationDir;
        this.includeSubFolders = includeSubFolders;
        this.listener = listener;
        this.className = className;
        this.filters = filters;
        this.dataHashCode = dataHashCode;
        this.backupCandidates = backupCandidates;
    }

    public boolean accept(String name, BackupFile bf)
    {
        // A null or empty source path means no restriction.
        if (sourcePath == null || sourcePath.length() == 0)
            return true;
        String path = bf.getFullPath();
        if (path == null)
            return false;
        // The exact match compares the raw strings, before the separators are made the same.
        if (path.equals(sourcePath))
            return true;
        // The prefix always ends in a separator, so "/data" does not match "/database/x". Both
        // sides are compared with '\\' turned into '/'.
        String prefix = sourcePath.endsWith("/") || sourcePath.endsWith("\\") ? sourcePath : sourcePath + "/";
        if (!path.replace('\\', '/').startsWith(prefix.replace('\\', '/')))
            return false;
        // Swapping characters keeps the length, so prefix.length() also indexes the raw path.
        // Example: with source "/data", the path "/data/a/b.txt" leaves "a/b.txt", which holds a
        // '/', so it passes only with includeSubFolders, while "/data/b.txt" always passes.
        return includeSubFolders || path.substring(prefix.length()).replace('\\', '/').indexOf('/') < 0;
    }

    public String getFilterName()
    {
        // Without a given name this falls back to the runtime class's simple name, so a subclass
        // reports its own name.
        return className == null ? getClass().getSimpleName() : className;
    }

    public String getFilterType()
    {
        return "path";
    }

    public String getFilterDescription()
    {
        return sourcePath == null ? "all files" : sourcePath + (includeSubFolders ? " and its sub-folders" : "");
    }

    public final String getSourcePath()
    {
        return sourcePath;
    }

    public final String getDestinationDir()
    {
        return destinationDir;
    }

    public final boolean isIncludeSubFolders()
    {
        return includeSubFolders;
    }

    public final GeneralEvent getListener()
    {
        return listener;
    }

    public final Iterator getFilters()
    {
        return filters;
    }

    public final String getDataHashCode()
    {
        return dataHashCode;
    }

    public final boolean isBackupCandidates()
    {
        return backupCandidates;
    }

    @Override
    public String toString()
    {
        return "[" + getFilterName() + "] " + getFilterDescription();
    }
}
