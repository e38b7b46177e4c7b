package com.alrero.backupcmd;

public final class OracleNotArchivedLogModeException extends OracleSqlException
{
    private static final String message;

    public OracleNotArchivedLogModeException()
    {
        super(message);
    } // end constructor

    static
    {
        // The message is resolved once at class load, so every instance reports identical text.
        message = OracleDatabase.getRes().getMessage("ORA_NOT_ARCHIVED_LOG_MODE");
    } // end static
} // end exception class OracleNotArchivedLogModeException
