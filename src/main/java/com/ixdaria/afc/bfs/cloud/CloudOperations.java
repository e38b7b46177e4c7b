/*
 * Answers restore-time questions from one backup set's index: which jobs exist, which versions are
 * visible at a job, and which files a job itself stored. Each query re-reads the listing through
 * rows and filters it in memory with seenAt and below. Hits go into a TreeMap keyed by full path,
 * so results come out in path order before page cuts them. Nothing is cached between calls.
 * accepts is the only method that changes anything: it deletes a version's data from every storage
 * and its row from the index.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.FileListResult;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.SearchOption;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The restore side of a set's index on a destination: its backup jobs, and the versions a restore
 * sees at a job. A version made in job B and superseded or deleted in job S (its job group;
 * "Current" while it is the latest) is the one seen at the jobs from B up to S.
 */
public final class CloudOperations
{
    /** Backup jobs and dates, "Current" first, then the newest first. */
    public static final Comparator DATE_COMPARATOR = (a, b) -> {
        // String.valueOf lets the comparator take any objects; null compares as the text "null".
        String x = String.valueOf(a), y = String.valueOf(b);
        if ("Current".equals(x)) return "Current".equals(y) ? 0 : -1;
        if ("Current".equals(y)) return 1;
        // Reversed string order puts the later job first, so "job2" comes before "job1".
        return y.compareTo(x);
    };

    private final CloudFileIndex index;

    public CloudOperations(CloudFileIndex index)
    {
        this.index = index;
    }

    private List<BackupFile> rows(String path)
    {
        List<BackupFile> out = new ArrayList<BackupFile>();
        try
        {
            // A null path is listed as the empty path, and no filter object is passed, so the
            // callers do all the filtering themselves.
            for (Iterator it = index.getCloudStorage().listAll(path == null ? "" : path, (BackupFileFilter) null); it.hasNext();)
            {
                out.add((BackupFile) it.next());
            }
        }
        catch (Exception e)
        {
            // Any listing failure is rethrown unchecked with its cause, which is why the public
            // queries declare no exceptions.
            throw new IllegalStateException("[CloudOperations] Cannot list the index: " + e.getMessage(), e);
        }
        return out;
    }

    /** A version seen at the job ("Current", or a job name or later time "yyyy-MM-dd-HH-mm-ss"). */
    static boolean seenAt(BackupFile bf, String job)
    {
        if (bf.getBackupJob() == null) return false;
        boolean current = "Current".equals(bf.getInBackupJob());
        // A null, empty or "Current" job asks for the live view: only versions that are still
        // current and not deleted.
        if (job == null || "".equals(job) || "Current".equals(job)) return current && !bf.isDeleted();
        // Otherwise the version must be made at or before the job and superseded after it. For
        // example, a version made in "B" and superseded in "D" is seen at "B" and "C" but not at
        // "A" or "D". A still-current version counts only while it is not deleted.
        return bf.getBackupJob().compareTo(job) <= 0 && (current ? !bf.isDeleted() : bf.getInBackupJob().compareTo(job) > 0);
    }

    /** A path below the folder: directly in it, or anywhere below it for a search. */
    public static boolean below(String fullPath, String folder, boolean subtree)
    {
        if (folder == null || "".equals(folder)) return true;
        char sep = PathUtil.getSeparatorChar(folder);
        // The separator is added only if it is missing, so "/a" and "/a/" both give the prefix
        // "/a/", and "/ab" is not taken as below "/a".
        String prefix = folder.charAt(folder.length() - 1) == sep ? folder : folder + sep;
        if (!fullPath.startsWith(prefix) || fullPath.length() == prefix.length()) return false;
        // A direct child has no further separator after the prefix: "/a/b" always passes, "/a/b/c"
        // only in a subtree search, and the folder itself never does.
        return subtree || fullPath.indexOf(sep, prefix.length()) < 0;
    }

    private static FileListResult page(TreeMap<String, BackupFile> files, int start, int pageSize)
    {
        List<BackupFile> all = new ArrayList<BackupFile>(files.values());
        // A negative start counts from 0, and a negative page size means the rest of the list. The
        // total always counts every match: for 5 matches, start 4 and size 10 return one file with
        // total 5, while start 9 returns an empty page with total 5.
        int from = Math.max(0, start);
        int to = pageSize < 0 ? all.size() : Math.min(all.size(), from + pageSize);
        return new FileListResult(from >= to ? new ArrayList() : new ArrayList(all.subList(from, to)), all.size());
    }

