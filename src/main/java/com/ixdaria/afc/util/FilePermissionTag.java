/*
 * Builds and reads a one-line tag string: the fixed prefix followed by "|KEY=value" pairs, each
 * value URL-encoded in UTF-8 so that a "|" or "=" inside a value cannot split a field. build puts
 * the fields into an insertion-ordered map and format turns it into the string. get scans the
 * pairs for one key, and the getters are thin lookups over it. Every reader checks isTag first, so
 * a string without the prefix yields null, or "" from getPermissionMode.
 */
package com.ixdaria.afc.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The permission tag of a Notes/Domino file: "LOTUS|KEY=value|..." with URL-encoded values and
 * the keys VER, DBNAME, SERVER, TITLE, TEMPLATE, REPLICA, NOTE, DESC, DBID, DBIID, PERM, OWNER,
 * GROUP (plus the restore keys of {@link FilePermissionUtil}). Missing fields read as null.
 */
public class FilePermissionTag
{
    /**
     * This is also the whole tag when every field is null, and isTag still accepts it.
     */
    protected static final String PREFIX = "LOTUS";

    /**
     * The class has only static helpers; the constructor is protected so FilePermissionUtil can
     * extend the class and reuse format and get.
     */
    protected FilePermissionTag()
    {
    }

    public static String build(String version, String dbName, String serverName, String dbTitle, String templateName,
        String replicaId, Boolean noteFile, String description, String dbId, String dbiId, String permissionMode,
        String owner, String group)
    {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("VER", version);
        m.put("DBNAME", dbName);
        m.put("SERVER", serverName);
        m.put("TITLE", dbTitle);
        m.put("TEMPLATE", templateName);
        m.put("REPLICA", replicaId);
        // A null flag leaves NOTE out; otherwise it is "true" or "false", and isNoteFile matches
        // only "true".
        m.put("NOTE", noteFile == null ? null : noteFile.toString());
        m.put("DESC", description);
        m.put("DBID", dbId);
        m.put("DBIID", dbiId);
        m.put("PERM", permissionMode);
        m.put("OWNER", owner);
        m.put("GROUP", group);
        return format(m);
    }

    /**
     * Null values are skipped, so build("1", "names.nsf", ...) with every other field null gives
     * "LOTUS|VER=1|DBNAME=names.nsf"; the map's iteration order fixes the field order.
     */
    protected static String format(Map<String, String> fields)
    {
        StringBuilder sb = new StringBuilder(PREFIX);
        for (Map.Entry<String, String> e : fields.entrySet())
            if (e.getValue() != null)
                sb.append('|').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        return sb.toString();
    }

    public static boolean isTag(String tag)
    {
        return tag != null && (tag.equals(PREFIX) || tag.startsWith(PREFIX + "|"));
    }

    protected static String get(String tag, String key)
    {
        if (!isTag(tag))
            return null;
        // The first part is the prefix, which has no "=", so it never matches; with a duplicate
        // key the first pair wins.
        for (String part : tag.split("\\|"))
        {
            int i = part.indexOf('=');
            // i > 0 skips parts with an empty key or no "=" at all.
            if (i > 0 && part.substring(0, i).equals(key))
                return URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    public static String getVersion(String tag) { return get(tag, "VER"); }

    public static String getDbName(String tag) { return get(tag, "DBNAME"); }

    public static String getServerName(String tag) { return get(tag, "SERVER"); }

    public static String getDbTitle(String tag) { return get(tag, "TITLE"); }

    public static String getTemplateName(String tag) { return get(tag, "TEMPLATE"); }

    public static String getReplicaId(String tag) { return get(tag, "REPLICA"); }

    public static String getDescription(String tag) { return get(tag, "DESC"); }

    public static String getDbId(String tag) { return get(tag, "DBID"); }

    public static String getDbiId(String tag) { return get(tag, "DBIID"); }

    public static String getOwner(String tag) { return get(tag, "OWNER"); }

    public static String getGroup(String tag) { return get(tag, "GROUP"); }

    public static boolean isNoteFile(String tag)
    {
        return "true".equals(get(tag, "NOTE"));
    }

    /** The permission mode of the tag; a tag without one reports its version, a non-tag "". */
    public static String getPermissionMode(String tag)
    {
        if (!isTag(tag))
            return "";
        // When PERM is absent this falls back to the VER value, and to "" when neither is present.
        String p = get(tag, "PERM");
        if (p != null)
            return p;
        String v = getVersion(tag);
        return v == null ? "" : v;
    }
}
