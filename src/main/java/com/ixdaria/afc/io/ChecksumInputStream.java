/*
 * Passes reads through and updates the given checksum with every byte read or skipped, for the
 * caller to query afterwards.
 */
package com.ixdaria.afc.io;

import java.io.InputStream;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

/** Keeps a checksum of the bytes read (java.util.zip). */
public class ChecksumInputStream extends CheckedInputStream
{
    public ChecksumInputStream(InputStream in, Checksum checksum)
    {
        super(in, checksum);
    }
}
