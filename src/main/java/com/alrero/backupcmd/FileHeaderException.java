package com.alrero.backupcmd;

public class FileHeaderException extends FormatException
{
    public FileHeaderException()
    {
        // The no-argument form uses a fixed placeholder message rather than a localized one.
        super("Unspecified [FileHeader.Expt]");
    } // end constructor

    public FileHeaderException(String message)
    {
        super(message);
    } // end constructor
} // end class FileHeaderException
