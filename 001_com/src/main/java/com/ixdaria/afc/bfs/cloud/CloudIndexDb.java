package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.bfs.BackupFileSet;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.GeneralEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The local index database of a cloud destination: the BackupFile rows of every job group
 * ("Current" and the retention groups), kept in the "index" table of the index folder that is
 * mirrored to and from the destination's storages.
 */
public class CloudIndexDb
{
    private static final String TABLE = "index";
    private static final ArrayList<CloudIndexDb> REBUILDING = new ArrayList<CloudIndexDb>();

    private final String backupSetId;
    private final String backupSetName;
    private final File indexDir;
    private final String mode;
    private final GeneralEvent event;
    private final CloudDestinationSet destinations;
    private final GeneralEventListener listener;
    private BlockDB db;

    public CloudIndexDb(String backupSetId, String backupSetName, File indexDir, String mode, GeneralEvent event,
                        CloudDestinationSet destinations, GeneralEventListener listener) throws CloudDBException
    {
        this.backupSetId = backupSetId;
        this.backupSetName = backupSetName;
        this.indexDir = indexDir;
        this.mode = mode == null ? "rw" : mode;
        this.event = event;
        this.destinations = destinations;
        this.listener = listener;
        if (event != null && listener != null)
            event.addListener(listener);
        this.db = open();
    }

    private BlockDB open() throws CloudDBException
    {
        try
        {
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
        t.close();
        db = null;
        synchronized (REBUILDING)
        {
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
            list = new ArrayList<CloudIndexDb>(REBUILDING);
        }
        for (CloudIndexDb idx : list)
        {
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
        if (db == null)
            db = open();
    }

    /**
     * The rows of a job group at or under the path ("" = all) that the filter accepts.
     */
    public Iterator query(String job, String path, BackupFileFilter filter)
    {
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
        BackupFileSet set = getBackupFiles("Current", path);
        return set.hasNext() ? set.nextBackupFile() : null;
    }

    public boolean isEmpty(String job, String path) throws CloudDBException
    {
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
            BackupFileKey key = new BackupFileKey(bf.getInBackupJob(), bf);
            t.delete(key);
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
            if (version.getKey() == null)
                version.setKey(new BackupFileKey(version.getInBackupJob(), version));
            t.delete(version);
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

    private Iterator rows()
    {
        return db == null ? new ArrayList().iterator() : db.iterator();
    }

    private Iterator under(String path)
    {
        final String p = path == null ? "" : path;
        ArrayList<Object> out = new ArrayList<Object>();
        for (Iterator it = rows(); it.hasNext(); )
        {
            Object o = it.next();
            if (!(o instanceof BackupFile)) continue;
            String fp = ((BackupFile) o).getFullPath();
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
