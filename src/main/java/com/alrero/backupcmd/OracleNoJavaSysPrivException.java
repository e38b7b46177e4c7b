package com.alrero.backupcmd;

public final class OracleNoJavaSysPrivException extends OracleSqlException
{
    private static final String message;

    public OracleNoJavaSysPrivException()
    {
        super(message);
    } // end constructor

    static
    {
        // The message is resolved once at class load and shared by every instance.
        message = OracleDatabase.getRes().getMessage("ORA_NO_JAVA_SYS_PRIV");
    } // end static
} // end exception class OracleNoJavaSysPrivException
