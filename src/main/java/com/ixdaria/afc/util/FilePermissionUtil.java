/*
 * Adds restore fields to the tag format. buildRestoreTag writes INI through LINK using the
 * inherited format, and the getters read single keys through the inherited get, so reading a
 * non-tag string always gives null. The database tests combine isTag with the NOTE and DBID fields
 * of the same tag.
 */
package com.ixdaria.afc.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the Notes/Domino restore fields of a permission tag ({@link FilePermissionTag} format):
 * INI, DATADIR, TRANSLOG, SEQ, FILEVER, ROOT, LINK, DBID, DBIID, CLUSTER.
 */
public class FilePermissionUtil extends FilePermissionTag
{
    /** A tag of the restore fields (null fields are left out). */
    public static String buildRestoreTag(String iniPath, String dataDir, String transLogDir, String seqNumber,
        String fileVersion, String rootTag, String linkPath)
    {
        // Uses the same insertion-ordered map as build. The result starts with the prefix, so
        // isTag accepts it, but it carries no DBID, DBIID or CLUSTER.
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("INI", iniPath);
        m.put("DATADIR", dataDir);
        m.put("TRANSLOG", transLogDir);
        m.put("SEQ", seqNumber);
        m.put("FILEVER", fileVersion);
        m.put("ROOT", rootTag);
        m.put("LINK", linkPath);
        return format(m);
    }

    /** A tagged Notes/Domino database (a tagged entry that is not a note file). */
    public static boolean isDatabase(String tag)
    {
        // A tag with no NOTE field counts as a database, because isNoteFile is false unless NOTE
        // is exactly "true".
        return isTag(tag) && !isNoteFile(tag);
    }

    /** A tagged entry that carries a database ID. */
    public static boolean isNotesDatabase(String tag)
    {
        return isTag(tag) && getDBID(tag) != null;
    }

    /** The path a tag points at: its link path, else its database name. */
    public static String extractPath(String tag)
    {
        // Gives null when the tag has neither LINK nor DBNAME, or is not a tag at all.
        String link = getLinkPath(tag);
        return link != null ? link : getDbName(tag);
    }

    /**
     * Reads the same DBID key as the inherited getDbId.
     */
    public static String getDBID(String tag) { return get(tag, "DBID"); }

    public static String getDBIID(String tag) { return get(tag, "DBIID"); }

    public static String getIniPath(String tag) { return get(tag, "INI"); }

    public static String getDataDir(String tag) { return get(tag, "DATADIR"); }

    public static String getTransLogDir(String tag) { return get(tag, "TRANSLOG"); }

    public static String getSeqNumber(String tag) { return get(tag, "SEQ"); }

    public static String getFileVersion(String tag) { return get(tag, "FILEVER"); }

    public static String getRootTag(String tag) { return get(tag, "ROOT"); }

    public static String getLinkPath(String tag) { return get(tag, "LINK"); }

    /** The cluster of a Domino database (CLUSTER); a clustered database is recovered by the server. */
    public static String getClusterTag(String tag) { return get(tag, "CLUSTER"); }
}
