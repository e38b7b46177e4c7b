/*
 * Keeps a size given by the caller beside UserInputStream's read counters; the size is only
 * stored, never compared with what is read.
 */
package com.ixdaria.afc.io;

import java.io.InputStream;

/** A {@link UserInputStream} whose full size is known in advance. */
public class SizedInputStream extends UserInputStream
{
    private final long size;

    public SizedInputStream(InputStream in, long size)
    {
        super(in);
        this.size = size;
    }

    public long getSize()
    {
        return size;
    }
}
