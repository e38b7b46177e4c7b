/*
 * Wraps an iterator over one path's versions and keeps that path alongside for callers.
 */
package com.ixdaria.afc.bfs;

import java.util.Iterator;

/**
 * The versions of one path in one job group of an index, newest backup job first.
 */
public class BackupFileSet extends BackupFileIterator
{
    private final String fullPath;

    public BackupFileSet(String fullPath, Iterator versions)
    {
        // The versions are handed on with a null filter, and no job group is set here.
        super(versions, null);
        this.fullPath = fullPath;
    }

    public final String getFullPath()
    {
        return fullPath;
    }
}
