/*
 * A PostBody that writes a fixed byte array in one call and reports its length; the client
 * argument is not stored.
 */
package com.alrero.backupcmd;

import java.io.IOException;
import java.io.OutputStream;

/**
 * POST body held in a byte array.
 */
final class BytePostBody implements PostBody
{
    private final byte[] data;

    public BytePostBody(HttpClient client, byte[] data)
    {
        // Null data becomes an empty body of length 0.
        this.data = data == null ? new byte[0] : data;
    }

    /**
     * Shown as "1" in doPost's log lines.
     */
    public final String getTypeCode() { return "1"; }

    public final int getLength() { return data.length; }

    public final void writeTo(OutputStream out) throws IOException
    {
        out.write(data);
    }
}
