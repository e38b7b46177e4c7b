package com.ixdaria.afc.util;

/** Byte packing of {@link ByteOrderUtils} under the name these callers use. */
public class BytePacker extends ByteOrderUtils
{
}
