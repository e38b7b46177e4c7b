/*
 * IOException subtype with message and cause forms, thrown when a delta exceeds the set's size
 * ratio.
 */
package com.alrero.backupcmd;

import java.io.IOException;

/** The delta grew past the set's maximum ratio of the new file's size; the file goes up whole. */
public class DeltaRatioExceededException extends IOException
{
    public DeltaRatioExceededException(String message)
    {
        super(message);
    }

    public DeltaRatioExceededException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
