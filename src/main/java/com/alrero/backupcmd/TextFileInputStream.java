/*
 * Reads a whole text file into memory, decodes it with the named charset and serves it re-encoded
 * as UTF-8 from a byte-array stream.
 */
package com.alrero.backupcmd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A text file read in its own character set and handed on as UTF-8; the length is that of the
 * converted text.
 */
public final class TextFileInputStream extends ByteArrayInputStream
{
    private TextFileInputStream(byte[] data)
    {
        super(data);
    }

    public static TextFileInputStream open(String path, String charset) throws IOException
    {
        byte[] raw = Files.readAllBytes(new File(path).toPath());
        // An unknown or illegal charset name makes Charset.forName throw before anything is
        // returned.
        String text = new String(raw, Charset.forName(charset));
        return new TextFileInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Length of the converted text in bytes. */
    public final long getLength()
    {
        // count is the full buffer length fixed at construction; reading moves pos but never
        // changes this value.
        return count;
    }
}
