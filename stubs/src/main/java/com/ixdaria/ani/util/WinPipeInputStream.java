/*
 * Stand-in for the input side of a Windows named pipe (read through the native WindowsUtil).
 * On this platform every read fails with an IOException.
 */
package com.ixdaria.ani.util;

import java.io.IOException;
import java.io.InputStream;

public class WinPipeInputStream extends InputStream
{
    private final WinPipe pipe;

    public WinPipeInputStream(WinPipe pipe)
    {
        this.pipe = pipe;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n <= 0 ? -1 : b[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (pipe.closed)
            return -1;
        return WinPipe.windowsUtil.readPipe(pipe.handle, b, off, len);
    }

    public void close()
    {
        pipe.close();
    }
}
