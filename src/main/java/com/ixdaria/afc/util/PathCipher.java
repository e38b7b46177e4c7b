package com.ixdaria.afc.util;

/** {@link FileTimeRegistry} under the name these callers use. */
public class PathCipher extends FileTimeRegistry
{
}
