package com.ixdaria.afc.util;

/** Path name helpers of {@link FileUtil} under the name these callers use. */
public class PathNames extends FileUtil
{
}
