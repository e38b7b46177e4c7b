package com.alrero.backupcmd;

import com.ixdaria.afc.vmware.VmContext;
import com.ixdaria.afc.vmware.attrib.ChangedAreaLoader;
import com.ixdaria.afc.vmware.attrib.VddkDeltaInfo;
import com.ixdaria.afc.vmware.attrib.VddkDeltaRecord;
import com.ixdaria.afc.vmware.vddk.VddkDataMap;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handler of the VMware set type: keeps a local copy of the disks of each selected VM under
 * "<user home>/VMware/<set ID>/<VM>/", read through VDDK from the set's host. The first run reads
 * each disk whole; later runs read only the areas that changed block tracking reports since the
 * change id recorded beside the copy ("<disk>.cbt", a VddkDelta record). The file backup then
 * backs up the copies, reading their data from the host (a VMware set's sources are read through
 * its ResourceSource).
 */
public final class VMwareBackupSet implements Callback, ResourceSource
{
    private static final int CLUSTER_SIZE = 65536;

    private final BackupSetType profile;
    private long bytesRead = 0;

    public VMwareBackupSet(BackupSetType profile) throws BackupSetInitException
    {
        this.profile = profile;
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    /** Folder of the local copies of the VMs' disks. */
    public final File getSpoolDir()
    {
        return new File(new File(profile.getContext().getHomeDir(), "VMware"), profile.getId());
    }

    /** Bytes read from the disks in the last run. */
    public final long getBytesRead()
    {
        return bytesRead;
    }

    public void execute()
    {
        bytesRead = 0;
        try
        {
            VmContext vm = new VmContext(new VddkSession(profile.getVMwareHost()), null, false, false, new VmContext.Options(false));
            for (Iterator it = profile.getSelectedSources().iterator(); it.hasNext(); )
            {
                String source = String.valueOf(it.next()).replace('\\', '/');
                String vmName = source.substring(source.lastIndexOf('/') + 1);
                ArrayList disks = vm.getVddkSession().listDisks(vmName);
                for (int i = 0; i < disks.size(); i++)
                    copyDisk(vm, vmName, (String) disks.get(i));
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("[VMwareBackupSet] " + e.getMessage(), e);
        }
    }

    /** The disk of a local copy, read from the host through VDDK. */
    public InputStream openStream(String path) throws IOException
    {
        String diskId = path.substring(getSpoolDir().getAbsolutePath().length() + 1).replace(File.separatorChar, '/');
        return new VddkInputStream(new VddkSession(profile.getVMwareHost()), diskId, "", new File(path).length(), null);
    }

    /** No option changes how a disk is read. */
    public void setOption(String name, String value)
    {
    }

    /** Brings the local copy of one disk up to date: whole, or its changed areas since the recorded change id. */
    private void copyDisk(VmContext vm, String vmName, String disk) throws IOException
    {
        String diskId = vmName + "/" + disk;
        File copy = new File(getSpoolDir(), diskId);
        File cbt = new File(copy.getPath() + ".cbt");
        VddkDeltaInfo last = copy.isFile() && cbt.isFile() ? VddkDeltaInfo.parse(Files.readString(cbt.toPath())) : null;
        long size = vm.getVddkSession().getDiskFile(diskId, "").length();
        VddkDeltaInfo info = VddkDeltaInfo.parse(new VddkDeltaRecord(diskId, size, "*", "", "").toString());
        String nextChangeId = ChangedAreaLoader.getCurrentChangeId(vm, info);
        VddkDataMap areas = new VddkDataMap(size, CLUSTER_SIZE, null);
        ChangedAreaLoader.loadChangedAreas(vm, last == null ? "*" : last.getNextChangeId(), info, areas);
        copy.getParentFile().mkdirs();
        VddkInputStream in = new VddkInputStream(vm.getVddkSession(), diskId, "", size, null);
        RandomAccessFile out = new RandomAccessFile(copy, "rw");
        try
        {
            byte[] buffer = new byte[CLUSTER_SIZE];
            for (int block = areas.nextSetBit(0); block >= 0 && (long) block * CLUSTER_SIZE < size; block = areas.nextSetBit(block + 1))
            {
                long offset = (long) block * CLUSTER_SIZE;
                int length = (int) Math.min(CLUSTER_SIZE, size - offset);
                in.seek(offset);
                int n = 0;
                while (n < length)
                {
                    int r = in.read(buffer, n, length - n);
                    if (r < 0) throw new VddkException("Disk \"" + diskId + "\" ends at " + (offset + n));
                    n += r;
                }
                out.seek(offset);
                out.write(buffer, 0, length);
                bytesRead += length;
            }
            out.setLength(size);
        }
        finally
        {
            out.close();
            in.close();
        }
        Files.writeString(cbt.toPath(), new VddkDeltaRecord(diskId, size, last == null ? "*" : last.getNextChangeId(), nextChangeId, "").toString());
    }
}
