/*
 * Recognises system image files by path and records, in a shared static set, the IDs of jobs that
 * met one; reset clears that set for all jobs.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.util.HashSet;

/**
 * The files of a Windows system image restore (a WindowsImageBackup tree packed as tar): they are
 * restored flat into the restore folder and unpacked there. reset() forgets the files of the job.
 */
public final class SystemImageUtil
{
    private static final HashSet jobs = new HashSet();

    private SystemImageUtil()
    {
    }

    /** A file of a system image: a tar under a WindowsImageBackup folder. */
    public static boolean isImageFile(String jobId, File file)
    {
        // Lower-casing with Locale.US keeps the .tar check independent of the default locale.
        if (file == null || !file.getName().toLowerCase(java.util.Locale.US).endsWith(".tar")) return false;
        // Every ancestor is checked, so the image folder can sit at any depth:
        // X/WindowsImageBackup/PC/a.TAR matches, X/a.tar does not.
        for (File f = file.getParentFile(); f != null; f = f.getParentFile())
            if ("WindowsImageBackup".equalsIgnoreCase(f.getName()))
            {
                synchronized (jobs)
                {
                    if (jobId != null) jobs.add(jobId);
                }
                return true;
            }
        return false;
    }

    /** Forgets the jobs that restored image files. */
    public static void reset()
    {
        synchronized (jobs)
        {
            jobs.clear();
        }
    }
}
