/*
 * IOException subtype marking delta work that was stopped, so a catch can tell cancellation apart
 * from DeltaException failures.
 */
package com.alrero.backupcmd;

import java.io.IOException;

/** The delta work on a file was stopped (the job stopped or the source aborted it). */
public class DeltaCancelledException extends IOException
{
    public DeltaCancelledException(String message)
    {
        super(message);
    }

    public DeltaCancelledException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
