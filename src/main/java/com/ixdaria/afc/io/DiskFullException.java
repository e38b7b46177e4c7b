/*
 * An unchecked error for a full disk, plus a test that tells a full disk apart from other
 * failures.
 */
package com.ixdaria.afc.io;

/**
 * The disk has no space left for a write or a new folder. Unchecked, so the plain file helpers can
 * raise it where callers catch it ahead of their other errors.
 */
public class DiskFullException extends RuntimeException
{
    public DiskFullException(String message)
    {
        super(message);
    }

    public DiskFullException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /** Whether the failure happened on a file system with no usable space left. */
    public static boolean isDiskFull(java.io.File f)
    {
        // Walks up to the nearest existing folder, so a missing /a/b/c is judged by /a. A total
        // space of 0 means the size is unknown and does not count as full.
        java.io.File d = f == null ? null : f.getAbsoluteFile();
        while (d != null && !d.exists())
            d = d.getParentFile();
        return d != null && d.getUsableSpace() == 0L && d.getTotalSpace() > 0L;
    }
}
