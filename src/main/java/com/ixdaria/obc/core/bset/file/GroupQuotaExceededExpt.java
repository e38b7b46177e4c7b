/*
 * A FileExpt subclass with the usual three constructors; built without arguments its message is
 * the class name.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The quota of the user's group is exceeded.
 */
public class GroupQuotaExceededExpt extends FileExpt
{
    public GroupQuotaExceededExpt()
    {
        super("GroupQuotaExceededExpt");
    }

    public GroupQuotaExceededExpt(String message)
    {
        super(message);
    }

    public GroupQuotaExceededExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
