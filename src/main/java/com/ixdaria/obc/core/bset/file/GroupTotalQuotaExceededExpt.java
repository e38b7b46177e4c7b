/*
 * A FileExpt subclass, separate from GroupQuotaExceededExpt; built without arguments its message
 * is the class name, so the two stay distinguishable in logs.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The total quota of the user's group is exceeded.
 */
public class GroupTotalQuotaExceededExpt extends FileExpt
{
    public GroupTotalQuotaExceededExpt()
    {
        super("GroupTotalQuotaExceededExpt");
    }

    public GroupTotalQuotaExceededExpt(String message)
    {
        super(message);
    }

    public GroupTotalQuotaExceededExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
