/*
 * Decompresses GZIP data with a 64 KB input buffer. The constructor reads the GZIP header, so
 * non-GZIP input fails at construction.
 */
package com.ixdaria.afc.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Reads GZIP data (java.util.zip). */
public class GzipInputStream extends GZIPInputStream
{
    public GzipInputStream(InputStream in) throws IOException
    {
        super(in, 65536);
    }
}
