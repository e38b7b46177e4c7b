package com.alrero.backupcmd;

/**
 * A command step was stopped (e.g. the user interrupted the restore).
 */
public class CmdException extends Exception
{
    public CmdException(String message)
    {
        super(message);
    }
}