    /**
     * Removes a version that a check of the index found broken: its data leaves every storage of
     * the destination and its row the index. The walk's stats are kept as they are. True when the
     * version is gone.
     */
    public final boolean accepts(BackupFile bf, BackupStatsBuilder stats)
    {
        String setId = index.getBackupSet().getID();
        // Built from the set id, the version's own job and its full path, so only this one
        // version's data is targeted.
        String path = CloudManager.getDataPath(setId, bf.getBackupJob(), bf.getFullPath());
        try
        {
            for (com.ixdaria.afc.cloud.CloudManager storage : com.alrero.backup.BackupDbLogger.storagesOf(index.getCloudDestinations()))
            {
                // Each storage is checked first, so storages that never got the data are skipped.
                // The index row is dropped only after every storage is cleared. Any failure stops
                // the removal and is rethrown, so true is returned only on full success.
                if (storage.exists(path)) storage.delete(path);
            }
            index.getCloudStorage().deleteBackupFile(bf);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("[CloudOperations] Cannot remove " + path + ": " + e.getMessage(), e);
        }
        return true;
    }

    /** The set's folder on the destination (its first storage). */
    public final String getBackupSetHome()
    {
        // Only the first storage of the destinations resolves the folder.
        return index.getCloudDestinations().getCloudManager(0).resolveFilePath(null, index.getBackupSet().getID());
    }

    /** The set name the events of a check of the destination carry: none (the label names the destination). */
    public static String defaultSetName()
    {
        return "";
    }

    /** The destination's name. */
    public final String getLabel()
    {
        return index.getDestination().getName();
    }

    public final Collection getBackupJobs()
    {
        // A TreeSet keeps each job once, in ascending string order; rows without a job are
        // skipped.
        TreeSet<String> jobs = new TreeSet<String>();
        for (BackupFile bf : rows(""))
        {
            if (bf.getBackupJob() != null) jobs.add(bf.getBackupJob());
        }
        return jobs;
    }

    public final ArrayList getBackupDates()
    {
        return new ArrayList(getBackupJobs());
    }

    /** The versions seen at the job in the folder (or matching a search below it); only folders when asked. */
    public final FileListResult listFiles(String path, SearchOption search, int start, int pageSize, String filter, boolean dirsOnly,
                                          String sortBy, String backupJob, boolean showDeleted)
    {
        TreeMap<String, BackupFile> files = new TreeMap<String, BackupFile>();
        for (BackupFile bf : rows(path))
        {
            // All four tests must hold. A search widens below to the whole subtree and also
            // filters by name.
            if (seenAt(bf, backupJob) && below(bf.getFullPath(), path, search.isSearch()) && search.matches(bf.getName())
                && (!dirsOnly || bf.isDir()))
            {
                // Keyed by full path, so for a repeated path a later row replaces an earlier one.
                files.put(bf.getFullPath(), bf);
            }
        }
        return page(files, start, pageSize);
    }

    /** The files the job itself backed up in the folder ("DIR" or "FILE" only when asked). */
    public final FileListResult listJobFiles(String backupJob, String path, SearchOption search, int start, int pageSize, String type)
    {
        TreeMap<String, BackupFile> files = new TreeMap<String, BackupFile>();
        for (BackupFile bf : rows(path))
        {
            // The row must have been made in this exact job, whether or not it was superseded
            // later, and a null job lists nothing. Type "DIR" keeps folders, "FILE" keeps files,
            // and any other type, null included, keeps both.
            if (backupJob != null && backupJob.equals(bf.getBackupJob()) && below(bf.getFullPath(), path, search.isSearch())
                && search.matches(bf.getName()) && ("DIR".equals(type) ? bf.isDir() : !"FILE".equals(type) || !bf.isDir()))
            {
                files.put(bf.getFullPath(), bf);
            }
        }
        return page(files, start, pageSize);
    }

    public final boolean hasNewerVersion(RestoreFile rf)
    {
        for (BackupFile bf : rows(rf.getFullPath()))
        {
            // Only rows of exactly this path count, and one is newer when its job sorts after the
            // restore file's job, whatever its state.
            if (bf.getFullPath().equals(rf.getFullPath()) && bf.getBackupJob().compareTo(rf.getBackupJob()) > 0) return true;
        }
        return false;
    }

    /** The version of the path seen at the date (a job or later time), or null. */
    public final BackupFile getBackupFile(String fullPath, String date)
    {
        for (BackupFile bf : rows(fullPath))
        {
            // Returns the first row of the path that is seen at the date; a null or "Current" date
            // gives the live, undeleted version.
            if (bf.getFullPath().equals(fullPath) && seenAt(bf, date)) return bf;
        }
        return null;
    }
}
