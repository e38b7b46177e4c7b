/*
 * Turns line events into message callbacks: subclasses implement the three abstract hooks, and the
 * final listener methods pass on each event's source and content.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.LineEvent;
import com.ixdaria.afc.event.MessageEvent;

/**
 * A listener of a command's output that takes each line as a message: output lines as info
 * messages, error lines as errors, and the end of the command as done.
 */
public abstract class LineMessageHandler extends EventListenerBase
{
    protected LineMessageHandler()
    {
    }

    public abstract void onInfoMessage(MessageEvent event);

    public abstract void onError(MessageEvent event);

    public abstract void onDone();

    public final void logInfoEvent(LineEvent e)
    {
        onInfoMessage(new MessageEvent(e.getSource(), e.getContent()));
    }

    public final void logWarnEvent(LineEvent e)
    {
        // Error-output lines arrive as warn events and are passed on as errors.
        onError(new MessageEvent(e.getSource(), e.getContent()));
    }

    public final void onFinish()
    {
        onDone();
    }
}
