/*
 * Wraps one File as a FileInfo for DirectoryIterator's results.
 */
package com.ixdaria.ani.fsutil;

import com.ixdaria.ani.util.FileInfo;

import java.io.File;

/** One entry of a folder listed by {@link DirectoryIterator}. */
public class ChildFile extends FileInfo
{
    public ChildFile(File f)
    {
        super(f);
    }
}
