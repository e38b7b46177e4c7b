package com.alrero.backupcmd;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Body of an HTTP POST request
 */
interface PostBody
{
    /**
     * Appears only in doPost's log lines.
     */
    public String getTypeCode();
    /**
     * Sent as Content-length, so it must equal the bytes writeTo writes.
     */
    public int getLength();
    public void writeTo(OutputStream oOSIn) throws IOException;
}
