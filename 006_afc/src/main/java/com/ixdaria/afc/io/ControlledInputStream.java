package com.ixdaria.afc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads through a {@link StreamControl} (bandwidth limit / stop). */
public class ControlledInputStream extends FilterInputStream
{
    private final StreamControl control;

    public ControlledInputStream(InputStream in, StreamControl control)
    {
        super(in);
        this.control = control;
    }

    @Override
    public int read() throws IOException
    {
        int b = in.read();
        if (b >= 0 && control != null)
            control.transferred(1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0 && control != null)
            control.transferred(n);
        return n;
    }
}
