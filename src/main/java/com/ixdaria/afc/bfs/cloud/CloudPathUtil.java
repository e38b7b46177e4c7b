/*
 * Builds the fixed relative folder names of a destination as plain strings, using "/" as the
 * separator.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * Folder layout of a destination, relative to its top folder: "settings" holds the saved profiles,
 * "&lt;backup set id&gt;/log" the synced logs of a backup set.
 */
public final class CloudPathUtil
{
    private CloudPathUtil()
    {
    }

    public static String getProfileDir()
    {
        return "settings";
    }

    public static String getLogDir(String backupSetId)
    {
        // For set id "42" this gives "42/log"; the id is used exactly as given.
        return backupSetId + "/log";
    }
}
