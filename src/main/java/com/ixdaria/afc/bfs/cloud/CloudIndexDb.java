/*
 * Keeps one BlockDB table open from construction until close(). Every read goes through rows(),
 * which walks the whole table, so query, getBackupFiles, getFiles and the link checks are linear
 * in the index size and build their results in memory. Writes replace rows by their BackupFileKey
 * (job group plus entry) and reach the file on commit or on close. A rebuild goes beginRebuild,
 * then the static rebuildShared, then endRebuild; in between, methods that call table() throw and
 * reads see an empty index.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.bfs.BackupFileOptions;
import com.ixdaria.afc.bfs.BackupFileSet;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.GeneralEventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The local index database of a cloud destination: the BackupFile rows of every job group
 * ("Current" and the retention groups), kept in the "index" table of the index folder that is
 * mirrored to and from the destination's storages.
 */
public class CloudIndexDb
{
    private static final String TABLE = "index";
    /**
     * Shared by every instance in the process: the indexes now between beginRebuild and
     * endRebuild, guarded by the list's own monitor.
     */
    private static final ArrayList<CloudIndexDb> REBUILDING = new ArrayList<CloudIndexDb>();

    private final String backupSetId;
    private final String backupSetName;
    private final File indexDir;
    private final String mode;
    private final GeneralEvent event;
    private final CloudDestinationSet destinations;
    private final GeneralEventListener listener;
    /**
     * Null while the index is closed or rebuilding; table() turns that into a CloudDBException,
     * and rows() turns it into an empty result.
     */
    private BlockDB db;

    public CloudIndexDb(String backupSetId, String backupSetName, File indexDir, String mode, GeneralEvent event,
                        CloudDestinationSet destinations, GeneralEventListener listener) throws CloudDBException
    {
        this.backupSetId = backupSetId;
        this.backupSetName = backupSetName;
        this.indexDir = indexDir;
        // A null mode is taken as "rw"; the mode also sets a flag passed to BlockDB, which is
        // false only for "r".
        this.mode = mode == null ? "rw" : mode;
        this.event = event;
        this.destinations = destinations;
        this.listener = listener;
        // The listener stays on the event until close(), so an instance that is never closed keeps
        // it registered.
        if (event != null && listener != null)
            event.addListener(listener);
        // The table is opened in the constructor, so a new instance is open at once or the
        // constructor throws CloudDBException.
        this.db = open();
    }

    private BlockDB open() throws CloudDBException
    {
        try
        {
            // Passes the key and row classes so BlockDB stores BackupFileKey keys with BackupFile
            // rows in the "index" table of indexDir.
            return new BlockDB(this, indexDir, TABLE, BackupFileKey.class, BackupFile.class, false, !"r".equals(mode), mode,
                               128, 16, (short) 128, 12, (byte) 7, 4, 1);
        }
        catch (Exception e) // BlockDB rethrows its DatabaseException undeclared
        {
            throw new CloudDBException("[CloudIndexDb.open] Cannot open index '" + indexDir + "': " + e.getMessage(), e);
        }
    }

    private BlockDB table() throws CloudDBException
    {
        if (db == null)
            throw new CloudDBException("[CloudIndexDb] Index '" + indexDir + "' is closed");
        return db;
    }

    /**
     * Starts a correction of the index: pending changes are written and the table is closed, so the
     * shared rebuild can rewrite it. The index is registered for rebuildShared().
     */
    public void beginRebuild() throws IOException
    {
        BlockDB t = table();
        // Closing writes the pending changes before the rebuild reopens the file. Clearing db
        // afterwards makes table() throw until endRebuild.
        t.close();
        db = null;
        synchronized (REBUILDING)
        {
            // Registered once only; a second beginRebuild already throws from table() because db
            // is null.
            if (!REBUILDING.contains(this))
                REBUILDING.add(this);
        }
    }

    /**
     * Rewrites the table of every index between beginRebuild and endRebuild: opening replays the
     * complete change batches of its journal (a torn batch is dropped), closing writes them into a
     * fresh table file and empties the journal.
     */
    public static void rebuildShared() throws IOException
    {
        ArrayList<CloudIndexDb> list;
        synchronized (REBUILDING)
        {
            // Copied under the lock, so the opening and closing below run without holding it while
            // other indexes begin or end a rebuild.
            list = new ArrayList<CloudIndexDb>(REBUILDING);
        }
        for (CloudIndexDb idx : list)
        {
            // Uses each index's own open(), so the table parameters stay the same. A
            // CloudDBException is an IOException, so a failure leaves rebuildShared as declared
            // and stops the loop.
            BlockDB t = idx.open();
            t.close();
        }
    }

