/*
 * Keeps process-wide file counters in static fields, so every backup job of the process adds to
 * the same tally. Every method is synchronized on the class, so a count and its bytes change
 * together and a single getter call never sees one without the other. markDone and markFailed also
 * set the entry's completed flag, so the record itself shows its outcome.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.obc.core.profile.BackupFileLocal;

/**
 * The running file tally of the backup jobs of this process, which the server requests carry:
 * how many entries were processed and failed, and their bytes. The getters have the names their
 * callers use for the four counters of a request (current count, total count, bytes done, bytes).
 */
public final class ProgressHelper
{
    private static int done;
    private static int failed;
    private static long doneBytes;
    private static long failedBytes;

    private ProgressHelper()
    {
    }

    public static synchronized void markDone(BackupFileLocal bf)
    {
        bf.setCompleted(true);
        done++;
        doneBytes += bf.getFileSize();
    }

    /** A failed entry; counted says whether its bytes were already in the done bytes (they are taken out again). */
    public static synchronized void markFailed(BackupFileLocal bf, boolean counted)
    {
        bf.setCompleted(false);
        failed++;
        failedBytes += bf.getFileSize();
        // Moves an entry from done to failed without changing the totals: with 10 done of 1000
        // bytes, failing a counted 100-byte entry leaves 9 done, 900 bytes, 1 failed and 100
        // failed bytes, while getEncryptType stays 10.
        if (counted) { done--; doneBytes -= bf.getFileSize(); }
    }

    /** Entries processed so far (the request's current file count). */
    public static synchronized int getCompressType()
    {
        return done;
    }

    /** Entries processed or failed (the request's total file count). */
    public static synchronized int getEncryptType()
    {
        return done + failed;
    }

    /** Bytes of the entries processed; withFailed adds those of the failed ones. */
    public static synchronized long getBlockSize(boolean withFailed)
    {
        return withFailed ? doneBytes + failedBytes : doneBytes;
    }

    /** Bytes of every entry processed or failed (the request's total size). */
    public static synchronized long getChecksumType()
    {
        return doneBytes + failedBytes;
    }
}
