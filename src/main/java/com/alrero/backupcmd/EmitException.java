/*
 * IOException subtype for a delta unit that could not be written, with message and cause forms.
 */
package com.alrero.backupcmd;

import java.io.IOException;

/** A unit of the delta could not be written (the delta is corrupt). */
public class EmitException extends IOException
{
    public EmitException(String message)
    {
        super(message);
    }

    public EmitException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
