package com.ixdaria.obc.core.rset.file;

/**
 * Settings of one restore run that its location tables share: whether an existing target (a
 * database, a storage group) may only be overwritten after the user confirmed it.
 */
public class RestoreSession
{
    private boolean confirmOverwrite = false;

    public RestoreSession()
    {
    }

    private boolean restoreToOriginal = true;

    /** True when files go back to where they were backed up from. */
    public final boolean isRestoreToOriginal()
    {
        return restoreToOriginal;
    }

    /** True when files go to another location than the original one. */
    public final boolean isRestoreToAlternate()
    {
        return !restoreToOriginal;
    }

    public final void setRestoreToOriginal(boolean restoreToOriginal)
    {
        this.restoreToOriginal = restoreToOriginal;
    }

    public final boolean isConfirmOverwrite()
    {
        return confirmOverwrite;
    }

    public final void setConfirmOverwrite(boolean confirmOverwrite)
    {
        this.confirmOverwrite = confirmOverwrite;
    }
}
