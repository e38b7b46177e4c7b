/*
 * Exception type only: both constructors pass message and optional cause straight to FileExpt and
 * add no state.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.bset.file.FileExpt;

/** Sending a file's data to the destination failed part way; the task retries the file. */
public class TransferExpt extends FileExpt
{
    public TransferExpt(String message)
    {
        super(message);
    }

    public TransferExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
