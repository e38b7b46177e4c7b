/*
 * Builds a status updater rooted at the backup set's own temporary folder and, after an upload,
 * removes that folder's spool entry.
 */
package com.ixdaria.obc.core.profile;

import com.alrero.backupcmd.StatusUpdater;

import java.io.File;

/**
 * The staging monitor of one upload of a backup set: a file that may change while it is read is
 * first copied to the set's spool folder (StatusUpdater.spool) and read from the copy.
 */
public final class ProfileHelper extends StatusUpdater
{
    private final File folder;

    private ProfileHelper(File folder)
    {
        super("ProfileHelper", folder, "", null);
        this.folder = folder;
    }

    public static ProfileHelper create(BackupSetType backupSet)
    {
        // The folder is the set's temp dir plus its id, e.g. temp dir "/tmp/cb" and id "42" give
        // "/tmp/cb/42".
        return new ProfileHelper(new File(backupSet.getTempDir(), backupSet.getId()));
    }

    /** After the upload of path: the staged copy is gone with its stream; an empty spool folder is removed. */
    public void release(String path)
    {
        // File.delete removes a directory only when it is empty and otherwise returns false, so a
        // spool that still holds files stays in place.
        new File(folder, "spool").delete();
    }
}
