package com.alrero.backupcmd;

public final class BackupStoppedException extends OracleSqlException
{
    private static final String message;

    public BackupStoppedException()
    {
        super(message);
    } // end constructor

    static
    {
        // The user-stop text is looked up once when the class loads.
        message = OracleDatabase.getRes().getMessage("BS_STOP_BY_USER");
    } // end static
} // end exception class BackupStoppedException
