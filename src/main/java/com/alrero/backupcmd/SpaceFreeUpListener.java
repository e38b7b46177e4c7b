/*
 * Forwards job warnings and errors to the base listener after flagging them on the owning
 * SpaceFreeUpManager, whose end-of-run summary message and log level depend on those flags.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.JobEvent;

public final class SpaceFreeUpListener extends JobEventListener
{
    private final SpaceFreeUpManager owner;

    public SpaceFreeUpListener(SpaceFreeUpManager manager, LogManager jobManager, JobHandle handle, String type)
    {
        super(jobManager, handle, type);
        this.owner = manager;
    }

    public final void warnEvent(JobEvent e)
    {
        SpaceFreeUpManager.markWarning(this.owner, true);
        super.warnEvent(e);
    }

    public final void errorEvent(JobEvent e)
    {
        SpaceFreeUpManager.markError(this.owner, true);
        super.errorEvent(e);
    }
}
