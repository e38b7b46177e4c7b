/*
 * Collects static string helpers for comparing, literal splitting and replacing, prefix and suffix
 * removal, joining, array searches, escaping, masking, path display and matching, and digests.
 * Most helpers accept null and return null, the input, or an empty result instead of throwing.
 * Many names are aliases that delegate to one implementation, so a change to replace, removePrefix
 * or removeSuffix reaches all of their alias names.
 */
package com.ixdaria.afc.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** String helpers shared by every part. All are null safe unless said otherwise. */
public class StringUtil
{
    /** Digest algorithms for {@link StringUtil#digest(byte[], int, int, Digest)}. */
    public enum Digest
    {
        /**
         * Each constant holds the algorithm name that digest passes to MessageDigest.getInstance.
         */
        MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256"), SHA512("SHA-512");

        private final String algorithm;

        Digest(String algorithm)
        {
            this.algorithm = algorithm;
        }

        public String getAlgorithm()
        {
            return algorithm;
        }
    }

    /**
     * The constructor is protected so that the alias subclasses can extend this class.
     */
    protected StringUtil()
    {
    }

    public static boolean isEqual(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b, boolean caseSensitive)
    {
        // If either side is null, the two are equal only when both are null.
        if (a == null || b == null)
            return a == b;
        return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    public static boolean equalsSafe(String a, String b)
    {
        return isEqual(a, b);
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /** Splits at each occurrence of the literal delimiter, keeping empty parts; null gives an empty array. */
    public static String[] split(String s, String delim)
    {
        // Unlike String.split, the delimiter is literal text rather than a regex, and trailing
        // empty parts are kept: split("a,,b,", ",") gives "a", "", "b", "".
        if (s == null)
            return new String[0];
        // A null or empty delimiter returns the whole text as one part, because an empty match
        // would never move the search forward.
        if (delim == null || delim.length() == 0)
            return new String[] { s };
        List<String> out = new ArrayList<String>();
        int start = 0, i;
        while ((i = s.indexOf(delim, start)) >= 0)
        {
            out.add(s.substring(start, i));
            // The search resumes after the delimiter, so matches never overlap: "aaa" split on
            // "aa" gives "" and "a".
            start = i + delim.length();
        }
        out.add(s.substring(start));
        return out.toArray(new String[0]);
    }

    /** Replaces every occurrence of the literal text. */
    public static String replace(String s, String from, String to)
    {
        return replace(s, from, to, -1);
    }

    /** Replaces up to count occurrences (all when count &lt;= 0) of the literal text. */
    public static String replace(String s, String from, String to, int count)
    {
        // An empty search text is refused because indexOf would find it at every position without
        // advancing.
        if (s == null || from == null || from.length() == 0)
            return s;
        // A null replacement is treated as empty, so the matches are deleted.
        if (to == null)
            to = "";
        StringBuilder sb = new StringBuilder(s.length());
        int start = 0, i, n = 0;
        // Replacements go from the left until count is reached: replace("a-b-c", "-", "+", 1)
        // gives "a+b-c".
        while ((count <= 0 || n < count) && (i = s.indexOf(from, start)) >= 0)
        {
            sb.append(s, start, i).append(to);
            start = i + from.length();
            n++;
        }
        // Text after the last replaced match is appended unchanged.
        return sb.append(s.substring(start)).toString();
    }

    public static String replaceAll(String s, String from, String to)
    {
        return replace(s, from, to, -1);
    }

    public static String removeSubstring(String s, String part)
    {
        return replace(s, part, "", -1);
    }

    /** Removes the prefix once, if present. */
    public static String removePrefix(String s, String prefix)
    {
        if (s == null || prefix == null || prefix.length() == 0 || !s.startsWith(prefix))
            return s;
        // Only one copy of the prefix is removed: removePrefix("//x", "/") gives "/x".
        return s.substring(prefix.length());
    }

    /** Removes the suffix once, if present. */
    public static String removeSuffix(String s, String suffix)
    {
        if (s == null || suffix == null || suffix.length() == 0 || !s.endsWith(suffix))
            return s;
        return s.substring(0, s.length() - suffix.length());
    }

    public static String stripPrefix(String s, String prefix)
    {
        return removePrefix(s, prefix);
    }

    public static String stripSuffix(String s, String suffix)
    {
        return removeSuffix(s, suffix);
    }

    public static String removeLeading(String s, String prefix)
    {
        return removePrefix(s, prefix);
    }

    public static String removeTrailing(String s, String suffix)
    {
        return removeSuffix(s, suffix);
    }

    public static String trimEnd(String s, String suffix)
    {
        return removeSuffix(s, suffix);
    }

    /** Removes every leading repeat of the text. */
    public static String trimLeading(String s, String prefix)
    {
        // An empty prefix would make the loop below run forever, so it returns the text as it is.
        if (prefix == null || prefix.length() == 0)
            return s;
        while (s != null && s.startsWith(prefix))
            s = s.substring(prefix.length());
        return s;
    }

    /** Removes every trailing repeat of the text. */
    public static String trimTrailing(String s, String suffix)
    {
        if (suffix == null || suffix.length() == 0)
            return s;
        // An empty suffix is refused above for the same reason, and every trailing repeat is cut
        // here: "x//" gives "x".
        while (s != null && s.endsWith(suffix))
            s = s.substring(0, s.length() - suffix.length());
        return s;
    }

    /** The text after the first occurrence of the separator; the whole text when it is missing. */
    public static String substringAfter(String s, String sep)
    {
        if (s == null || sep == null)
            return s;
        int i = s.indexOf(sep);
        // An empty separator is found at index 0, so the whole text comes back.
        return i < 0 ? s : s.substring(i + sep.length());
    }

    /** The text before the first occurrence of the separator; the whole text when it is missing. */
    public static String substringBefore(String s, String sep)
    {
        if (s == null || sep == null)
            return s;
        int i = s.indexOf(sep);
        return i < 0 ? s : s.substring(0, i);
    }

    public static String join(Object[] items, String sep)
    {
        // A null array gives an empty string rather than null.
        if (items == null)
            return "";
        return joinRange(items, sep, 0, items.length);
    }

    public static String join(String[] items, String sep)
    {
        return join((Object[]) items, sep);
    }

    public static String joinRange(Object[] items, String sep, int from, int to)
    {
        StringBuilder sb = new StringBuilder();
        // A to past the end is clamped to the array length, and a from at or past to gives an
        // empty string. Null items are printed as "null".
        for (int i = from; i < to && i < items.length; i++)
        {
            // The separator goes before every item in the range except the first.
            if (i > from)
                sb.append(sep);
            sb.append(items[i]);
        }
        return sb.toString();
    }

    public static String joinRange(String[] items, String sep, int from, int to)
    {
        return joinRange((Object[]) items, sep, from, to);
    }

    /** Index of the string in the array, or -1. */
    public static int indexOf(String[] items, String s, boolean caseSensitive)
    {
        if (items != null)
            for (int i = 0; i < items.length; i++)
                if (isEqual(items[i], s, caseSensitive))
                    return i;
        return -1;
    }

    /** Index of the first item that the text contains, or -1. */
    public static int indexOfContained(String[] items, String text, boolean ignoreCase)
    {
        if (items == null || text == null)
            return -1;
        // With ignoreCase, both sides are lower-cased before the containment test.
        String t = ignoreCase ? text.toLowerCase() : text;
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] == null)
                continue;
            // An empty item is contained in every text, so it matches as soon as it is reached.
            if (t.contains(ignoreCase ? items[i].toLowerCase() : items[i]))
                return i;
        }
        return -1;
    }

    /** A copy of the array without count items from index on. */
    public static String[] remove(String[] items, int index, int count)
    {
        // An out-of-range index or a count of 0 or less returns the same array object, not a copy.
        if (items == null || index < 0 || index >= items.length || count <= 0)
            return items;
        // The end is clamped to the array length. For example, with 5 items, index 3 and count 10,
        // end becomes 5 and the result keeps items 0 to 2.
        int end = Math.min(items.length, index + count);
        String[] out = new String[items.length - (end - index)];
        System.arraycopy(items, 0, out, 0, index);
        System.arraycopy(items, end, out, index, items.length - end);
        return out;
    }

    /** Whether the text holds characters outside printable ASCII, which the list format carries encoded. */
    public static boolean needsEncoding(String s)
    {
        if (s == null)
            return false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Control characters below 0x20, and everything above 0x7E including DEL and all
            // non-ASCII characters, count as needing encoding.
            if (c < 0x20 || c > 0x7E)
                return true;
        }
        return false;
    }

    public static boolean needsDecoding(String s)
    {
        // This uses the same test as needsEncoding.
        return needsEncoding(s);
    }

    /** Base64 of the UTF-8 bytes. */
    public static String encode(String s)
    {
        // The result uses the standard Base64 alphabet with padding.
        return s == null ? null : Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Escapes the XML/HTML special characters &amp; &lt; &gt; " '. */
    public static String escape(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reverses {@link #escape(String)}. */
    public static String unescape(String s)
    {
        if (s == null || s.indexOf('&') < 0)
            return s;
        // "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" rather than "<". "&apos;" is
        // accepted as well, although escape never writes it.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Trims and folds runs of white space into one blank. */
    public static String normalize(String s)
    {
        // The \s+ pattern also covers tabs and line breaks, so "a\t\n b" becomes "a b".
        return s == null ? null : s.trim().replaceAll("\\s+", " ");
    }

    /** Drops white space between XML tags and around the document. */
    public static String normalizeXml(String s)
    {
        // Only white space that lies directly between a ">" and the next "<" is removed. White
        // space inside text content stays.
        return s == null ? null : s.trim().replaceAll(">\\s+<", "><");
    }

    /** A secret for logs: the first two characters, the rest as '*' ("secret" -> "se****"); null stays null. */
    public static String mask(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
            sb.append(i < 2 ? s.charAt(i) : '*');
        return sb.toString();
    }

    public static String toDisplayString(Object o)
    {
        // A null value shows as an empty string rather than "null".
        return o == null ? "" : o.toString();
    }

    /**
     * Shortens a path for display to its first head and last tail segments with "..." between;
     * paths with no more segments than that are returned as they are.
     */
    public static String abbreviate(String path, int head, int tail)
    {
        if (path == null)
            return null;
        // The backslash is the separator only when the path has backslashes and no slashes. Mixed
        // paths are split on "/".
        char sep = path.indexOf('\\') >= 0 && path.indexOf('/') < 0 ? '\\' : '/';
        String[] parts = split(path, String.valueOf(sep));
        // For example, "/a/b/c/d/e" splits into "", "a", "b", "c", "d", "e", so the leading empty
        // part counts as a segment. With head 2 and tail 2, 6 parts is more than 5, and the result
        // is "/a/.../d/e".
        if (parts.length <= head + tail + 1)
            return path;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < head; i++)
            sb.append(parts[i]).append(sep);
        sb.append("...");
        for (int i = parts.length - tail; i < parts.length; i++)
            sb.append(sep).append(parts[i]);
        return sb.toString();
    }

    /** Whether two paths name the same place: case is ignored on Windows, and a trailing separator does not count. */
    public static boolean matchesPath(String a, String b, boolean windows)
    {
        if (a == null || b == null)
            return a == b;
        // Trailing slashes are removed first, then trailing backslashes. A single ending separator
        // of either kind therefore does not count, and "/" alone becomes empty.
        a = trimTrailing(trimTrailing(a, "/"), "\\");
        b = trimTrailing(trimTrailing(b, "/"), "\\");
        // On Windows, slashes and backslashes are treated alike and case is ignored. Elsewhere the
        // match is exact.
        if (windows)
            return a.replace('/', '\\').equalsIgnoreCase(b.replace('/', '\\'));
        return a.equals(b);
    }

    public static byte[] digest(byte[] data, int offset, int length, Digest algorithm)
    {
        try
        {
            // A new MessageDigest is made on every call, so calls share no digest state.
            MessageDigest md = MessageDigest.getInstance(algorithm.getAlgorithm());
            md.update(data, offset, length);
            return md.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            // The unchecked exception is thrown only when the runtime does not offer the named
            // algorithm.
            throw new IllegalStateException(e);
        }
    }

    /** MD5 digest of the bytes. */
    public static byte[] digest(byte[] data)
    {
        return digest(data, 0, data.length, Digest.MD5);
    }

    /** Lower-case hex SHA-256 of the UTF-8 text; null stays null. */
    public static String hash(String s)
    {
        if (s == null)
            return null;
        // The full UTF-8 byte form of the text is hashed, giving 32 bytes.
        byte[] d = digest(s.getBytes(StandardCharsets.UTF_8), 0, s.getBytes(StandardCharsets.UTF_8).length, Digest.SHA256);
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d)
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }

    public static int readString(byte[] b, int off, boolean big, String charset, StringBuffer out)
        throws UnsupportedEncodingException
    {
        // Passes through to ByteOrderUtils with the same arguments and returns its int result
        // unchanged.
        return ByteOrderUtils.readString(b, off, big, charset, out);
    }

    public static int writeString(String s, String charset, byte[] b, int off, boolean big)
        throws UnsupportedEncodingException
    {
        // Passes through to ByteOrderUtils with the same arguments and returns its int result
        // unchanged.
        return ByteOrderUtils.writeString(s, charset, b, off, big);
    }
}
