/*
 * Checked exception raised when no console command exists for the platform; messageKey names its
 * localized message.
 */
package com.alrero.backupcmd;

public final class OracleCommandNotSupportedException extends Exception
{
    public static String messageKey = "ORA_COMMAND_NOT_SUPPORT";

    public OracleCommandNotSupportedException(String message)
    {
        super(message);
    } // end constructor
} // end exception class OracleCommandNotSupportedException
