/*
 * Gets the host manager once at construction and filters the host's machine names through the
 * set's selection. A machine's files are listed by walking its folder on disk.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.microsoft.MSHyperVMgr;
import com.ixdaria.afc.microsoft.MSVMExpt;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.util.ArrayList;

/**
 * The handler of a Microsoft Hyper-V backup set: the virtual machines of the host that the set
 * selects (by name) and the files of each (its configuration and virtual disks).
 */
public final class HyperVBackupSet implements Callback
{
    private final BackupSetType backupSet;
    private final MSHyperVMgr host;

    public HyperVBackupSet(BackupSetType profile) throws MSVMExpt
    {
        this.backupSet = profile;
        // Any MSVMExpt from getInstance ends construction.
        this.host = MSHyperVMgr.getInstance();
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    /** The virtual machines the set selects. */
    public ArrayList getVirtualMachines()
    {
        ArrayList selected = new ArrayList();
        String[] names = host.getVirtualMachines();
        for (int i = 0; i < names.length; i++)
            if (backupSet.isSelectedPath(names[i]) || backupSet.isProtected(names[i])) selected.add(names[i]);
        return selected;
    }

    /** The files of a virtual machine, its folders first. */
    public ArrayList getFiles(String vm)
    {
        ArrayList files = new ArrayList();
        list(host.getVirtualMachineDir(vm), files);
        return files;
    }

    private static void list(File dir, ArrayList out)
    {
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable folder or a non-folder; that branch then adds
        // nothing.
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (int i = 0; i < files.length; i++)
        {
            out.add(files[i]);
            // Pre-order: each entry is added before what lies inside it, sorted within each level,
            // e.g. Disk, Disk/a.vhd, Disk/b.vhd, vm.xml.
            if (files[i].isDirectory()) list(files[i], out);
        }
    }

    /** The folder the virtual machine's files are in. */
    public File getVirtualMachineDir(String vm)
    {
        return host.getVirtualMachineDir(vm);
    }

    public void execute()
    {
    }
}
