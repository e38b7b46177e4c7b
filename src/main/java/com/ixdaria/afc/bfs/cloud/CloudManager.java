package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.io.DecompressInputStream;
import com.ixdaria.afc.io.DecryptInputStream;
import com.alrero.backupcmd.TransferInput;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The file engine's writer on one destination of a backup set (the destination it names): stores
 * the bytes of each entry on the destination's storage and records the entry in the set's index.
 * A version's bytes lie at "&lt;set id&gt;/files/&lt;backup job&gt;/&lt;path&gt;" as the set's codec
 * encoded them (flag byte + gzip, encrypted with the set's key when it has one). The "Current"
 * group of the index holds the newest version of each path; a version that a later run replaced or
 * deleted moves to the group of that run (deleted ones marked deleted).
 */
public class CloudManager extends CloudInfo
{
    private final com.ixdaria.afc.cloud.CloudManager storage;
    private final CloudIndexDb index;
    private final String backupSetId;

    public CloudManager(String name, long id, com.ixdaria.afc.cloud.CloudManager storage, CloudIndexDb index, String backupSetId)
    {
        super(name, id);
        this.storage = storage;
        this.index = index;
        this.backupSetId = backupSetId;
    }

    public final com.ixdaria.afc.cloud.CloudManager getStorage()
    {
        return storage;
    }

    /** Where the bytes of a version of fullPath made by backupJob lie, relative to the destination's top folder. */
    public static String getDataPath(String backupSetId, String backupJob, String fullPath)
    {
        String p = fullPath.replace('\\', '/');
        if (p.length() > 1 && p.charAt(1) == ':') p = p.charAt(0) + p.substring(2);
        while (p.startsWith("/")) p = p.substring(1);
        return backupSetId + "/files/" + backupJob + "/" + p;
    }

    /**
     * Stores one entry: its bytes (none for directories and links: in is null) and its row in the
     * job group; the row it replaces moves to the group of ownerId (the running job).
     */
    public synchronized void upload(String job, String path, BackupFile bf, TransferInput in, String ownerId, String type, ProgressEvent event, CloudInfo info)
        throws IOException
    {
        supersede(path, ownerId, false);
        if (in != null)
        {
            String remote = getDataPath(backupSetId, bf.getBackupJob(), path);
            storage.mkdirs(com.ixdaria.afc.util.NameDecoder.getParent(remote));
            OutputStream os = storage.createOutputStream(remote);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            try
            {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; )
                {
                    os.write(buf, 0, n);
                    crc.update(buf, 0, n);
                }
            }
            finally
            {
                os.close();
            }
            // the checksum of a version is the CRC-32 of its stored bytes
            bf.setChecksum(Long.toString(crc.getValue()));
            if (event != null) event.progress = 100;
        }
        bf.setInBackupJob(job);
        if (type != null && !"".equals(type)) bf.setType(type);
        record(bf, job);
    }

    /** Registers a path in the job group when the index does not hold it yet. */
    public void addFile(String job, String path) throws IOException
    {
        register(job, path, BackupFile.TYPE_FILE);
    }

    public void addDirectory(String job, String path) throws IOException
    {
        register(job, path, BackupFile.TYPE_DIR);
    }

    private synchronized void register(String job, String path, String type) throws IOException
    {
        if (index.getBackupFiles(job, path).hasNext()) return;
        BackupFile bf = new BackupFile();
        bf.setFullPath(path);
        bf.setType(type);
        bf.setInBackupJob(job);
        record(bf, job);
    }

    /** Records the deletion of an entry (and of everything under a directory) in the job ownerId. */
    public synchronized void delete(BackupFile bf, CloudInfo info, String ownerId, String reason) throws IOException
    {
        String path = bf.getFullPath();
        ArrayList rows = new ArrayList();
        for (Iterator it = index.query("Current", path, null); it.hasNext(); ) rows.add(it.next());
        for (Iterator it = rows.iterator(); it.hasNext(); )
            supersede(((BackupFile) it.next()).getFullPath(), ownerId, true);
    }

    /** Records an entry under a new path: its bytes are copied there; the old path counts as deleted in ownerId. */
    public synchronized void move(String from, String to, String ownerId, BackupFile bf, CloudInfo info, boolean checksum) throws IOException
    {
        BackupFile old = index.getBackupFile(from);
        if (old == null) throw new IOException("[CloudManager.move] '" + from + "' is not in the index");
        BackupFile moved = (BackupFile) old.clone();
        if (old.isFile())
            storage.copyFile(getDataPath(backupSetId, old.getBackupJob(), from), getDataPath(backupSetId, ownerId, to));
        moved.setFullPath(to);
        moved.setBackupJob(ownerId);
        supersede(from, ownerId, true);
        supersede(to, ownerId, false);
        record(moved, "Current");
    }

    /** Updates the permission (and extended type) recorded for the current version of a path. */
    public synchronized void updatePermission(String job, String path, String permType, String permValues, String extType, String ownerId, CloudInfo info)
        throws IOException
    {
        BackupFile cur = index.getBackupFile(path);
        if (cur == null) return;
        index.deleteBackupFile(cur);
        cur.setFilePermission(permValues);
        if (extType != null && !"".equals(extType)) cur.setExtType(extType);
        record(cur, job);
    }

    /** Updates the display name (the header) recorded for the current version of a path. */
    public synchronized void updateHeader(String job, String path, String fileType, String name, String ownerId, CloudInfo info)
        throws IOException
    {
        BackupFile cur = index.getBackupFile(path);
        if (cur == null) throw new IOException("[CloudManager.updateHeader] '" + path + "' is not in the index");
        index.deleteBackupFile(cur);
        cur.setDisplayName(name);
        record(cur, job);
    }

    /**
     * Before an updated file is stored again whole (ff "") or as a delta (ff = its full job): the
     * version it replaces moves to the group of ownerId.
     */
    public synchronized void updateCloudFile(BackupFile bf, CloudInfo info, String ownerId, String ff)
        throws IOException, com.ixdaria.obc.core.bset.file.SkipFileExpt
    {
        BackupFile cur = index.getBackupFile(bf.getFullPath());
        // a version this job already stored is not replaced again within the job
        if (cur != null && ownerId.equals(cur.getBackupJob()))
            throw new com.ixdaria.obc.core.bset.file.SkipFileExpt("[CloudManager.updateCloudFile] '" + bf.getFullPath() + "' was stored by job " + ownerId);
        supersede(bf.getFullPath(), ownerId, false);
        if (ff != null && !"".equals(ff)) bf.setFullBackupJob(ff);
    }

    /** The row of a path in a job group, or null. */
    public BackupFile findBackupFile(String job, String path)
    {
        com.ixdaria.afc.bfs.BackupFileSet set = index.getBackupFiles(job, path);
        return set.hasNext() ? set.nextBackupFile() : null;
    }

    /** The versions of a path in a job group (none: an empty iterator). */
    public BackupFileIterator getFiles(String job, String path) throws FileNotFoundException
    {
        return index.getBackupFiles(job, path);
    }

    /** The entries right under a directory path in a job group. */
    public BackupFileIterator listChildren(String job, String path)
    {
        ArrayList children = new ArrayList();
        for (Iterator it = index.query(job, path, null); it.hasNext(); )
        {
            BackupFile bf = (BackupFile) it.next();
            String rest = bf.getFullPath().substring(path.length());
            if (rest.startsWith("/") || rest.startsWith("\\")) rest = rest.substring(1);
            if (rest.length() > 0 && rest.indexOf('/') < 0 && rest.indexOf('\\') < 0) children.add(bf);
        }
        return new BackupFileIterator(children.iterator(), null);
    }

    /** The oldest (FIRST) or newest (LAST) version of a path kept in any group. */
    public BackupFile findBackupFile(String job, String path, VersionPosition pos, Object filter) throws IOException
    {
        BackupFile found = null;
        for (Iterator it = index.listAll(path, null); it.hasNext(); )
        {
            BackupFile bf = (BackupFile) it.next();
            if (!path.equals(bf.getFullPath())) continue;
            if (found == null || (pos == VersionPosition.FIRST ? bf.getBackupJob().compareTo(found.getBackupJob()) < 0
                                                               : bf.getBackupJob().compareTo(found.getBackupJob()) > 0))
                found = bf;
        }
        return found;
    }

    /** Records a copy of an index row (to) in the group toJob; the stored bytes are shared. */
    public synchronized void copyBackupFile(String fromJob, String path, BackupFile from, String toJob, CopyContext context, BackupFile to) throws IOException
    {
        to.setInBackupJob(toJob);
        record(to, toJob);
        context.addCopied();
    }

    /** Nothing is held per task; the storage is shut down with the index. */
    public void release()
    {
    }

    /** Checksum files are kept as "C" entries of their path. */
    public boolean skipsChecksumEntry()
    {
        return false;
    }

    /**
     * The stored bytes of one version as the source had them: decrypted with key (when the set
     * encrypts) and decompressed.
     */
    public InputStream openVersion(BackupFile bf, String key) throws IOException
    {
        InputStream is = storage.openInputStream(getDataPath(backupSetId, bf.getBackupJob(), bf.getFullPath()));
        if (key != null && !"".equals(key)) is = new DecryptInputStream(is, key);
        return new DecompressInputStream(is);
    }

    private void supersede(String path, String ownerId, boolean deleted) throws IOException
    {
        BackupFile cur = index.getBackupFile(path);
        if (cur == null) return;
        index.deleteBackupFile(cur);
        if (ownerId.equals(cur.getBackupJob()) && !deleted) return;
        cur.setInBackupJob(ownerId);
        cur.setDeleted(deleted);
        record(cur, ownerId);
    }

    private void record(BackupFile bf, String job) throws IOException
    {
        bf.setKey(new BackupFileKey(job, bf));
        bf.setRowID(null);
        index.addBackupFile(bf);
    }

    public String toString()
    {
        return "[CloudManager] " + getName() + " (" + getId() + ") " + storage;
    }
}
