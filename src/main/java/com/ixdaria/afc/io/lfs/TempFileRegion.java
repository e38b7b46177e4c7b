/*
 * Pairs a range of the frozen view with the TempFileSegment that holds its old bytes; describe
 * adds that segment's temp-file offset.
 */
package com.ixdaria.afc.io.lfs;

/** A range whose old bytes were saved to the temp file before the original changed. */
final class TempFileRegion extends ReadRegion
{
    final TempFileSegment segment;

    TempFileRegion(long startIndex, long endIndex, TempFileSegment segment)
    {
        super(startIndex, endIndex);
        this.segment = segment;
    }

    String describe()
    {
        return "temp " + startIndex + ".." + endIndex + " @" + segment.offset;
    }
}
