/*
 * Adds nothing to BitMap and only gives the used-block map its own type.
 */
package com.ixdaria.ani.util;

/** The used-data blocks of a disk: a {@link BitMap}. */
public class DataMap extends BitMap
{
    public DataMap(int blockSize)
    {
        super(blockSize);
    }
}
