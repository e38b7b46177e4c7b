/*
 * Checked exception of the settings tree: postRead and read declare it, and copy wraps it in a
 * SettingRuntimeException. The nested InvalidValueTypeExpt narrows it to a value of the wrong
 * type.
 */
package com.ixdaria.afc.cxp;

/** A setting could not be read into its key (see Key.postRead). */
public class SettingException extends CxpException
{
    public SettingException()
    {
    }

    public SettingException(String message)
    {
        super(message);
    }

    public SettingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /** A value does not have the type the key reads it as. */
    public static class InvalidValueTypeExpt extends SettingException
    {
        public InvalidValueTypeExpt(String message)
        {
            super(message);
        }
    }
}
