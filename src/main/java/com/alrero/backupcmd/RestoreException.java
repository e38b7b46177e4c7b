/*
 * Checked restore failure; startRestore throws it when the user interrupts parsing.
 */
package com.alrero.backupcmd;

public class RestoreException extends Exception
{
    public RestoreException(String s) { super(s); }
}
