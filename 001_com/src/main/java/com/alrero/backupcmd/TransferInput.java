package com.alrero.backupcmd;

import java.io.InputStream;

/**
 * The stream a backup file is uploaded from, with what it counted: the checksum of the source
 * data, the source bytes read and the bytes handed on.
 */
public abstract class TransferInput extends InputStream
{
    /** Checksum (hex MD5) of the source data read so far. */
    public abstract String getChecksum();

    /** Source bytes read so far. */
    public abstract long getBytes();

    /** Bytes handed to the reader so far. */
    public abstract long getCount();
}
