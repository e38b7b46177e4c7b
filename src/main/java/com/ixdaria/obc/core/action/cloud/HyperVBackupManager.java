/*
 * Files a Hyper-V set's virtual machines into one destination run's backup entries without any
 * VSS: the backup option and VSS object are always null, and the backup path is ignored.
 * collectBackupFiles adds a root node for each machine the handler lists. It then files each of
 * that machine's files under a path built from the machine name and the file's place below the
 * machine's folder.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.Interruptible;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.HyperVBackupSet;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * The backup of a Microsoft Hyper-V set to one destination: each virtual machine the set selects
 * is backed up under its name with its configuration and disk files; a later run sends what
 * changed.
 */
final class HyperVBackupManager extends AbstractBackupCmd implements Interruptible
{
    private final HyperVBackupSet handler;

    HyperVBackupManager(Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId,
        CloudBackupSetCommand command, AbstractDestination destination) throws IOException
    {
        // A null or empty job type becomes DATABASE, the only type checkBackupType accepts.
        super(backupSet, jobId, jobType == null || "".equals(jobType) ? "DATABASE" : jobType, event, runId, command, destination);
        this.handler = (HyperVBackupSet) callback;
    }

    protected void checkBackupType()
    {
        if (!"DATABASE".equals(backupType))
            throw new RuntimeException("[HyperVBackupManager.checkBackupType] Invalid backup type: " + backupType);
    }

    protected IVSSBasic.BackupOption getBackupOption()
    {
        return null;
    }

    protected void setBackupPath(String type)
    {
    }

    /** Each selected virtual machine with its files, filed under their parent paths below the machine's name. */
    protected void collectBackupFiles()
    {
        // Interruption is checked before each machine, so a machine already started is filed
        // whole.
        for (Iterator i = handler.getVirtualMachines().iterator(); i.hasNext() && !isInterrupted(); )
        {
            String vm = (String) i.next();
            putEntry(entries, "", createNodeEntry(vm, "VIRTUAL_MACHINE_TYPE", vm, ""));
            String top = handler.getVirtualMachineDir(vm).getAbsolutePath();
            for (Iterator f = handler.getFiles(vm).iterator(); f.hasNext(); )
            {
                File file = (File) f.next();
                // Each file must lie below the machine's folder: with top "C:\VM\a" and file
                // "C:\VM\a\Disks\d.vhdx", rel is "Disks\d.vhdx". The +1 drops the separator.
                String rel = file.getAbsolutePath().substring(top.length() + 1);
                String path = vm + File.separator + rel;
                // The parent is everything before the last separator: "a\Disks\d.vhdx" goes under
                // "a\Disks". A file directly in the machine folder goes under "a", the machine's
                // node.
                putEntry(entries, path.substring(0, path.lastIndexOf(File.separatorChar)), createFileEntry(file, path, file.getName()));
            }
        }
    }

    protected void setVssBasic(IVSSBasic vss)
    {
    }

    protected IVSSBasic getVssBasic()
    {
        return null;
    }

    public void interrupt()
    {
        // Only fires the user-interrupt event; the loop stops at its next isInterrupted check.
        backupSetEvent.fireInterruptedByUserEvent("");
    }
}
