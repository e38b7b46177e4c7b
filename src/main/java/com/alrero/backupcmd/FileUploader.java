/*
 * Works in three phases per run. First every source is walked, or, for an application backup, the
 * request's file map is followed. Next each source's indexed entries are checked against the set
 * of paths the walk kept, and the rest are queued for deletion. Last the change file is flushed.
 * Each entry carries an index path, its source number then its child positions, and the seen set
 * shared by the phases ties the walk to the deletion check.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The scan of a backup job: walks the resolved sources, hands every entry the set's selection and
 * filters keep to the change file (which compares it with the destination's index and queues what
 * changed), then queues the deletion of every indexed entry under the sources that is gone or no
 * longer selected, and lets the moves be worked out.
 */
public final class FileUploader
{
    public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.alrero.backupcmd.FileUploader.debug"));
    public static final boolean verbose = debug || "true".equalsIgnoreCase(System.getProperty("com.alrero.backupcmd.FileUploader.verbose"));
    public static final boolean debugDelta = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.delta.debug"));
    public static final boolean debugMove = "true".equalsIgnoreCase(System.getProperty("com.alrero.backupcmd.FileUploader.debugMove"));

    private static final ObcRes messages = ProjectInfo.getResources();
    private final BackupSetChangeFile fileBackup;
    private final UploadRequest request;
    private final BackupSetEvent event;
    /**
     * Absolute paths of the entries the walk kept. It stops a path reached twice, as with
     * overlapping sources, from being handed out again; after the walk, any indexed path missing
     * from it counts as gone.
     */
    private final HashSet seen = new HashSet();
    /**
     * Canonical paths of the folders on the current recursion path. A link leading back to one of
     * them is not walked again, which stops loops, while the same folder met on another branch
     * still is.
     */
    private final HashSet dirChain = new HashSet();
    private int deleteSeq = 0;

    public FileUploader(BackupSetChangeFile fileBackup, UploadRequest request, BackupSetEvent event)
    {
        this.fileBackup = fileBackup;
        this.request = request;
        this.event = event;
    }

