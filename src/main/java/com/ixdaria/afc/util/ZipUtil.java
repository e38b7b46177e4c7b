/*
 * Writes a single file into a new ZIP archive as one deflated entry, through buffered streams that
 * the try-with-resources closes.
 */
package com.ixdaria.afc.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** ZIP helpers (java.util.zip). */
public class ZipUtil
{
    private ZipUtil()
    {
    }

    /** Writes the file into a new ZIP archive as one entry of the given name. */
    public static void zip(File source, File zipFile, String entryName) throws IOException
    {
        // Closing the ZipOutputStream finishes the archive, so no separate finish call is needed;
        // an existing zipFile is overwritten.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
             InputStream in = new BufferedInputStream(new FileInputStream(source)))
        {
            ZipEntry e = new ZipEntry(entryName);
            // The entry keeps the source's modification time.
            e.setTime(source.lastModified());
            out.putNextEntry(e);
            in.transferTo(out);
            out.closeEntry();
        }
    }
}
