/*
 * Wraps a row iterator and yields only the BackupFile rows of the requested job group that the
 * filter accepts, skipping any other objects. hasNext does the searching and holds the match in
 * pending, so it can be called any number of times before next without losing a row.
 * nextBackupFile, nextFile and next all return that held row and clear it.
 */
package com.ixdaria.afc.bfs;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the BackupFile rows of an index query, keeping those of one job group (when given)
 * that the filter (when given) accepts.
 */
public class BackupFileIterator implements Iterator
{
    private final Iterator source;
    private final String inBackupJob;
    private final BackupFileFilter filter;
    /**
     * Holds the row hasNext found but has not yet returned; null means none is held.
     */
    private BackupFile pending;

    public BackupFileIterator(Iterator source, String inBackupJob, BackupFileFilter filter)
    {
        this.source = source;
        this.inBackupJob = inBackupJob;
        this.filter = filter;
    }

    public BackupFileIterator(Iterator source, BackupFileFilter filter)
    {
        this(source, null, filter);
    }

    public boolean hasNext()
    {
        // Pulls rows until one passes every test; a null source behaves as an empty one.
        while (pending == null && source != null && source.hasNext())
        {
            Object o = source.next();
            if (!(o instanceof BackupFile))
                continue;
            BackupFile bf = (BackupFile) o;
            // A null inBackupJob lets rows of every job group pass.
            if (inBackupJob != null && !inBackupJob.equals(bf.getInBackupJob()))
                continue;
            if (filter != null && !filter.accept(bf.getName(), bf))
                continue;
            pending = bf;
        }
        return pending != null;
    }

    public BackupFile nextBackupFile()
    {
        // This calls hasNext first to fill pending, so next works without a prior hasNext call.
        if (!hasNext())
            throw new NoSuchElementException("[BackupFileIterator] no more backup files");
        BackupFile bf = pending;
        // Clearing pending makes the next hasNext search on from the source.
        pending = null;
        return bf;
    }

    /** The name the index readers use for nextBackupFile(). */
    public BackupFile nextFile()
    {
        return nextBackupFile();
    }

    public Object next()
    {
        return nextBackupFile();
    }

    public void remove()
    {
        throw new UnsupportedOperationException("[BackupFileIterator] remove");
    }

    /**
     * Releases the query; the rows already read stay valid.
     */
    public void close()
    {
        // Only the held row is dropped; the source itself is left as it is.
        pending = null;
    }

    @Override
    public String toString()
    {
        return "[BackupFileIterator] inBackupJob=" + inBackupJob + " filter=" + filter;
    }
}