    public void upload(BackupSetType backupSet, ArrayList sources) throws IOException
    {
        try
        {
            if (request.getFileMap() != null) scanEntries(request.getFileMap());
            else scanAll(backupSet, request.getSources(sources));
        }
        catch (IOException e)
        {
            // Rethrown as they are. These two catches must come before the general one, or
            // IOExceptions and runtime failures would be wrapped a second time.
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void scanAll(BackupSetType backupSet, ArrayList sources) throws Exception
    {
        boolean caseFlag = AppConfig.IS_WINDOWS;
        for (int i = 0; i < sources.size(); i++)
        {
            String src = (String) sources.get(i);
            ArrayList idx = new ArrayList();
            idx.add(new Integer(i));
            scan(backupSet, new File(src), idx, caseFlag);
        }
        // Deletions are looked for only after every source is walked, since seen must hold every
        // kept path first.
        for (int i = 0; i < sources.size(); i++)
            findDeleted(backupSet, (String) sources.get(i), i, caseFlag);
        fileBackup.flush();
        fileBackup.flushNew();
        // each source's finish entry, handed out when the run's other changes are done
        for (int i = 0; i < sources.size(); i++)
        {
            String src = (String) sources.get(i);
            ArrayList idx = new ArrayList();
            idx.add(new Integer(i));
            if (new File(src).exists())
                fileBackup.addToFinish(request.createBackupFile(NameDecoder.getNativeFile(src, backupSet.isFollowLink()), src), idx);
        }
    }

    private void scan(BackupSetType backupSet, File f, ArrayList idx, boolean caseFlag)
    {
        String path = f.getAbsolutePath();
        // A path already handed out in this run is skipped, together with everything below it.
        if (!seen.add(path)) return;
        boolean dir = f.isDirectory();
        if (request.isSelected(backupSet, path, caseFlag))
        {
            BackupFileLocal bfl = request.createBackupFile(NameDecoder.getNativeFile(path, backupSet.isFollowLink()), path);
            if (verbose) System.out.println("[FileUploader] " + (dir ? "DIR " : "FILE ") + path);
            if (!fileBackup.shouldSkip(bfl)) fileBackup.process(bfl, idx);
        }
        else if (!dir || !backupSet.isPartial(path, backupSet.getSelectedSources(), backupSet.getDeselectedSources(), backupSet.getFilters(), caseFlag))
        {
            // Not selected, and either a file or a folder with no selected entries below it.
            // Removing it from seen makes the deletion check treat its indexed copy as gone, and
            // nothing under it is walked.
            seen.remove(path);
            return;
        }
        // Reached by a selected path, or by a deselected folder that still has selected entries
        // below it; such a folder stays in seen but is never processed itself. Only folders go on
        // to be walked.
        if (!dir) return;
        String[] names = f.list();
        // list gives null when the folder cannot be read. The folder itself was already processed
        // if selected, but none of its children are.
        if (names == null)
        {
            event.fireLogWarnEvent(messages.getMessage("BS_FILE_DOES_NOT_EXIST", path));
            return;
        }
        String canon;
        try { canon = f.getCanonicalPath(); } catch (IOException e) { canon = path; }
        if (!dirChain.add(canon)) return;
        // Sorted so child positions, and with them the index paths, come out the same on every
        // run. A child's index path is its parent's plus its position, e.g. [1, 2, 0] for the
        // first child of the third child of the second source.
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++)
        {
            ArrayList child = new ArrayList(idx);
            child.add(new Integer(i));
            scan(backupSet, new File(f, names[i]), child, caseFlag);
        }
        dirChain.remove(canon);
    }

    /** Indexed entries under the source that the scan did not keep are queued for deletion. */
    private void findDeleted(BackupSetType backupSet, String src, int srcIdx, boolean caseFlag) throws Exception
    {
        BackupFileIterator it = fileBackup.findBackupFiles(src);
        if (it == null) return;
        ArrayList gone = new ArrayList();
        while (it.hasNext())
        {
            BackupFile remote = (BackupFile) it.next();
            // An indexed entry counts as gone when the walk did not keep its full path, whether it
            // vanished from disk or is no longer selected.
            if (!seen.contains(remote.getFullPath())) gone.add(remote);
        }
        for (Iterator i = gone.iterator(); i.hasNext(); )
        {
            BackupFileLocal local = new BackupFileLocal((BackupFile) i.next());
            ArrayList idx = new ArrayList();
            idx.add(new Integer(srcIdx));
            // The second index is Integer.MAX_VALUE minus the run's deletion count: 2147483646 for
            // the first deletion, 2147483645 for the second, so each deletion's index path is
            // distinct.
            idx.add(new Integer(Integer.MAX_VALUE - (++deleteSeq)));
            if (verbose) System.out.println("[FileUploader] DELETE " + local.getFullPath());
            fileBackup.addToDelete(local, idx);
        }
    }

    /** An application backup: hands every entry of the map to the change file, parents first, then queues the deletion of what is gone. */
    private void scanEntries(java.util.HashMap map) throws Exception
    {
        // The root key lists the top entries. Each one's full path then serves as a source for the
        // deletion check, with its position as the source number.
        ArrayList top = (ArrayList) map.get("");
        scanEntries(map, "", new ArrayList());
        for (int i = 0; top != null && i < top.size(); i++)
            findDeleted(null, ((BackupFileLocal) top.get(i)).getFullPath(), i, false);
        fileBackup.flush();
        fileBackup.flushNew();
    }

    private void scanEntries(java.util.HashMap map, String parent, ArrayList idx)
    {
        ArrayList entries = (ArrayList) map.get(parent);
        for (int i = 0; entries != null && i < entries.size(); i++)
        {
            BackupFileLocal bfl = (BackupFileLocal) entries.get(i);
            // An already seen entry is skipped together with its subtree. Unlike the disk walk,
            // there is no selection or shouldSkip check: every mapped entry is processed.
            if (!seen.add(bfl.getFullPath())) continue;
            ArrayList child = new ArrayList(idx);
            child.add(new Integer(i));
            if (verbose) System.out.println("[FileUploader] ENTRY " + bfl.getFullPath());
            fileBackup.process(bfl, child);
            // The entry's own full path is the key of its children, so the map is walked
            // depth-first, parents before children.
            scanEntries(map, bfl.getFullPath(), child);
        }
    }
}
