/*
 * Lets only one job use a backup set at a time through an exclusive file lock on a per-set lock
 * file: lock() polls until the lock is free, and unlock() releases it and closes the file.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Keeps other jobs of a backup set (backup, restore, another process) off the set while one runs:
 * an exclusive lock on "ipc/BackupSet/&lt;set id&gt;.lock" in the user's home. lock() waits for it.
 */
public final class BackupSetLock
{
    private final RandomAccessFile file;
    private final FileLock lock;

    private BackupSetLock(RandomAccessFile file, FileLock lock)
    {
        this.file = file;
        this.lock = lock;
    }

    public static BackupSetLock lock(String setId, ProjectInfo core) throws IOException, InterruptedException
    {
        File dir = new File(new File(core.getHomeDir(), "ipc"), "BackupSet");
        // The result is not checked; if the folder is missing, opening the RandomAccessFile
        // throws.
        dir.mkdirs();
        RandomAccessFile f = new RandomAccessFile(new File(dir, setId + ".lock"), "rw");
        while (true)
        {
            try
            {
                // tryLock returns null while another process holds the lock.
                FileLock l = f.getChannel().tryLock();
                if (l != null) return new BackupSetLock(f, l);
            }
            catch (OverlappingFileLockException e)
            {
                // held by another job of this process
            }
            // Polls once a second with no limit; only an interrupt of the waiting thread ends the
            // wait early, as InterruptedException.
            Thread.sleep(1000L);
        }
    }

    public void unlock()
    {
        try
        {
            // The lock is released before its file is closed; the lock file itself stays on disk
            // for the next job.
            lock.release();
            file.close();
        }
        catch (IOException e)
        {
            // An IOException is rethrown unchecked, so callers of unlock need no throws clause.
            throw new IllegalStateException("[BackupSetLock.unlock] " + e.getMessage(), e);
        }
    }
}
