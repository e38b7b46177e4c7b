/*
 * Restore exception for an aborted command; catching RestoreException also catches it.
 */
package com.alrero.backupcmd;

public final class CmdAbortException extends RestoreException
{
    public CmdAbortException(String s) { super(s); }
}
