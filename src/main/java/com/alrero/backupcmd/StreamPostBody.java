/*
 * Adapts a BinaryPropertyFile to PostBody for postStream: the length is its serialized size, and
 * its bytes come from its own writeTo.
 */
package com.alrero.backupcmd;

import java.io.IOException;
import java.io.OutputStream;

final class StreamPostBody implements PostBody
{
    private BinaryPropertyFile oContent = null;

    public StreamPostBody(HttpClient oDefaultHttpClientIn, BinaryPropertyFile oContentIn)
    {
        oContent = oContentIn;
    }

    public final String getTypeCode() { return "2"; }

    /**
     * Null content gives length 0 and writes nothing, so the request goes out with an empty body.
     */
    public final int getLength() { return oContent == null? 0 : oContent.getSerializedSize(); }

    public final void writeTo(OutputStream oOSIn) throws IOException
    {
        if ( oContent != null && oOSIn != null )
        {
            oContent.writeTo(oOSIn);
        }
    }
}
