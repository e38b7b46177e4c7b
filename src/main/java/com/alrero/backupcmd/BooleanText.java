/*
 * Turns a boolean into the capitalized words Yes or No.
 */
package com.alrero.backupcmd;

/**
 * A yes/no setting as the log shows it.
 */
public final class BooleanText
{
    private BooleanText()
    {
    }

    public static String toText(boolean value)
    {
        return value ? "Yes" : "No";
    }
}
