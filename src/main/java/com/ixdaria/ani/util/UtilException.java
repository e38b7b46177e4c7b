/*
 * The I/O exception type of the file helpers. Two subclasses let callers catch a wrong GZIP format
 * or a missing encryption key apart from other failures.
 */
package com.ixdaria.ani.util;

import java.io.IOException;

/** An I/O failure of the file helpers. */
public class UtilException extends IOException
{
    public UtilException()
    {
        // Both subclasses extend this type, so a catch of UtilException or IOException also
        // catches them.
        super();
    }

    public UtilException(String message)
    {
        super(message);
    }

    public UtilException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /** The data is not in GZIP format (corrupt or encrypted with another key). */
    public static class NotInGZIPFormatException extends UtilException
    {
        public NotInGZIPFormatException()
        {
            // The no-argument form always carries the fixed message NotInGZipFormat.
            super("NotInGZipFormat");
        }

        public NotInGZIPFormatException(String message)
        {
            super(message);
        }
    }

    /** The data needs a further encryption key (the message names the backup job). */
    public static class NeedMoreKeyException extends UtilException
    {
        public NeedMoreKeyException(String message)
        {
            super(message);
        }
    }
}