    /**
     * Ends the correction and opens the corrected table for use again.
     */
    public void endRebuild() throws IOException
    {
        synchronized (REBUILDING)
        {
            REBUILDING.remove(this);
        }
        // Reopens only when closed, so calling endRebuild without beginRebuild leaves an open
        // table alone.
        if (db == null)
            db = open();
    }

    /**
     * The rows of a job group at or under the path ("" = all) that the filter accepts.
     */
    public Iterator query(String job, String path, BackupFileFilter filter)
    {
        // under() collects all rows at or below the path first; the iterator then narrows them by
        // job and filter.
        return new BackupFileIterator(under(path), job, filter);
    }

    /**
     * The versions of one path in a job group.
     */
    public BackupFileSet getBackupFiles(String job, String path)
    {
        ArrayList<BackupFile> out = new ArrayList<BackupFile>();
        for (Iterator it = rows(); it.hasNext(); )
        {
            Object o = it.next();
            if (!(o instanceof BackupFile)) continue;
            BackupFile bf = (BackupFile) o;
            // The path must match exactly, and a null job accepts every job group.
            if (path.equals(bf.getFullPath()) && (job == null || job.equals(bf.getInBackupJob())))
                out.add(bf);
        }
        return new BackupFileSet(path, out.iterator());
    }

    /**
     * The current version of a path, or null when the path is not in the index.
     */
    public BackupFile getBackupFile(String path)
    {
        if (path == null) return null;
        // Takes the first Current row; without a Current row the path counts as absent, even when
        // retained versions exist.
        BackupFileSet set = getBackupFiles("Current", path);
        return set.hasNext() ? set.nextBackupFile() : null;
    }

    /** The current version of a path of the set's index (the restore actions' name; setId is the set's). */
    public BackupFile getFile(String setId, String path)
    {
        return getBackupFile(path);
    }

    public boolean isEmpty(String job, String path) throws CloudDBException
    {
        // table() is called only to throw when the index is closed; rows() alone would report a
        // closed index as empty.
        table();
        return !query(job, path, null).hasNext();
    }

    /**
     * Every version row of every job group at or under the path that the filter accepts.
     */
    public Iterator listAll(String path, BackupFileFilter filter) throws CloudDBException
    {
        table();
        return new BackupFileIterator(under(path), null, filter);
    }

    /**
     * Puts a version in the index under its job group (the "Current" version or the group of the
     * job that superseded or deleted it), in place of the row of the same key; written on close.
     */
    public void addBackupFile(BackupFile bf) throws CloudDBException
    {
        BlockDB t = table();
        try
        {
            // The key comes from the row's job group and the entry; deleting first makes the
            // insert a replace, so one key never holds two rows.
            BackupFileKey key = new BackupFileKey(bf.getInBackupJob(), bf);
            t.delete(key);
            // The row carries its key, so a later delete can use it without rebuilding one.
            bf.setKey(key);
            t.insert(key, bf);
        }
        catch (RuntimeException | DatabaseException e)
        {
            throw new CloudDBException("[CloudIndexDb.addBackupFile] Cannot add '" + bf.getFullPath() + "' to index '" + indexDir + "'", e);
        }
    }

    /**
     * Drops the row of one version and writes the change.
     */
    public void deleteBackupFile(BackupFile version) throws CloudDBException
    {
        BlockDB t = table();
        try
        {
            // A version read from elsewhere may lack its key, so one is built from its job group
            // before the delete.
            if (version.getKey() == null)
                version.setKey(new BackupFileKey(version.getInBackupJob(), version));
            t.delete(version);
            // Committed at once, unlike addBackupFile, whose rows wait for commit() or close().
            t.commit();
        }
        catch (RuntimeException e)
        {
            throw new CloudDBException("[CloudIndexDb.deleteBackupFile] Cannot delete '" + version.getFullPath() + "' from index '" + indexDir + "'", e);
        }
    }

    /**
     * Closes the index; after a failed run the uncommitted changes are dropped.
     */
    public void close(boolean success)
    {
        // Detached first, so the listener is removed even when the index is already closed.
        if (event != null && listener != null)
            event.removeListener(listener);
        if (db == null) return;
        try
        {
            if (success)
                db.close();
        }
        catch (DatabaseException e)
        {
            // A failed close becomes an error event instead of an exception, and the index still
            // ends up closed.
            if (event != null)
                event.fireErrorEvent("[CloudIndexDb.close] " + e.getMessage());
        }
        db = null;
    }

    public final String getBackupSetId()
    {
        return backupSetId;
    }

    public final String getBackupSetName()
    {
        return backupSetName;
    }

    public final CloudDestinationSet getDestinations()
    {
        return destinations;
    }

    /*
     * The index as a file set that the integrity check (v1) walks: one backup job's stored data at a
     * time (a version's bytes lie under the job that stored it, see CloudManager.getDataPath), folder
     * by folder.
     */

    private final BackupFileOptions options = new BackupFileOptions();

