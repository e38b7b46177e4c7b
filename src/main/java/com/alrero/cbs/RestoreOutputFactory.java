/*
 * Static helper with no instances; it opens a restore target and creates the target's missing
 * folders first.
 */
package com.alrero.cbs;

import com.alrero.backupcmd.BackupFileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The output a staged application file is restored into: its target file, created with its folder. */
final class RestoreOutputFactory
{
    private RestoreOutputFactory()
    {
    }

    /**
     * A path with no parent is opened as given. A parent that exists as a plain file, or that
     * mkdirs cannot create, fails with the header's file name in the message. FileOutputStream
     * replaces any existing file.
     */
    static OutputStream createOutputStream(String path, BackupFileHeader header) throws IOException
    {
        File target = new File(path);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("[RestoreOutputFactory] Cannot create " + parent + " for " + header.getFileName());
        return new FileOutputStream(target);
    }
}
