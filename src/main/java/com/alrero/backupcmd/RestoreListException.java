/*
 * Checked error raised when a listing reply has an unexpected tag; the no-argument form gives a
 * fixed message.
 */
package com.alrero.backupcmd;

public final class RestoreListException extends Exception
{
    public RestoreListException() { super("Unspecified [RestoreListCmd.Expt]"); }
    public RestoreListException(String s) { super(s); }
}
