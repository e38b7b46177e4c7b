/*
 * Immutable pair of one page of files and the total for the whole listing. The total is given
 * separately, so it can be larger than the page.
 */
package com.ixdaria.afc.bfs;

import java.util.Collection;

/** One page of a listing of backed-up files, with the number of files the whole listing holds. */
public final class FileListResult
{
    private final Collection files;
    private final long totalCount;

    public FileListResult(Collection files, long totalCount)
    {
        this.files = files;
        this.totalCount = totalCount;
    }

    public final Collection getFiles()
    {
        return files;
    }

    public final long getTotalCount()
    {
        return totalCount;
    }
}
