/*
 * A stream that is already a BufferedInputStream comes back as is, whatever its buffer size, so
 * wrapping twice adds no second layer.
 */
package com.alrero.backupcmd;

import java.io.BufferedInputStream;
import java.io.InputStream;

/** Wraps a source stream for the delta engine's many small reads: a 64 KiB buffer in front of it. */
public final class InputStreamWrapper
{
    private InputStreamWrapper()
    {
    }

    public static InputStream wrap(InputStream in)
    {
        return in instanceof BufferedInputStream ? in : new BufferedInputStream(in, 65536);
    }
}
