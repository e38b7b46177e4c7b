/*
 * Gives the relative folders of a set's index on a destination as plain strings, built from the
 * set id.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * Where the index of a backup set is kept on a destination: "&lt;backup set id&gt;/index". Older
 * destinations kept the index files ("index*") directly in the backup set folder, which is the
 * source the index folder is seeded from.
 */
public final class IndexPathUtil
{
    private IndexPathUtil()
    {
    }

    public static String getIndexDir(String backupSetId)
    {
        return backupSetId + "/index";
    }

    public static String getIndexSourceDir(String backupSetId)
    {
        // The source folder is the set folder itself, so for id "42" the index files are read from
        // "42" and kept in "42/index".
        return backupSetId;
    }
}
