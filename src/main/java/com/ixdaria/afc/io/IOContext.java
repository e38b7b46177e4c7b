package com.ixdaria.afc.io;

/** The local file access of {@link IOHandler} under the name these callers use. */
public class IOContext extends IOHandler
{
}
