/*
 * Wraps the IpcThread of one backup set job with the calls the backup commands make: reading the
 * status another job wrote, checking whether a job is running, asking it to stop, and reacting to
 * a stop request by interrupting this job through its BackupSetEvent. The running status strings
 * come from RunningStatus, exposed under three names. spool also stages a stream as a temporary
 * file in the job's IPC folder.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The IPC status of one backup set job (in the set's folder under ipc/BackupSet): the IpcThread
 * that keeps the "running" file fresh and watches the "stop" file, with the calls the backup
 * commands use on it.
 */
public class StatusUpdater extends IpcThread
{
    private final File folder;

    public StatusUpdater(File folder, String runningStatus, BackupSetEvent event)
    {
        super("StatusUpdater", folder, runningStatus, event);
        // The folder is kept here because spool places its staging files under it.
        this.folder = folder;
    }

    public StatusUpdater(String name, File folder, String runningStatus, BackupSetEvent event)
    {
        super(name, folder, runningStatus, event);
        this.folder = folder;
    }

    /**
     * The status written by the job holding the set: the BSTATUS entry when the content has one,
     * otherwise the whole first line.
     */
    public final String readStatus() throws IOException
    {
        String content = getIpcContent();
        // Null content means nothing was written and gives ""; otherwise a non-empty BSTATUS entry
        // wins and the trimmed content is the fallback.
        if (content == null) return "";
        String status = getBackupStatus();
        return status == null || "".equals(status) ? content.trim() : status;
    }

    /** The running status of a job of the kind: "[BTYPE=owner][BNAME=name][BSTATUS=key]". */
    public static String getStatusMessage(String owner, String name, String key)
    {
        return RunningStatus.getStatusName(owner, name, key);
    }

    /** The same running status, under the name the Windows backup task uses. */
    public static String getStatusKey(String owner, String name, String key)
    {
        // Only an alias of getStatusMessage; all three names give the same string.
        return getStatusMessage(owner, name, key);
    }

    /** The same running status, under the name the CDP task uses. */
    public static String getStatusText(String owner, String name, String key)
    {
        return getStatusMessage(owner, name, key);
    }

    /** The log line of a skipped job: "[SKIP=type][JOB=jobId][BSET=setId]" (type as the skip check set it). */
    public static String getSkipMessage(String skipType, String jobId, String setId)
    {
        // A null skip type becomes an empty field: (null, "j1", "s1") gives
        // "[SKIP=][JOB=j1][BSET=s1]".
        return "[SKIP=" + (skipType == null ? "" : skipType) + "][JOB=" + jobId + "][BSET=" + setId + "]";
    }

    /** The message a job stops with when another job holds the set (content is what that job wrote). */
    public static String getRunningMessage(String content, String owner, String name)
    {
        return buildRunningMessage(content, owner, name);
    }

    /** The status the job holding the set wrote; FileNotFoundException when no job holds it. */
    public final String readRunningStatus(String type, String name, String key) throws IOException
    {
        // A missing status file is reported as FileNotFoundException with its path, letting
        // callers tell no holder apart from an empty status read by readStatus.
        if (!getStatusFile().exists()) throw new java.io.FileNotFoundException(getStatusFile().getPath());
        return readStatus();
    }

    /** The status this updater writes while its job runs. */
    public final String getStatus()
    {
        return getRunningStatus();
    }

    /**
     * True while some job keeps the set's running file fresh.
     */
    public final boolean isRunning()
    {
        return isRunning2();
    }

    /**
     * A stop request (the stop file): the job is interrupted through its event, with the stop
     * file's parameter (who asked).
     */
    protected void onStop()
    {
        // Without an event there is nothing to interrupt, so the stop request is ignored.
        if (backupSetEvent == null) return;
        String parameter = null;
        try
        {
            parameter = getStopContent();
        }
        catch (IOException e)
        {
            // the interrupt still fires when the parameter cannot be read
        }
        // An unreadable or null stop parameter is passed as "", so the interrupt always carries a
        // non-null requester.
        backupSetEvent.fireInterruptedByIPC(parameter == null ? "" : parameter);
    }

    /**
     * Asks the job holding the set to stop, giving who asks.
     */
    public final void stop(String requester) throws IOException
    {
        writeStopStatus(requester);
    }

    /**
     * Copies the source into a staging file in the set's folder and returns a stream of the copy,
     * which removes the file when closed; null when the copy cannot be made (the caller reads the
     * source itself then).
     */
    public final InputStream spool(InputStream in, String path)
    {
        if (in == null) return null;
        File spoolDir = new File(folder, "spool");
        File staging = null;
        try
        {
            // The mkdirs result is not checked here; if the folder is missing, createTempFile
            // throws and the method returns null.
            spoolDir.mkdirs();
            staging = File.createTempFile("spool", ".tmp", spoolDir);
            OutputStream out = new FileOutputStream(staging);
            try
            {
                byte[] buf = new byte[65536];
                // Copies in 64 KiB blocks until end of stream; once the staging file exists, the
                // source is closed in the finally block even when the copy fails.
                for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
            }
            finally
            {
                out.close();
                in.close();
            }
            final File file = staging;
            // The returned stream deletes the staging file in close(), so the file lives only as
            // long as the reader keeps the stream open.
            return new FileInputStream(file)
            {
                public void close() throws IOException
                {
                    super.close();
                    file.delete();
                }
            };
        }
        catch (IOException e)
        {
            // A partial staging file is removed before returning null.
            if (staging != null) staging.delete();
            return null;
        }
    }
}