    /** The jobs whose data folders the index names (each row's data job), as a list the caller may sort. */
    public List getJobIds()
    {
        // Duplicates are dropped with a list scan, so the jobs come out in the order they first
        // appear in the table.
        ArrayList<String> jobs = new ArrayList<String>();
        for (Iterator it = under(""); it.hasNext(); )
        {
            // dataJob prefers the backup job that stored the bytes and falls back to the row's job
            // group.
            String job = dataJob((BackupFile) it.next());
            if (!jobs.contains(job)) jobs.add(job);
        }
        return jobs;
    }

    /** Every row of every job group. */
    public BackupFileIterator getAllFiles()
    {
        return new BackupFileIterator(under(""), null, null);
    }

    /**
     * The entries right in a folder ("" = the top) as the data folder of a job holds them: the
     * versions the job stored, and every other folder once (one of its rows; those without a row of
     * their own, the parents of the selected sources, as entries that are not in the index).
     */
    public BackupFileIterator getFiles(String job, String folder, BackupFileOptions options)
    {
        // Loads every row into memory once and collects the paths of folders that have rows of
        // their own.
        String f = folder == null ? "" : folder;
        ArrayList<BackupFile> all = new ArrayList<BackupFile>();
        HashSet<String> dirs = new HashSet<String>();
        for (Iterator it = under(""); it.hasNext(); )
        {
            BackupFile bf = (BackupFile) it.next();
            all.add(bf);
            if (bf.isDir()) dirs.add(bf.getFullPath());
        }
        ArrayList<BackupFile> out = new ArrayList<BackupFile>();
        TreeSet<String> parents = new TreeSet<String>();
        HashSet<String> listed = new HashSet<String>();
        for (BackupFile bf : all)
        {
            // A row is listed when its parent is exactly the folder and the job stored it; for
            // example, with folder "a" and job J, "a/x" stored by J is listed but "a/b/y" is not.
            if (f.equals(parentOf(bf.getFullPath())) && job.equals(dataJob(bf)))
            {
                out.add(bf);
                if (bf.isDir()) listed.add(bf.getFullPath());
            }
            // Walks every ancestor of the row's path, and an ancestor without a row whose parent
            // is the folder becomes a made-up folder entry. For example, with rows only for
            // "a/b/c", folder "" gets "a" and folder "a" gets "a/b".
            for (String p = parentOf(bf.getFullPath()); p.length() > 0; p = parentOf(p))
                if (!dirs.contains(p) && f.equals(parentOf(p))) parents.add(p);
        }
        // a folder the job has no row of is walked once, also when it has several (deleted and made again)
        for (BackupFile bf : all)
            if (bf.isDir() && f.equals(parentOf(bf.getFullPath())) && listed.add(bf.getFullPath())) out.add(bf);
        // The TreeSet yields each made-up folder once, in sorted order, after the real rows.
        for (String p : parents)
        {
            // These entries have only a path and the folder type; they are not in the table.
            BackupFile d = new BackupFile();
            d.setFullPath(p);
            d.setType(BackupFile.TYPE_DIR);
            out.add(d);
        }
        return new BackupFileIterator(out.iterator(), null);
    }

    /** Writes a row back in place; an entry the index does not hold (no job group) is not added. */
    public void update(BackupFile bf) throws CloudDBException
    {
        // A row without a job group is skipped without error instead of being inserted.
        if (bf.getInBackupJob() == null || bf.getInBackupJob().length() == 0) return;
        addBackupFile(bf);
    }

    /** Writes the changes made so far. */
    public void commit()
    {
        // Does nothing while the index is closed or rebuilding.
        if (db != null) db.commit();
    }

    /** Drops the row of a version (by its job group and path, also when given a copy kept elsewhere). */
    public void removeFile(BackupFile bf, BackupStatsBuilder stats, boolean commit)
    {
        // Throws an unchecked exception because this method declares none.
        if (db == null)
            throw new IllegalStateException("[CloudIndexDb.removeFile] Index '" + indexDir + "' is closed");
        // The key is rebuilt from the given row, so a copy of a row deletes the indexed one.
        db.delete(new BackupFileKey(bf.getInBackupJob(), bf));
        // With commit false, the delete waits for a later commit() or close(true).
        if (commit) db.commit();
    }

    /** Whether the index holds the target of a link (in any job group). */
    public boolean linkTargetExists(BackupFile link, boolean anyJob) throws CloudDBException
    {
        table();
        // A link with no target is never found; with anyJob false only Current rows are searched.
        return link.getTarget() != null && getBackupFiles(anyJob ? null : "Current", link.getTarget()).hasNext();
    }

