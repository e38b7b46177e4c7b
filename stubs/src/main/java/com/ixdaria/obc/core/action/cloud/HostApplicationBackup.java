/*
 * Stand-in base for the backup managers of backup sets bound to a host application (Exchange
 * Server, MySQL, Hyper-V, VMware, Oracle, Lotus Domino and Notes): those applications and their
 * backup interfaces are not on this platform, so the destination's job reports them unavailable.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.PoolTask;
import com.ixdaria.obc.core.profile.BackupSetType;

abstract class HostApplicationBackup implements PoolTask
{
    private final BackupSetType backupSet;
    private final BackupSetEvent event;
    private final String application;

    HostApplicationBackup(String application, BackupSetType backupSet, BackupSetEvent event)
    {
        this.application = application;
        this.backupSet = backupSet;
        this.event = event;
    }

    public void run()
    {
        event.fireLogErrorEvent("[" + getClass().getSimpleName() + "] " + application + " is not available on this platform: backup set '"
            + backupSet.getName() + "' (" + backupSet.getId() + ") not backed up.");
    }
}
