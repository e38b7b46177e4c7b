/*
 * Describes one restore item: the restore file it stands for, the ordered versions downloaded to
 * rebuild it, and flags for start folders, delta merging and a link's target set. Most getters
 * forward to the item's restore file, so set must be called before them or they throw
 * NullPointerException. The download size sums the version list, while the actual size comes from
 * the item alone.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;

import java.io.File;
import java.util.ArrayList;

/**
 * One item a restore downloads: the restore file it was selected as, and the versions that make
 * it (the download list: the full file first, then the deltas to apply, oldest first). A start
 * folder is the folder a selection starts at (the only folder a restore creates); a link item
 * points at the download set of its target.
 */
public class DownloadFileSet
{
    /**
     * Null until set is called; every forwarding getter reads it.
     */
    private RestoreFile file;
    private final ArrayList<RestoreFile> downloadList = new ArrayList<RestoreFile>();
    private boolean startDir = false;
    /**
     * Defaults to true, so deltas are merged unless a caller turns merging off.
     */
    private boolean mergeDelta = true;
    private DownloadFileSet target = null;

    public DownloadFileSet()
    {
    }

    /** The file-system object type of the item (link types 16…50; see RestoreFileSet.restoreLink). */
    public byte linkType;

    /**
     * The download set of a file kept on a destination (CDC restore): the file is its own (full)
     * version, with no deltas to apply.
     */
    public static DownloadFileSet getInstance(com.ixdaria.afc.bfs.cloud.BackupFileCloud files, RestoreFile file)
    {
        // The same restore file is both the item and its only version, so getTotalSize equals its
        // stored size and no delta follows.
        DownloadFileSet set = new DownloadFileSet();
        set.set(file);
        set.addFile(file);
        return set;
    }

    /**
     * The download set of a file of a set's index: the version the restore file names, as the
     * index lists it (a set of one version, with or without version control).
     */
    public static DownloadFileSet getInstance(com.ixdaria.afc.bfs.cloud.CloudIndexDb index, RestoreFile file, boolean versionControl)
    {
        // Builds through the first overload with no files object, so the result is the one-version
        // set of file.
        return getInstance((com.ixdaria.afc.bfs.cloud.BackupFileCloud) null, file);
    }

    public void set(RestoreFile file)
    {
        this.file = file;
        // linkType is a byte copied once here, so later changes to the file's object type do not
        // reach it.
        this.linkType = file.getFileSystemObjectType();
    }

    public void addFile(RestoreFile version)
    {
        // Versions keep the order of the calls; nothing here sorts them or checks for duplicates.
        downloadList.add(version);
    }

    public ArrayList<RestoreFile> getDownloadList()
    {
        return downloadList;
    }

    /** Bytes to download: the stored sizes of every version in the list. */
    public long getTotalSize()
    {
        // Summed as a long; for example, a 100-byte full version and two 10-byte deltas give 120.
        long total = 0;
        for (int i = 0; i < downloadList.size(); i++)
            total += downloadList.get(i).getFileSize();
        return total;
    }

    /** Size of the restored file: the original size of the item's (newest) version. */
    public long getActualSize()
    {
        // Unlike getTotalSize, this ignores the version list and reads only the item's original
        // size.
        return file.getOriginalFileSize();
    }

    public boolean isStartDir()
    {
        return startDir;
    }

    public void setStartDir(boolean startDir)
    {
        this.startDir = startDir;
    }

    /** True when the deltas of the list are merged into the full file (false: restored as they are). */
    public boolean isMergeDelta()
    {
        return mergeDelta;
    }

    public void setMergeDelta(boolean mergeDelta)
    {
        this.mergeDelta = mergeDelta;
    }

    /** The download set of a link's target, or null. */
    public DownloadFileSet getTarget()
    {
        return target;
    }

    public void setTarget(DownloadFileSet target)
    {
        this.target = target;
    }

    /**
     * The restore target named after the item's backup job (append-by-job restore): "a.txt" of job
     * "2026-01-02-03-04-05" becomes "a.2026-01-02-03-04-05.txt" in the same folder; a name without
     * extension gets ".&lt;job&gt;" at its end.
     */
    public File appendByJob2File(File f)
    {
        String name = f.getName();
        String job = file.getBackupJob();
        // dot > 0 treats a leading dot as no extension, so ".bashrc" of job "J" becomes
        // ".bashrc.J"; only the last dot splits, so "a.tar.gz" becomes "a.tar.J.gz".
        int dot = name.lastIndexOf('.');
        String renamed = dot > 0 ? name.substring(0, dot) + "." + job + name.substring(dot) : name + "." + job;
        // For a bare name the parent is null and the resulting File is relative.
        return new File(f.getParentFile(), renamed);
    }

    /** The stored (backed-up) path of the item, as the restore steps compare, exclude and resolve it. */
    public String getName()
    {
        return file.getFullPath();
    }

    public String getExtType()
    {
        return file.getExtType();
    }

    public String getDisplayName()
    {
        return file.getDisplayName();
    }

    public String getFilePermission()
    {
        return file.getFilePermission();
    }

    public String getType()
    {
        return file.getType();
    }

    public String getBackupJob()
    {
        return file.getBackupJob();
    }

    /** The modification time of the item's version (the time the restore gives the restored file). */
    public java.util.Date getLastModified()
    {
        return file.getDateLastModified();
    }

    public String getCanonicalPath()
    {
        return file.getCanonicalPath();
    }

    public byte getFileSystemObjectType()
    {
        return file.getFileSystemObjectType();
    }

    public String getFileSystemObjectTargetPath()
    {
        return file.getFileSystemObjectTargetPath();
    }

    public boolean isDirectory()
    {
        return file.isDir();
    }

    public boolean isFile()
    {
        return file.isFile();
    }

    public String getMailID()
    {
        return file.getExMailId();
    }

    public String getMailFrom()
    {
        return file.getMailFrom();
    }

    public String getMailTo()
    {
        return file.getMailTo();
    }

    public String getMailSubject()
    {
        return file.getMailSubject();
    }

    public String toString()
    {
        return "DownloadFileSet{" + file + ", " + downloadList.size() + " version(s)}";
    }
}
