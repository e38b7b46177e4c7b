/*
 * Unchecked settings error: copy wraps a failed read in it, and Key's subKeyNotFound returns its
 * nested ElementNotFoundExpt when getSubKeys finds no sub-key of an ID.
 */
package com.ixdaria.afc.cxp;

/** An unchecked error of the settings tree. */
public class SettingRuntimeException extends RuntimeException
{
    public SettingRuntimeException(String message)
    {
        super(message);
    }

    public SettingRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /** A sub-key that was asked for is not there. */
    public static class ElementNotFoundExpt extends SettingRuntimeException
    {
        public ElementNotFoundExpt(String message)
        {
            super(message);
        }
    }
}