    /** Whether the index holds a link to this file (in any job group). */
    public boolean linkExists(BackupFile target, boolean anyJob) throws CloudDBException
    {
        table();
        // Scans every row of the chosen groups and compares each link's target exactly with this
        // file's full path.
        for (Iterator it = query(anyJob ? null : "Current", "", null); it.hasNext(); )
        {
            BackupFile bf = (BackupFile) it.next();
            if (bf.isLink() && target.getFullPath().equals(bf.getTarget())) return true;
        }
        return false;
    }

    /**
     * Counts a version whose data on the destination does not check out, at the size found there,
     * as a current or retained file, and tells the job log why.
     */
    public void updateFileStatistics(BackupFile bf, long sizeInDest, boolean keep, String job, BackupStatsBuilder stats, long time,
                                     BackupFileOptions options, com.alrero.backup.JobLogger log, boolean logIt, boolean sizeOk, boolean crcOk)
    {
        // The row's job group, not the job argument, decides current or retained. The original
        // size comes from the index, while the stored size is the one found on the destination.
        if ("Current".equals(bf.getInBackupJob()))
        {
            stats.fileCount++;
            stats.fileSize += sizeInDest;
            stats.originalFileSize += bf.getOriginalFileSize();
        }
        else
        {
            stats.retainedFileCount++;
            stats.retainedFileSize += sizeInDest;
            stats.retainedOriginalFileSize += bf.getOriginalFileSize();
        }
        // The message names only the checks that failed; for example, sizeOk true and crcOk false
        // logs only that the checksum does not match.
        if (logIt)
            log.logWarning("CloudIndexDb.updateFileStatistics", "[" + job + "] " + bf.getFullPath() + ": "
                + (sizeOk ? "" : "size in destination differs from the index ") + (crcOk ? "" : "checksum does not match"));
    }

    public BackupFileOptions getOptions()
    {
        return options;
    }

    /** The data folder of a folder ("" = the job's top) in a job; the data of a folder is the same whatever type, revision and chunk are asked for. */
    public String getRemotePath(String job, String folder, String type, String revision, int chunk)
    {
        String p = CloudManager.getDataPath(backupSetId, job, folder == null ? "" : folder);
        // A trailing slash is dropped, so the returned folder path never ends with one.
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** Where a version's bytes lie: the whole file, or its n-th chunk when it was written in chunks. */
    public String getChunkPath(BackupFile bf, int n)
    {
        String p = CloudManager.getDataPath(backupSetId, dataJob(bf), bf.getFullPath());
        // A version with no chunk list, or an empty one, is a single object; otherwise chunk n
        // lies at the data path plus ".chunk" and n, for example ".chunk0".
        return bf.getChunks() == null || bf.getChunks().isEmpty() ? p : p + ".chunk" + n;
    }

    /** The stored bytes of a version, as the destination holds them (the checksum is taken over them). */
    public InputStream getInputStream(final BackupFile bf) throws CloudException
    {
        // The resolver gives the same path for writing and reading and never reports cancellation,
        // so the stream reads until the data ends or a read fails.
        return new ChunkedInputStream(new ChunkKeyResolver()
        {
            public String resolveKey(BackupFile b, int n) { return getChunkPath(b, n); }
            public String getChunkKey(BackupFile b, int n) { return getChunkPath(b, n); }
            public boolean isCancelled() { return false; }
        }, destinations, bf);
    }

    private static String dataJob(BackupFile bf)
    {
        // An empty backup job counts as missing, the same as null.
        return bf.getBackupJob() != null && bf.getBackupJob().length() > 0 ? bf.getBackupJob() : bf.getInBackupJob();
    }

    private static String parentOf(String path)
    {
        // Either separator splits the path, so both / and \ paths work; a path with neither has
        // the parent "", the top.
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return i < 0 ? "" : path.substring(0, i);
    }

    private Iterator rows()
    {
        // A closed index reads as empty instead of failing.
        return db == null ? new ArrayList().iterator() : db.iterator();
    }

    private Iterator under(String path)
    {
        final String p = path == null ? "" : path;
        // The result is a list built up front, so later table changes do not reach an iterator
        // already returned.
        ArrayList<Object> out = new ArrayList<Object>();
        for (Iterator it = rows(); it.hasNext(); )
        {
            Object o = it.next();
            if (!(o instanceof BackupFile)) continue;
            String fp = ((BackupFile) o).getFullPath();
            // Matches the path itself or rows below it at a separator, so "a/b" matches "a/b/c"
            // but not "a/bc"; a prefix ending in a separator matches anything under it.
            if (p.length() == 0 || fp.equals(p) || (fp.startsWith(p) && (p.endsWith("/") || p.endsWith("\\")
                    || fp.charAt(p.length()) == '/' || fp.charAt(p.length()) == '\\')))
                out.add(o);
        }
        return out.iterator();
    }

    public String toString()
    {
        return "CloudIndexDb{" + backupSetName + " (" + backupSetId + "), " + indexDir + "}";
    }
}
