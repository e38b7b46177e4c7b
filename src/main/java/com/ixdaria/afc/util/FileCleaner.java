/*
 * Deletes files under a folder whose last-modified time is before the cut-off and counts them.
 * With recursion it walks real subfolders first, then removes any that end up empty and are
 * themselves older than the cut-off. Symbolic links, even links to folders, are handled as plain
 * entries, so their targets are never entered. Only files add to the count.
 */
package com.ixdaria.afc.util;

import java.io.File;

/** Removes the files of a work folder that are older than a cut-off time. */
public class FileCleaner
{
    /** Removes the files under the folder last modified before the cut-off; returns how many. */
    public int removeFiles(File dir, long cutoff, boolean recursive)
    {
        int n = 0;
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null)
            return 0;
        for (File c : children)
        {
            if (c.isDirectory() && !FileUtil.isSymbolicLink(c))
            {
                if (recursive)
                {
                    n += removeFiles(c, cutoff, true);
                    String[] left = c.list();
                    if (left != null && left.length == 0 && c.lastModified() < cutoff)
                        c.delete();
                }
            }
            else if (c.lastModified() < cutoff && FileUtil.delete(c))
                n++;
        }
        return n;
    }

    public int deleteFiles(File dir, boolean recursive, long cutoff)
    {
        // Same behaviour as removeFiles, with the last two arguments in the other order.
        return removeFiles(dir, cutoff, recursive);
    }
}
