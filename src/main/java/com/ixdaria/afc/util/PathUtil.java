package com.ixdaria.afc.util;

/** File and path operations of {@link FileUtil} under the name these callers use. */
public class PathUtil extends FileUtil
{
}
