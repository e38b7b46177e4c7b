/*
 * Extends the index entry of a backup file with what a restore listing and a download need. The
 * copy constructor copies the base fields and, when the source is a RestoreFile, the restore
 * fields as well, so copy and clone keep them. Restore fields that are unset fall back: the
 * virtual path falls back to the full path, and the full file size to the base value.
 */
package com.ixdaria.afc.bfs;

import java.io.File;

/**
 * A backup file as a restore shows and downloads it: the index entry plus where it is listed
 * (virtual path, parent entry), whether it is the latest version, and for a delta the type,
 * crypto and size of the full file it applies to.
 */
public class RestoreFile extends BackupFile
{
    private String virtualPath;
    /**
     * Copies share the parent by reference; it is not copied.
     */
    private RestoreFile parentRestoreFile;
    /**
     * A new entry counts as the latest until setLatest says otherwise.
     */
    private boolean latest = true;
    private String fullType;
    private String fullCrypto;
    /**
     * -1 means unset, and getFullBackupFileSize then uses the base class value.
     */
    private long fullBackupFileSize = -1L;
    private String tempPath;

    public RestoreFile()
    {
        super();
    }

    public RestoreFile(BackupFile bf)
    {
        super(bf);
        // Only a RestoreFile source has these fields; when the source is a plain BackupFile, they
        // keep their defaults.
        if (bf instanceof RestoreFile)
        {
            RestoreFile rf = (RestoreFile) bf;
            this.virtualPath = rf.virtualPath;
            this.parentRestoreFile = rf.parentRestoreFile;
            this.latest = rf.latest;
            this.fullType = rf.fullType;
            this.fullCrypto = rf.fullCrypto;
            this.fullBackupFileSize = rf.fullBackupFileSize;
            this.tempPath = rf.tempPath;
        }
    }

    /**
     * An entry of a restore listing, in the order of the index record: type, job, path, time,
     * revision, checksum, in-index flag, checksum file, sizes, job group, delta counts, full job,
     * mail fields, permission, extended type, logical size, crypto, times, change token, deleted
     * flag, CDP mark and display name.
     */
    public RestoreFile(String type, String backupJob, String fullPath, String lastModified, long revision, String checksum,
                       boolean inIndex, String checksumFile, long fileSize, long originalFileSize, String inBackupJob,
                       int numOfDeltaMade, int deltaBlockSize, String fullBackupJob, String exMailId, String mailFrom,
                       String mailTo, String mailSubject, String mailReceivedDate, String mailSentDate, String filePermission,
                       String extType, String actualOrgFileSize, String crypto, long existAfter, long lastIntegrityCheck,
                       long changeToken, boolean deleted, long cdp, String displayName)
    {
        // The base constructor takes the same values in a different order (the checksum file
        // second, the last-modified time after the in-index flag), so keep this mapping when
        // adding parameters.
        super(null, checksumFile, backupJob, fullPath, type, revision, checksum, inIndex, lastModified, fileSize,
              originalFileSize, inBackupJob, numOfDeltaMade, deltaBlockSize, fullBackupJob, exMailId, mailFrom, mailTo,
              mailSubject, mailReceivedDate, mailSentDate, filePermission, extType, actualOrgFileSize, crypto, existAfter,
              lastIntegrityCheck, changeToken, deleted, cdp, displayName);
    }

    @Override
    public Object copy()
    {
        return new RestoreFile(this);
    }

    @Override
    public RestoreFile clone()
    {
        // Goes through copy, so it returns the same full copy that the copy constructor makes.
        return (RestoreFile) copy();
    }

    /**
     * The path the entry is listed under; its full path when none was set.
     */
    public String getVirtualPath()
    {
        return virtualPath == null ? getFullPath() : virtualPath;
    }

    public void setVirtualPath(String virtualPath)
    {
        this.virtualPath = virtualPath;
    }

    public RestoreFile getParentRestoreFile()
    {
        return parentRestoreFile;
    }

    public void setParentRestoreFile(RestoreFile parent)
    {
        this.parentRestoreFile = parent;
    }

    public String getParent()
    {
        return getPath();
    }

    public File getParentFile()
    {
        String p = getPath();
        // An empty path has no parent file, so null is returned.
        return p.length() == 0 ? null : new File(p);
    }

    public boolean isLatest()
    {
        return latest;
    }

    public void setLatest(boolean latest)
    {
        this.latest = latest;
    }

    /**
     * The separator of the paths of the backed-up machine: "\\" for Windows paths (drive letter or
     * UNC), otherwise "/"; the backup set type is not needed to tell them apart.
     */
    public String getFileSeparator(Object backupSetType)
    {
        String p = getFullPath();
        // A UNC path such as \\srv\share, a drive path such as C:\data, or a path like a\b with a
        // backslash and no slash gives a backslash. A path like /home/x, or a null path, gives
        // "/".
        if (p != null && (p.startsWith("\\\\") || (p.length() >= 2 && p.charAt(1) == ':') || (p.indexOf('\\') >= 0 && p.indexOf('/') < 0)))
            return "\\";
        return "/";
    }

    public String getExMailFrom()
    {
        return getMailFrom();
    }

    public String getExMailTo()
    {
        return getMailTo();
    }

    public String getExMailSubject()
    {
        return getMailSubject();
    }

    public void setExMailFrom(String from)
    {
        // Each mail setter rewrites all three fields through setMailFields and passes the other
        // two unchanged.
        setMailFields(from, getMailTo(), getMailSubject());
    }

    public void setExMailTo(String to)
    {
        setMailFields(getMailFrom(), to, getMailSubject());
    }

    public void setExMailSubject(String subject)
    {
        setMailFields(getMailFrom(), getMailTo(), subject);
    }

    public String getFullType()
    {
        return fullType;
    }

    public void setFullType(String fullType)
    {
        this.fullType = fullType;
    }

    public String getFullCrypto()
    {
        return fullCrypto;
    }

    public void setFullCrypto(String fullCrypto)
    {
        this.fullCrypto = fullCrypto;
    }

    @Override
    public long getFullBackupFileSize()
    {
        // Zero counts as set; only a negative value falls back to the base class value.
        return fullBackupFileSize >= 0 ? fullBackupFileSize : super.getFullBackupFileSize();
    }

    public void setFullBackupFileSize(long size)
    {
        this.fullBackupFileSize = size;
    }

    public long getLongFullBackupJob()
    {
        // The full backup job text goes through encodeBackupJob to get its long form.
        return encodeBackupJob(getFullBackupJob());
    }

    public java.util.Date getDateLastModified()
    {
        // Builds a new Date on every call from the long last-modified value.
        return new java.util.Date(getLongLastModified());
    }

    /**
     * Where the download of this entry is spooled before it is moved into place.
     */
    public String getTempPath()
    {
        return tempPath;
    }

    public void setTempPath(String tempPath)
    {
        this.tempPath = tempPath;
    }

    public boolean exists()
    {
        // An entry that is marked deleted, or is not in the index, does not exist.
        return isInIndex() && !isDeleted();
    }
}
