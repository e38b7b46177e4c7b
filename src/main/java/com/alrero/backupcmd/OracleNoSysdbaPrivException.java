package com.alrero.backupcmd;

public final class OracleNoSysdbaPrivException extends OracleSqlException
{
    private static final String message;

    public OracleNoSysdbaPrivException()
    {
        super(message);
    } // end constructor

    static
    {
        // The message is resolved once at class load and shared by every instance.
        message = OracleDatabase.getRes().getMessage("ORA_NO_SYSDBA_PRIV");
    } // end static
} // end exception class OracleNoSysdbaPrivException
