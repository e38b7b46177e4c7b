/*
 * Routes a runner's event messages to its logger: info text goes to info and error text to error,
 * each skipped when the runner has no logger, and onStart does nothing.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;

final class LogEventAdapter extends EventListenerBase
{
    private final CommandRunner owner;

    LogEventAdapter(CommandRunner owner)
    {
        this.owner = owner;
    }

    public final void onInfo(EventMessage message)
    {
        String text = message.toString();
        if (this.owner.logger != null)
        {
            this.owner.logger.info(text);
        } // end if

        return;
    } // end method onInfo

    public final void onStart()
    {
        return;
    } // end method onStart

    public final void onError(EventMessage message)
    {
        String text = message.toString();
        if (this.owner.logger != null)
        {
            this.owner.logger.error(text);
        } // end if
        // Set even without a logger, so the runner records the failure regardless.
        this.owner.errorOccurred = true;

        return;
    } // end method onError
} // end class LogEventAdapter
