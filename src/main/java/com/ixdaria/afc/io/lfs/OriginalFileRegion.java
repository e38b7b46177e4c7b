/*
 * Marks a range of the frozen view whose bytes are still read from the original file; it adds only
 * its debug text to ReadRegion.
 */
package com.ixdaria.afc.io.lfs;

/** A range still read from the original file, which has not changed there. */
final class OriginalFileRegion extends ReadRegion
{
    OriginalFileRegion(long startIndex, long endIndex)
    {
        super(startIndex, endIndex);
    }

    String describe()
    {
        return "original " + startIndex + ".." + endIndex;
    }
}
