/*
 * IOException subtype for delta generation that failed because checksums or data could not be
 * read, optionally with a cause.
 */
package com.alrero.backupcmd;

import java.io.IOException;

/** The in-file delta of a file could not be made (its checksums or data could not be read). */
public class DeltaException extends IOException
{
    public DeltaException(String message)
    {
        super(message);
    }

    public DeltaException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
