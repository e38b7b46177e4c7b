/*
 * Stops an owning OracleDatabase's run. Any event, a cancel or a finish sets the owner's stopped
 * flag and, while the owner's worker thread is still alive, destroys its process.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.event.JobEventAdapter;

final class ProcessStopListener extends JobEventAdapter
{
    private final OracleDatabase owner;

    ProcessStopListener(OracleDatabase owner)
    {
        this.owner = owner;
    }

    public final void onEvent(EventMessage message)
    {
        this.onCancel();
    }

    public final void onCancel()
    {
        OracleDatabase.setStopped(this.owner, true);
        // getProcess is reached only while the worker thread is alive, and that thread must be
        // non-null by the time any event arrives.
        if (OracleDatabase.getWorkerThread(this.owner).isAlive())
        {
            OracleDatabase.getProcess(this.owner).destroy();
        } // end if

        return;
    } // end method onCancel

    public final void onFinish()
    {
        OracleDatabase.setStopped(this.owner, true);
        if (OracleDatabase.getWorkerThread(this.owner).isAlive())
        {
            OracleDatabase.getProcess(this.owner).destroy();
        } // end if

        return;
    } // end method onFinish
} // end class ProcessStopListener
