/*
 * Stand-in for the Mac native helper (JNI) that reads the data and resource forks of a file
 * through file references. Mac forks do not exist on this platform: isSupported is false and
 * every call throws.
 */
package com.ixdaria.afc.util;

import com.ixdaria.ani.util.ForkList;

public class ForkFileUtil
{
    public static final boolean isSupported = false;

    private static UnsupportedOperationException unavailable(String what)
    {
        return new UnsupportedOperationException("[ForkFileUtil." + what + "] Mac forks are not available on this platform");
    }

    public long getDataSize(String path) { throw unavailable("getDataSize"); }

    public long openFile(String path) { throw unavailable("openFile"); }

    public void getAllForks(String path, ForkList forks) { throw unavailable("getAllForks"); }

    public int read(long ref, byte[] data, int offset, int length) { throw unavailable("read"); }

    public long skip(long ref, long n) { throw unavailable("skip"); }

    public void closeFile(long ref) { throw unavailable("closeFile"); }
}
