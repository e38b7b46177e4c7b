package com.alrero.backupcmd;

public final class OracleSqlMessageException extends OracleSqlException
{
    /**
     * Carries a caller-supplied message instead of a fixed resource text.
     */
    public OracleSqlMessageException(String message)
    {
        super(message);
    } // end constructor
} // end exception class OracleSqlMessageException
