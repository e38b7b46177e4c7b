package com.ixdaria.obc.core.bset.file;

/**
 * The file to stage already exists in the staging area.
 */
public class StgFileAlreadyExistsExpt extends FileExpt
{
    public StgFileAlreadyExistsExpt()
    {
        super("StgFileAlreadyExistsExpt");
    }

    public StgFileAlreadyExistsExpt(String message)
    {
        super(message);
    }

    public StgFileAlreadyExistsExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
