/*
 * Callback base for a backup job's scan: subclasses must build the record for each entry, while
 * the other methods default to the set's own selection and sources, no file map and nothing to
 * release.
 */
package com.alrero.backupcmd;

import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;

/** What a backup job uploads from: turns each source entry the scan meets into the record the change table keeps. */
public abstract class UploadRequest
{
    /** The record of a source entry; path is the path it is backed up under. */
    public abstract BackupFileLocal createBackupFile(NativeFile file, String path);

    /** Whether the scan keeps a source entry: the set's selection and filters decide. */
    public boolean isSelected(BackupSetType backupSet, String path, boolean caseSensitive)
    {
        // caseSensitive goes to the set unchanged, so matching rules are entirely the set's.
        return backupSet.isSelectedForBackup(path, caseSensitive);
    }

    /** Releases what the request holds (the shadow copy paths are the job's). */
    public void close()
    {
    }

    /** The sources the scan walks: the set's, unless the request stages its own files. */
    public java.util.ArrayList getSources(java.util.ArrayList setSources)
    {
        // Returns the very list passed in, not a copy.
        return setSources;
    }

    /**
     * The entries of an application backup by parent path ("" for the top; an entry's own path
     * keys its children), or null when the request's sources are files to scan.
     */
    public java.util.HashMap getFileMap()
    {
        return null;
    }
}
