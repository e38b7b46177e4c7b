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

    public final boolean isConfirmOverwrite()
    {
        return confirmOverwrite;
    }

    public final void setConfirmOverwrite(boolean confirmOverwrite)
    {
        this.confirmOverwrite = confirmOverwrite;
    }
}
