/*
 * Deletes a job's temporary files by finding the job's formatted time stamp inside file and folder
 * names; formatTimestamp supplies that mark, so naming and cleanup agree.
 */
package com.ixdaria.afc.util;

import java.io.File;

/** Names and removes the temporary files a job makes in its working folder. */
public class TempFileHelper
{
    /** The part a job's temporary file names carry to tell the runs apart. */
    public static String formatTimestamp(long time)
    {
        return DateTimeUtil.timestamp(time);
    }

    /**
     * Removes the files in the folder whose names carry the job's time stamp (with recursive set,
     * also in its subfolders); returns how many were removed.
     */
    public int cleanup(File dir, boolean recursive, long timestamp)
    {
        String mark = formatTimestamp(timestamp);
        int n = 0;
        // A null folder, or one that can't be listed, removes nothing.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null)
            return 0;
        for (File c : children)
        {
            if (c.isDirectory())
            {
                // A folder whose name carries the mark is deleted whole and counts as one; other
                // folders are searched only when recursive is set.
                if (c.getName().contains(mark))
                    n += FileUtil.deleteAll(c) ? 1 : 0;
                else if (recursive)
                    n += cleanup(c, true, timestamp);
            }
            else if (c.getName().contains(mark) && FileUtil.delete(c))
                n++;
        }
        return n;
    }
}
