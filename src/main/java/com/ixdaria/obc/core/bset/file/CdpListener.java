/*
 * An empty abstract base; the protected constructor lets only subclasses be made, and
 * EventListener marks them as listeners.
 */
package com.ixdaria.obc.core.bset.file;

import java.util.EventListener;

/**
 * Base of the listeners registered on the CDP change notifier (a BackupFileEvent); events are
 * delivered to the subclass's public handler methods by name.
 */
public abstract class CdpListener implements EventListener
{
    protected CdpListener()
    {
    }
}
