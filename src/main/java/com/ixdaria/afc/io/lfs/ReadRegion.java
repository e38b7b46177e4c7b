/*
 * Base of the two kinds of range in a read plan; each subclass says where the bytes come from and
 * describes itself as text.
 */
package com.ixdaria.afc.io.lfs;

/** A byte range (both ends inclusive) of a frozen file view and where its bytes are read from. */
abstract class ReadRegion
{
    /**
     * Both ends inclusive: 0..9 covers ten bytes.
     */
    final long startIndex;
    final long endIndex;

    ReadRegion(long startIndex, long endIndex)
    {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    abstract String describe();
}
