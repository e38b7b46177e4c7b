/*
 * Identifies one BackupFile row in a B+ tree index and turns it to and from bytes. Keys sort by
 * full path, then job group, then backup job in reverse, and equals agrees with that order. The
 * byte form is three UTF-8 strings, each after a four-byte length, and parseBytes reads them back
 * in the same order.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.Tagged;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Key of a BackupFile row: the full path, then the job group it is kept in ("Current" or a
 * retention group), then the backup job (newest first), so all versions of one path sort
 * together.
 */
public class BackupFileKey implements IBptree.IKey<BackupFileKey>, Tagged
{
    /**
     * None of the three fields is ever null, because the constructors turn null into an empty
     * string.
     */
    private String fullPath;
    private String inBackupJob;
    private String backupJob;

    public BackupFileKey()
    {
        this("", "", "");
    }

    public BackupFileKey(String inBackupJob, BackupFile bf)
    {
        this(bf.getFullPath(), inBackupJob, bf.getBackupJob());
    }

    public BackupFileKey(String fullPath, String inBackupJob, String backupJob)
    {
        this.fullPath = fullPath == null ? "" : fullPath;
        this.inBackupJob = inBackupJob == null ? "" : inBackupJob;
        this.backupJob = backupJob == null ? "" : backupJob;
    }

    public final String getFullPath()
    {
        return fullPath;
    }

    public final String getInBackupJob()
    {
        return inBackupJob;
    }

    public final String getBackupJob()
    {
        return backupJob;
    }

    public int compareTo(BackupFileKey o)
    {
        if (o == null) return 1;
        int r = fullPath.compareTo(o.fullPath);
        if (r != 0) return r;
        r = inBackupJob.compareTo(o.inBackupJob);
        if (r != 0) return r;
        // The arguments are swapped so the larger job sorts first: for jobs "2" and "1",
        // "1".compareTo("2") is negative, so the key with job "2" comes first.
        return o.backupJob.compareTo(backupJob);
    }

    /** Orders by full path only. */
    public int compareDirPath(BackupFileKey o)
    {
        return fullPath.compareTo(o.fullPath);
    }

    public byte[] getBytes()
    {
        try
        {
            byte[] p = fullPath.getBytes("UTF-8"), i = inBackupJob.getBytes("UTF-8"), j = backupJob.getBytes("UTF-8");
            // Twelve bytes hold the three int lengths, so "a/b", "Current" and "1" need a buffer
            // of 12 + 3 + 7 + 1 = 23 bytes.
            return ByteBuffer.allocate(12 + p.length + i.length + j.length)
                .putInt(p.length).put(p).putInt(i.length).put(i).putInt(j.length).put(j).array();
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public int getBytesSize()
    {
        // Encodes the whole key just to measure it.
        return getBytes().length;
    }

    public int parseBytes(byte[] val, int pos, int len)
    {
        ByteBuffer b = ByteBuffer.wrap(val, pos, len);
        fullPath = next(b);
        inBackupJob = next(b);
        backupJob = next(b);
        // Because wrap starts the position at pos, this is the index in val just past the key, not
        // the number of bytes read.
        return b.position();
    }

    private static String next(ByteBuffer b)
    {
        byte[] s = new byte[b.getInt()];
        b.get(s);
        try
        {
            return new String(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Object copy()
    {
        return new BackupFileKey(fullPath, inBackupJob, backupJob);
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof BackupFileKey) && compareTo((BackupFileKey) o) == 0;
    }

    @Override
    public int hashCode()
    {
        // inBackupJob is left out, but keys that are equal still get equal hashes.
        return fullPath.hashCode() * 31 + backupJob.hashCode();
    }

    @Override
    public String toString()
    {
        return "[BackupFileKey] path=" + fullPath + " in=" + inBackupJob + " job=" + backupJob;
    }
}
