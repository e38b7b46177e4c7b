/*
 * Turns a boolean into the lowercase words true or false.
 */
package com.alrero.backupcmd;

/** Writes a flag into a log message. */
public final class BooleanFormatter
{
    private BooleanFormatter()
    {
    }

    public static String format(boolean value)
    {
        return value ? "true" : "false";
    }
}
