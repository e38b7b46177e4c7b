package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;

/**
 * Passes job event messages to the owner's logger as plain text. Start events are ignored.
 */
final class LogEventAdapter extends EventListenerBase
{
    private final CommandRunner owner;

    LogEventAdapter(CommandRunner var1)
    {
        this.owner = var1;
    }

    public final void onInfo(EventMessage var1)
    {
        String var2 = var1.toString();
        if (this.owner.logger != null)
        {
            this.owner.logger.info(var2);
        } // end if

        return;
    } // end method onInfo

    public final void onStart()
    {
        return;
    } // end method onStart

    public final void onError(EventMessage var1)
    {
        String var2 = var1.toString();
        if (this.owner.logger != null)
        {
            this.owner.logger.error(var2);
            // The error flag is only raised when a logger exists. With no logger, an error event
            // leaves errorOccurred unchanged.
            this.owner.errorOccurred = true;
        } // end if

        return;
    } // end method onError
} // end class LogEventAdapter
