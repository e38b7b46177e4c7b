/*
 * Holds flags for one restore run that callers set and read; no method checks how they combine.
 * restoreToOriginal starts true and restoreToAlternate false, and their setters are independent,
 * so clearing one does not set the other. setDestination stores only two flags derived from the
 * destination's class, not the destination itself.
 */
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

    private boolean restoreToAlternate = false;

    /** True when files go to another location that the application knows (not a raw restore). */
    public final boolean isRestoreToAlternate()
    {
        return restoreToAlternate;
    }

    public final void setRestoreToAlternate(boolean restoreToAlternate)
    {
        this.restoreToAlternate = restoreToAlternate;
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

    private boolean local = false;
    private boolean cloud = false;

    /** Where the files come from: a local-disk destination (local) or another storage destination (cloud). */
    public final void setDestination(com.ixdaria.obx.cxp.cloud.AbstractDestination destination)
    {
        // Example: a LocalDestination gives local true and cloud false, any other destination
        // gives local false and cloud true, and null gives both false because instanceof is false
        // on null.
        local = destination instanceof com.ixdaria.obx.cxp.cloud.LocalDestination;
        cloud = destination != null && !local;
    }

    public boolean isLocal()
    {
        return local;
    }

    public final boolean isCloud()
    {
        return cloud;
    }
}
