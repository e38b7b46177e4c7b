/*
 * Stand-in for the Unix native helper (JNI) that opens and reads files without touching their
 * access times. The library is not used here: isSupported is false, so callers read with plain
 * Java streams, and getInstance() fails.
 */
package com.ixdaria.ani.util.nix;

public class NixUtil
{
    public static final boolean isSupported = false;

    private NixUtil()
    {
    }

    public static NixUtil getInstance()
    {
        throw new UnsupportedOperationException("[NixUtil] native file helper is not available on this platform");
    }

    public NixFileHandle openFile(String path) { throw new UnsupportedOperationException("openFile"); }

    public int read(NixFileHandle handle, byte[] data, int offset, int length) { throw new UnsupportedOperationException("read"); }

    public long skip(NixFileHandle handle, long n) { throw new UnsupportedOperationException("skip"); }

    public void closeFile(NixFileHandle handle) { throw new UnsupportedOperationException("closeFile"); }
}
