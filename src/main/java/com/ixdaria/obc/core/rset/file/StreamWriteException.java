/*
 * An IOException that marks a failure to write restored data locally; the restore loop rethrows it
 * instead of retrying.
 */
package com.ixdaria.obc.core.rset.file;

import java.io.IOException;

public final class StreamWriteException extends IOException
{
    public StreamWriteException(final String s) {
        super(s);
    }
}
