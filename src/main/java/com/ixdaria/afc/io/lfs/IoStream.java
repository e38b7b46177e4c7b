package com.ixdaria.afc.io.lfs;

import java.io.Closeable;

/** A stream of the logged file system (input or output) that is closed through it. */
public interface IoStream extends Closeable
{
}
