/*
 * Appends write and close records for the files of one folder to a single log file while logging
 * is on. The stream opens on the first record and stays open until closeLog runs or logging is
 * turned off. Every method that touches the stream is synchronized on this instance, so records
 * from several files never interleave within a record.
 */
package com.ixdaria.afc.io.lfs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Logs the writes and closes of the files of one folder to a redo log ("lfs.log" in that folder)
 * while logging is on, so an interrupted save can be replayed. Records: 'W' path offset-less data,
 * 'C' path length type flags message.
 */
public class LoggedFileSystem
{
    private final File logFile;
    private DataOutputStream log;
    private boolean logging;

    public LoggedFileSystem(File home, boolean logging)
    {
        this.logFile = new File(home, "lfs.log");
        this.logging = logging;
    }

    public synchronized boolean isLogging()
    {
        return logging;
    }

    public synchronized void setLogging(boolean on) throws IOException
    {
        // Turning logging off also closes the stream. After a later setLogging(true), the next
        // record reopens the file in append mode.
        logging = on;
        if (!on)
            closeLog();
    }

    public File getLogFile()
    {
        return logFile;
    }

    private DataOutputStream log() throws IOException
    {
        if (log == null)
        {
            // Made absolute first, because a relative name can have no parent and getParentFile
            // would then give null.
            logFile.getAbsoluteFile().getParentFile().mkdirs();
            // Opened in append mode, so records of earlier sessions stay ahead of new ones.
            log = new DataOutputStream(new FileOutputStream(logFile, true));
        }
        return log;
    }

    public synchronized void logWrite(String path, byte[] data, int off, int len) throws IOException
    {
        if (!logging)
            return;
        DataOutputStream o = log();
        o.writeByte('W');
        o.writeUTF(path);
        // A 'W' record is the tag, the path as writeUTF (a two-byte length then the bytes), a
        // four-byte length and the data. For example, 10 bytes for "a.db" take 1 + 6 + 4 + 10 = 21
        // bytes.
        o.writeInt(len);
        o.write(data, off, len);
    }

    public synchronized void logClose(String path, long length, byte type, int flags, boolean enabled, String message)
        throws IOException
    {
        // enabled lets a caller leave out one close record even while logging is on.
        if (!logging || !enabled)
            return;
        DataOutputStream o = log();
        o.writeByte('C');
        o.writeUTF(path);
        o.writeLong(length);
        o.writeByte(type);
        o.writeInt(flags);
        // writeUTF cannot take null, so a missing message is written as an empty text.
        o.writeUTF(message == null ? "" : message);
        o.flush();
    }

    public synchronized void closeLog() throws IOException
    {
        if (log != null)
        {
            log.close();
            // Cleared so that the next record opens the file again.
            log = null;
        }
    }
}
