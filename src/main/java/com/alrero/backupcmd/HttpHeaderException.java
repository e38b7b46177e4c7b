/*
 * IOException for a missing or rejected HTTP response header; its message starts with
 * [Http.HttpHeaderExpt].
 */
package com.alrero.backupcmd;

import java.io.IOException;

public final class HttpHeaderException extends IOException
{
    public HttpHeaderException()
    {
        this("Unknown exception");
    }

    public HttpHeaderException ( String sMessageIn )
    {
        super( "[Http.HttpHeaderExpt] " + sMessageIn );
    }
}
