/*
 * Builds and reads pipe-separated KEY=value tags that start with a fixed prefix. buildTag adds the
 * fields in a fixed order, skips nulls and URL-encodes each value, so a value holding | or =
 * cannot break the split in get. get checks the prefix, splits on | and URL-decodes the first part
 * whose key matches. getType is get for TYPE.
 */
package com.ixdaria.ani.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tag an Oracle database backup stores with each entry: "ORACLE|KEY=value|..." with
 * URL-encoded values (VER, DB, USER, SERVER, INSTANCE, PORT, CHILDTAGS, EMPTYCHILDS, TOPLEVEL,
 * PARTIAL, NAME, TYPE, VALUE, ATTR, EXTRA); null fields are left out.
 */
public class TagUtil
{
    private static final String PREFIX = "ORACLE";

    private TagUtil()
    {
    }

    public static String buildTag(String version, String dbName, String userName, String serverName, String instanceName,
        Integer port, String childTags, Boolean emptyChilds, Boolean topLevel, Boolean partial, String name, String type,
        String value, String attr, String extra)
    {
        // A LinkedHashMap keeps insertion order, so the fields always appear in the order they are
        // put below.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("VER", version);
        m.put("DB", dbName);
        m.put("USER", userName);
        m.put("SERVER", serverName);
        m.put("INSTANCE", instanceName);
        m.put("PORT", port);
        m.put("CHILDTAGS", childTags);
        m.put("EMPTYCHILDS", emptyChilds);
        m.put("TOPLEVEL", topLevel);
        m.put("PARTIAL", partial);
        m.put("NAME", name);
        m.put("TYPE", type);
        m.put("VALUE", value);
        m.put("ATTR", attr);
        m.put("EXTRA", extra);
        StringBuilder sb = new StringBuilder(PREFIX);
        for (Map.Entry<String, Object> e : m.entrySet())
            if (e.getValue() != null)
                sb.append('|').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8));
        return sb.toString();
    }

    public static String get(String tag, String key)
    {
        // A null tag or one with another prefix gives null; the bare prefix alone is accepted and
        // simply holds no keys.
        if (tag == null || !(tag.equals(PREFIX) || tag.startsWith(PREFIX + "|")))
            return null;
        // The pipe is escaped because split takes a regex; the prefix part has no = and is skipped
        // by the i > 0 test.
        for (String part : tag.split("\\|"))
        {
            int i = part.indexOf('=');
            // The first matching key wins; a part such as =x, with an empty key, is skipped.
            if (i > 0 && part.substring(0, i).equals(key))
                return URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The entry type of the tag ("cfg", "data", ...), or null. */
    public static String getType(String tag)
    {
        return get(tag, "TYPE");
    }
}
