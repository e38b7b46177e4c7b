/*
 * Puts a backup time into a copy's file name by appending "." and the DateTimeUtil timestamp. It
 * finds all copies for a time by walking a folder tree for that same suffix, so encode and
 * getEntries must share formatTime to match. setTime sets a file's modified time and reports
 * failure as an IOException.
 */
package com.ixdaria.afc.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Names the temporary copies a backup makes of a file: the path with the backup time appended
 * ("names.nsf.2026-01-31-23-00-00"), so copies of different runs never meet, and finds them again.
 */
public class FileTimeRegistry
{
    public static String formatTime(long time)
    {
        return DateTimeUtil.timestamp(time);
    }

    /** The temporary name of the file for the backup time. */
    public String encode(String path, long time)
    {
        return path + "." + formatTime(time);
    }

    /** The copies under the folder (and its subfolders) made for the backup time. */
    public Collection<FileTimeEntry> getEntries(File dir, long time)
    {
        Collection<FileTimeEntry> out = new ArrayList<FileTimeEntry>();
        // Each entry gets the requested time, not the file's own modified time.
        collect(dir, "." + formatTime(time), time, out);
        return out;
    }

    private void collect(File dir, String suffix, long time, Collection<FileTimeEntry> out)
    {
        File[] children = dir.listFiles();
        // A missing or unreadable folder adds nothing instead of failing.
        if (children == null)
            return;
        for (File c : children)
        {
            if (c.isDirectory())
                collect(c, suffix, time, out);
            else if (c.getName().endsWith(suffix))
                out.add(new FileTimeEntry(c.getPath(), time));
        }
    }

    /** Sets the file's time. */
    public void setTime(String path, long time) throws IOException
    {
        File f = new File(path);
        if (!f.exists())
            throw new IOException("[FileTimeRegistry.setTime] '" + path + "' does not exist");
        // The two checks give different messages for a missing file and a refused time change.
        if (!f.setLastModified(time))
            throw new IOException("[FileTimeRegistry.setTime] Cannot set the time of '" + path + "'");
    }
}
