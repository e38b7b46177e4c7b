/*
 * Turns stored file names back into local text by collecting runs of "%XX" escapes as bytes and
 * decoding each run as UTF-8. It also creates placeholder entries on disk: a folder, or an empty
 * file.
 */
package com.ixdaria.afc.util;

/**
 * File and path operations of {@link FileUtil} under the name these callers use, plus the file-name
 * escapes of restored entries.
 */
public class NameDecoder extends FileUtil
{
    /**
     * Turns a stored file name into its local form: "%XX" escapes (UTF-8 bytes, as the list format
     * writes characters a file name cannot hold) are resolved; other text is kept.
     */
    public static String decodeName(String name)
    {
        // A name with no '%' is returned as the same object, with no copying.
        if (name == null || name.indexOf('%') < 0)
            return name;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(name.length());
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // An escape needs two hex digits after the '%'. A '%' near the end, or one followed by
            // non-hex text such as "%4g", is kept as literal text.
            if (c == '%' && i + 2 < name.length() + 0 && isHex(name.charAt(i + 1)) && isHex(name.charAt(i + 2)))
            {
                // Bytes from consecutive escapes build up in out, so a character encoded in
                // several bytes is decoded as one whole sequence rather than byte by byte.
                out.write(Integer.parseInt(name.substring(i + 1, i + 3), 16));
                i += 2;
                continue;
            }
            // Pending bytes must be decoded before a literal character is appended, or the text
            // would come out in the wrong order. For example, "a%20b" flushes the single escaped
            // byte when 'b' is reached and gives "a b".
            flush(out, sb);
            sb.append(c);
        }
        // This flushes any escapes at the very end of the name.
        flush(out, sb);
        return sb.toString();
    }

    public static String decode(String name)
    {
        return decodeName(name);
    }

    private static boolean isHex(char c)
    {
        return Character.digit(c, 16) >= 0;
    }

    private static void flush(java.io.ByteArrayOutputStream out, StringBuilder sb)
    {
        if (out.size() > 0)
        {
            sb.append(new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            out.reset();
        }
    }

    /** Creates an entry of the given file system object type: a folder for 0, else an empty file. */
    public static boolean createLink(byte type, String path)
    {
        java.io.File f = new java.io.File(path);
        if (type == 0)
            return mkdirs(f);
        try
        {
            // createNewFile returns false when the path already exists. The exists check then
            // turns that case into success, whatever kind of entry is already there.
            return f.createNewFile() || f.exists();
        }
        catch (java.io.IOException e)
        {
            return false;
        }
    }
}
