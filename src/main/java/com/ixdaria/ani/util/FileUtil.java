package com.ixdaria.ani.util;

/** The file helpers of {@link com.ixdaria.afc.util.FileUtil} for the native listings of this package. */
public class FileUtil extends com.ixdaria.afc.util.FileUtil
{
}
