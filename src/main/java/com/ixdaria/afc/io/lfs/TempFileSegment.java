/*
 * An offset and a length into the temp file, kept apart from the view range they serve.
 */
package com.ixdaria.afc.io.lfs;

/** Where the saved old bytes of a range lie in the temp file. */
final class TempFileSegment
{
    final long offset;
    final long length;

    TempFileSegment(long offset, long length)
    {
        this.offset = offset;
        this.length = length;
    }
}
