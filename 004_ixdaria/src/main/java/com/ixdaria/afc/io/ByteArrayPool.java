package com.ixdaria.afc.io;

/** A {@link BufferPool} whose acquire is called borrow. */
public class ByteArrayPool extends BufferPool
{
    public static final ByteArrayPool SHARED = new ByteArrayPool(4);

    public ByteArrayPool(int maxIdle)
    {
        super(maxIdle);
    }

    public byte[] borrow(int size)
    {
        return acquire(size);
    }
}
