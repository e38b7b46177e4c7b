/*
 * Runs as a producer. For each selected path, in sorted order, it lists every index entry under
 * that path, keeps those that are live in the set's job and queues one single-version
 * DownloadFileSet per entry. Consumers on another thread poll isQueueEmpty and next and watch
 * isFinished; finished is set even after a failure, and the failure is kept for getError.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.CloudIndexDb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Collects what a restore downloads (run on the restore's downloader): every entry at or under the
 * selected paths of the restore set, in the version the set's job asks for ("Current" = the newest;
 * a backup job id = the version that was current in that job), from the destination's index. Each
 * becomes a DownloadFileSet (start folders of the selection marked), queued for next() start folder
 * first, then each entry before the folder that holds it; the files collected so far are in files.
 */
public class DownloadFileSetTree implements Runnable
{
    /**
     * Shared across threads; run and readers guard it by synchronizing on the list itself.
     */
    public final ArrayList files = new ArrayList();
    private final RestoreContext context;
    private final String name;
    private final LinkedList queue = new LinkedList();
    private volatile boolean finished = false;
    private volatile boolean closed = false;
    private Throwable error;

    public DownloadFileSetTree(RestoreContext context, String name)
    {
        this.context = context;
        this.name = name;
    }

    public void run()
    {
        try
        {
            CloudIndexDb index = context.restoreSet.getConnection().getIndexDb();
            String job = context.restoreSet.getCurrentJob();
            ArrayList selected = new ArrayList(context.restoreSet.getSortedSelectedFiles());
            // closed is checked only between selections, so a selection already under way is
            // queued in full.
            for (Iterator s = selected.iterator(); s.hasNext() && !closed; )
            {
                RestoreFile sel = (RestoreFile) s.next();
                TreeMap chosen = new TreeMap();
                for (Iterator it = index.listAll(sel.getFullPath(), null); it.hasNext(); )
                {
                    BackupFile bf = (BackupFile) it.next();
                    // Keyed by full path, so entries come out sorted and a duplicate path keeps
                    // the last live version listed.
                    if (isLive(bf, job))
                        chosen.put(bf.getFullPath(), bf);
                }
                // the start folder first (it is created), then every entry before the folder it is
                // in, so a folder's post-restore work finds it made and filled
                ArrayList order = new ArrayList(chosen.descendingMap().values());
                // For a selection "a" with "a", "a/b" and "a/b/c", the descending order "a/b/c",
                // "a/b", "a" becomes "a", "a/b/c", "a/b" once the start is moved to the front.
                Object start = chosen.remove(sel.getFullPath());
                if (start != null)
                {
                    order.remove(start);
                    order.add(0, start);
                }
                for (Iterator it = order.iterator(); it.hasNext(); )
                {
                    BackupFile bf = (BackupFile) it.next();
                    RestoreFile rf = new RestoreFile(bf);
                    DownloadFileSet set = new DownloadFileSet();
                    set.set(rf);
                    set.addFile(rf);
                    // Only the selected folder itself is marked as a start folder; a selected file
                    // and its subfolders are not.
                    set.setStartDir(rf.isDir() && rf.getFullPath().equals(sel.getFullPath()));
                    synchronized (files)
                    {
                        files.add(rf);
                    }
                    synchronized (queue)
                    {
                        queue.add(set);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            error = t;
            // Any Throwable ends the collection, so the selections after it are not processed.
            context.logger.error("[DownloadFileSetTree] " + name + ": " + t);
        }
        finally
        {
            finished = true;
        }
    }

    /**
     * A version was current in job: it was stored by job or an earlier one and not replaced (or
     * deleted) by then; "Current" takes the newest versions.
     */
    public static boolean isLive(BackupFile bf, String job)
    {
        String group = bf.getInBackupJob();
        // A null job counts as "Current".
        if (job == null || "Current".equals(job)) return "Current".equals(group);
        String stored = bf.getBackupJob();
        // Job ids are compared as strings: for job "J5", a version stored in "J3" and replaced in
        // "J7" is live, one stored in "J6" is not, and one replaced in "J5" is not.
        return stored != null && stored.compareTo(job) <= 0 && ("Current".equals(group) || group.compareTo(job) > 0);
    }

    /** True when the selection is restored flat (a single level); false for a tree. */
    public boolean isFlat()
    {
        return false;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public boolean isQueueEmpty()
    {
        synchronized (queue)
        {
            return queue.isEmpty();
        }
    }

    public DownloadFileSet next()
    {
        synchronized (queue)
        {
            // LinkedList.removeFirst throws NoSuchElementException on an empty queue; the check
            // and this call take the lock separately, so with two consumers the queue can empty in
            // between.
            return (DownloadFileSet) queue.removeFirst();
        }
    }

    /** The failure of the collection, null if none. */
    public Throwable getError()
    {
        return error;
    }

    public void close()
    {
        closed = true;
        synchronized (queue)
        {
            // run may still add sets from the selection in progress after this clear.
            queue.clear();
        }
    }
}
