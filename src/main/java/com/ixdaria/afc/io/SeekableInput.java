/*
 * Declares only moving the read position; RandomAccessInput adds the reads.
 */
package com.ixdaria.afc.io;

import java.io.IOException;

/** An input that can move its read position. */
public interface SeekableInput
{
    void seek(long position) throws IOException;
}
