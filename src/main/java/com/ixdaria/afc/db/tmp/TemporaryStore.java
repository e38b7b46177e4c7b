/*
 * Owns one folder: the constructor and createFile make sure it exists, createFile makes files in
 * it with unique names, and close empties it.
 */
package com.ixdaria.afc.db.tmp;

import java.io.File;
import java.io.IOException;

/** A folder for the temporary files of one job; the files are removed with {@link #close()}. */
public class TemporaryStore
{
    private final File dir;

    public TemporaryStore(File dir)
    {
        this.dir = dir;
        dir.mkdirs();
    }

    public File getFolder()
    {
        return dir;
    }

    /** A new empty file in the store (deleted at exit at the latest). */
    public File createFile(String prefix) throws IOException
    {
        dir.mkdirs();
        File f = File.createTempFile(prefix, ".tmp", dir);
        f.deleteOnExit();
        return f;
    }

    public void close()
    {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
    }
}
