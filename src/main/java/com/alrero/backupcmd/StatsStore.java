/*
 * Answers latest-job lookups by delegating to the BackupStatistics given at construction, and
 * keeps per-run job lists as plain text files under the home folder. getJobs and setJobs share one
 * path rule in getJobsFile, so a list written by setJobs for a set and job is what getJobs reads
 * back, minus empty lines.
 */
package com.alrero.backupcmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The backup statistics a backup set command reads before and writes after a run: the latest
 * job of a set (overall or on one destination) and the jobs that ran in it, kept in
 * &lt;home&gt;/&lt;set id&gt;/log/jobs/&lt;job ID&gt; (one a line).
 */
public final class StatsStore
{
    private final File homeDir;
    private final BackupStatistics statistics;

    public StatsStore(File homeDir, BackupStatistics statistics)
    {
        this.homeDir = homeDir;
        this.statistics = statistics;
    }

    /** The latest job of the kind for the set, "" when there is none. */
    public String getStatistics(String kind, String backupSetId) throws IOException
    {
        return statistics.getLastBackupJobId(kind, backupSetId);
    }

    /** The latest job of the kind for the set on the destination, "" when there is none. */
    public String getDestinationStatistics(String kind, String backupSetId, String destinationKey) throws IOException
    {
        return statistics.getLastDestinationBackupJobId(kind, backupSetId, destinationKey);
    }

    private File getJobsFile(String backupSetId, String jobId)
    {
        // Example: home /h, set 123, job 456 gives /h/123/log/jobs/456.
        return new File(new File(new File(new File(homeDir, backupSetId), "log"), "jobs"), jobId);
    }

    /** The jobs recorded for the run jobId of the set (empty when none). */
    public ArrayList getJobs(String backupSetId, String jobId) throws IOException
    {
        ArrayList jobs = new ArrayList();
        File f = getJobsFile(backupSetId, jobId);
        // An empty jobId or a missing file yields an empty list rather than an error.
        if (jobId == null || jobId.length() == 0 || !f.isFile()) return jobs;
        BufferedReader in = new BufferedReader(new FileReader(f));
        try
        {
            // Blank lines are skipped, so empty entries written by setJobs do not come back.
            for (String line; (line = in.readLine()) != null; ) if (line.length() > 0) jobs.add(line);
        }
        finally
        {
            in.close();
        }
        return jobs;
    }

    public void setJobs(String backupSetId, String jobId, ArrayList jobs) throws IOException
    {
        File f = getJobsFile(backupSetId, jobId);
        // Parent folders are created when missing; a failed mkdirs is reported as IOException
        // before the file is touched.
        if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) throw new IOException("[StatsStore] Cannot create " + f.getParentFile());
        // The file is overwritten, one element per line as its string value; an empty list leaves
        // an empty file.
        PrintWriter out = new PrintWriter(new FileWriter(f));
        try
        {
            for (int i = 0; i < jobs.size(); i++) out.println(jobs.get(i));
        }
        finally
        {
            out.close();
        }
    }
}
