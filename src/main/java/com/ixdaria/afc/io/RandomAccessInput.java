/*
 * Joins SeekableInput's seek with buffered reads, a total length and close, so a caller can read
 * any byte range.
 */
package com.ixdaria.afc.io;

import java.io.IOException;

/** Random read access to a file or disk image. */
public interface RandomAccessInput extends SeekableInput
{
    int read(byte[] b, int off, int len) throws IOException;

    long length() throws IOException;

    void close() throws IOException;
}
