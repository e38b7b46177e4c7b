/*
 * Collects the staged file paths that share one time-stamp prefix and finds the data and log file
 * among them by extension. Equality and hash use only the prefix, so a set or map of groups holds
 * one group per stamp. The comparator orders groups by prefix text.
 */
package com.ixdaria.obc.core.rset.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The staged files of one backup of a database, grouped by the time stamp their names end with
 * (prefix; "" for none): the data file (.mdf) and the log file (.ldf) a VSS restore loads. Groups
 * sort by stamp, oldest (the full backup) first.
 */
public class RestoreFileGroup
{
    public static final Comparator comparator = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            // Plain string order, so stamps sort oldest first only when they have a fixed-width,
            // most-significant-first form.
            return ((RestoreFileGroup) a).prefix.compareTo(((RestoreFileGroup) b).prefix);
        }
    };

    private final String prefix;
    private final ArrayList files = new ArrayList();

    public RestoreFileGroup(String prefix)
    {
        // Null becomes "", so the comparator and equals never see null.
        this.prefix = prefix == null ? "" : prefix;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void addFile(String path)
    {
        files.add(path);
    }

    public ArrayList getFilePaths()
    {
        return files;
    }

    public String getDataFile()
    {
        return find(".mdf");
    }

    public String getLogFile()
    {
        return find(".ldf");
    }

    private String find(String type)
    {
        for (int i = 0; i < files.size(); i++)
        {
            String p = (String) files.get(i);
            // The test is contains on the lower-cased file name, not an ending, and the first path
            // added wins; "db.mdf.bak" would match ".mdf" too.
            if (new File(p).getName().toLowerCase(java.util.Locale.US).contains(type)) return p;
        }
        return null;
    }

    public boolean equals(Object o)
    {
        return o instanceof RestoreFileGroup && prefix.equals(((RestoreFileGroup) o).prefix);
    }

    public int hashCode()
    {
        return prefix.hashCode();
    }
}
