package com.ixdaria.afc.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes through a {@link StreamControl} (bandwidth limit / stop). */
public class ControlledOutputStream extends FilterOutputStream
{
    private final StreamControl control;

    public ControlledOutputStream(OutputStream out, StreamControl control)
    {
        super(out);
        this.control = control;
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        if (control != null)
            control.transferred(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        if (control != null)
            control.transferred(len);
    }
}
