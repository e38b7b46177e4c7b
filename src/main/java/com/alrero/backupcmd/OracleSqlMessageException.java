package com.alrero.backupcmd;

public final class OracleSqlMessageException extends OracleSqlException
{
    /**
     * Carries a caller-supplied message instead of a fixed resource text.
     */
    public OracleSqlMessageException(String var1)
    {
        super(var1);
    } // end constructor
} // end exception class OracleSqlMessageException
