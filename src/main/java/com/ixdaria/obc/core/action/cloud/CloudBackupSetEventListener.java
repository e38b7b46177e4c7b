/*
 * Forwards an interruption to every destination job of its owning command. A source whose string
 * form is SCHEDULER fires the scheduler-interrupt event on each destination's event; any other
 * source fires the user-interrupt event. run() attaches one instance to every destination event
 * and detaches it once the pool drains.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.InterruptSource;

import java.util.Iterator;

final class CloudBackupSetEventListener extends BackupSetEventAdapter
{
    private final CloudBackupSetCommand owner;

    CloudBackupSetEventListener(CloudBackupSetCommand owner)
    {
        this.owner = owner;
    }

    public final synchronized void onInterrupted(InterruptSource source)
    {
        String sourceName = source.toString();
        Iterator iterator = this.owner.destinationJobs.iterator();

        while (iterator.hasNext())
        {
            CloudTaskContext context = (CloudTaskContext) iterator.next();
            if ("SCHEDULER".equals(sourceName))
            {
                context.getBackupSetEvent().fireInterruptedBySchedulerEvent(sourceName);
            }
            else
            {
                context.getBackupSetEvent().fireInterruptedByUserEvent(sourceName);
            }
        }

    }
}
