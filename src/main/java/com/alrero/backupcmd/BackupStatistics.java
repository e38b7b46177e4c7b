/*
 * Adds the statistics side to the record store. logStart leaves an empty marker file named by the
 * job ID in the set's BACKUP_STATISTICS folder and in its destination sub-folder, then writes a
 * RUNNING record, and logEnd rewrites that record with the final status. The latest job ID is the
 * greatest marker name, which getTimestamp turns back into a time. A separate properties file
 * keyed by destination ID holds each destination's last backup time, and the synchronized methods
 * serialize callers on one instance.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * The backup statistics of a user home: every backup job of a set leaves its job ID (a time
 * "yyyy-MM-dd-HH-mm-ss") in &lt;home&gt;/&lt;set id&gt;/log/BACKUP_STATISTICS, and per destination in
 * the sub-folder of its ID, with a job record (start, end, status) for the reports; the last
 * backup time of each destination is kept in &lt;home&gt;/log/last-backup.properties.
 */
public class BackupStatistics extends BackupRecordStore implements UploadResult
{
    public static final String KIND = "BACKUP_STATISTICS";
    /**
     * Its own reference to the home, since the parent's field is private.
     */
    private final File homeDir;

    public BackupStatistics(File homeDir)
    {
        super(homeDir);
        this.homeDir = homeDir;
    }

    private File getFolder(String kind, String backupSetId)
    {
        return new File(new File(new File(homeDir, backupSetId), "log"), kind);
    }

    private static String lastJob(File folder) throws IOException
    {
        String last = "";
        // A set with no jobs yet has no folder and yields "".
        if (!folder.exists()) return last;
        String[] names = folder.list();
        // list returns null on an I/O error, which is reported instead of being treated as an
        // empty folder.
        if (names == null) throw new IOException("[BackupStatistics] Cannot list " + folder);
        for (int i = 0; i < names.length; i++)
            if (!new File(folder, names[i]).isDirectory() && names[i].compareTo(last) > 0) last = names[i];
        return last;
    }

    public String getLastBackupJobId(String kind, String backupSetId) throws IOException
    {
        return lastJob(getFolder(kind, backupSetId));
    }

    public String getLastDestinationBackupJobId(String kind, String backupSetId, String destinationId) throws IOException
    {
        // The same lookup, made inside the destination's sub-folder of the kind.
        return lastJob(new File(getFolder(kind, backupSetId), destinationId));
    }

    /** The time of the latest job of the kind for the set, -1 when there is none (or its ID is not a time). */
    public long getTimestamp(String kind, String backupSetId) throws IOException
    {
        // Returns -1 whenever parseDate gives null, as for a missing ID or one not in the pattern.
        Date d = LogHelper.parseDate(getLastBackupJobId(kind, backupSetId), "yyyy-MM-dd-HH-mm-ss");
        return d == null ? -1L : d.getTime();
    }

    private static void mark(File folder, String jobName) throws IOException
    {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("[BackupStatistics] Cannot create " + folder);
        File f = new File(folder, jobName);
        // An existing marker is kept, so marking the same job twice is harmless.
        if (!f.exists() && !f.createNewFile()) throw new IOException("[BackupStatistics] Cannot create " + f);
    }

    /** Records that the job of the set started on the destination. */
    public synchronized BackupStatisticsEntry logStart(String backupSetId, String backupSetName, String backupSetType, String jobName,
                                                       String destinationId, String destinationName, String destinationType) throws IOException
    {
        long now = System.currentTimeMillis();
        File folder = getFolder(KIND, backupSetId);
        // Marked in both the set folder and the destination folder, so both job-ID lookups see
        // this job.
        mark(folder, jobName);
        mark(new File(folder, destinationId), jobName);
        // The destination ID goes in as the location, so the record file is filed under the
        // destination name.
        addRecord(backupSetId, backupSetName, backupSetType, jobName, now, JobStatus.RUNNING, destinationType, destinationName, destinationId);
        return new BackupStatisticsEntry(backupSetId, jobName, destinationId, now);
    }

    /** Records how the job of the set ended on the destination. */
    public synchronized void logEnd(String backupSetId, String backupSetName, String backupSetType, String jobName, long endTime,
                                    JobStatus status, String destinationId, String destinationName, String destinationType) throws IOException
    {
        // Same set, job and destination name as logStart, so this replaces the RUNNING record.
        addRecord(backupSetId, backupSetName, backupSetType, jobName, endTime, status, destinationType, destinationName, destinationId);
    }

    private File getLastBackupFile()
    {
        return new File(new File(homeDir, "log"), "last-backup.properties");
    }

    /** The last backup time recorded for the destination ("" when none). */
    public synchronized String getLastBackupTime(AbstractDestination destination) throws IOException
    {
        File f = getLastBackupFile();
        if (!f.isFile()) return "";
        Properties p = new Properties();
        InputStream in = new FileInputStream(f);
        try { p.load(in); } finally { in.close(); }
        // Keyed by destination ID; a destination with no entry gives "".
        return p.getProperty(destination.getId(), "");
    }

    public synchronized void setLastBackupTime(String time, AbstractDestination destination) throws IOException
    {
        File f = getLastBackupFile();
        Properties p = new Properties();
        // The whole file is read, changed and written back, which keeps other destinations' times;
        // being synchronized, two threads on this instance cannot lose each other's update.
        if (f.isFile())
        {
            InputStream in = new FileInputStream(f);
            try { p.load(in); } finally { in.close(); }
        }
        p.setProperty(destination.getId(), time);
        // The result is not checked; a missing folder makes the FileOutputStream open throw.
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        try { p.store(out, null); } finally { out.close(); }
    }
}
