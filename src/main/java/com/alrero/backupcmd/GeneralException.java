/*
 * Checked exception with a message, falling back to a fixed generic text.
 */
package com.alrero.backupcmd;

public class GeneralException extends Exception
{
    public GeneralException()
    {
        super("unspecified error");
    }

    public GeneralException(String string)
    {
        super(string);
    }
}
