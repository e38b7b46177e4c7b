/*
 * Stand-in for the Windows native helper (JNI) that WinPipe uses to read and close named-pipe
 * handles. No such handles exist on this platform: reads fail and closing does nothing.
 */
package com.ixdaria.ani.util;

import java.io.IOException;

public class WindowsUtil
{
    public static final boolean isSupported = false;

    public int readPipe(long handle, byte[] buf, int off, int len) throws IOException
    {
        throw new IOException("[WindowsUtil.readPipe] named pipes are not available on this platform");
    }

    public void closeHandle(long handle)
    {
    }
}
