/*
 * Per run, execute resets the byte counter, builds the VDDK host from the set's options and lets a
 * local-copy walk call copyFile for each entry; copyFile passes only disk entries to copyDisk,
 * which either merges an incremental delta through mergeDelta or copies reported 64 KiB clusters
 * directly, then writes the new ".cbt" record. The options are released after every run.
 * openStream, used by the later file backup, maps a copy's local path back to its disk id and
 * reads the disk live from the host.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.DeltaProcess;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.vmware.IConstants;
import com.ixdaria.afc.vmware.VddkVMHost;
import com.ixdaria.afc.vmware.VmContext;
import com.ixdaria.afc.vmware.attrib.ChangedAreaLoader;
import com.ixdaria.afc.vmware.attrib.VddkDeltaInfo;
import com.ixdaria.afc.vmware.attrib.VddkDeltaRecord;
import com.ixdaria.afc.vmware.vddk.VddkDataMap;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.ixdaria.alrero.LocalCopyBackup;
import com.ixdaria.alrero.VmBackupFileHandler;
import com.ixdaria.alrero.VmwareBackupOptions;
import com.ixdaria.alrero.core.bset.file.VmwareBackupFile;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obcs.DeltaInfoCodec;
import com.ixdaria.obcs.DeltaInfoFile;
import com.ixdaria.obx.core.backup.file.BackupFileDB;
import com.ixdaria.obx.core.backup.file.BackupSessionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Handler of the VMware set type: keeps a local copy of the disks of each selected VM (the VM tree
 * of the host of the set's VMware settings that the selection relates to, without the machines it
 * deselects and the datastore's hidden folders; machines and disks by name; the local copy's walk
 * hands each disk on as it comes) under
 * "<user home>/VMware/<set ID>/<VM>/", read through VDDK from the set's host. The first run reads
 * each disk whole; later runs read only the areas that changed block tracking reports since the
 * change id recorded beside the copy ("<disk>.cbt", a VddkDelta record): the VMware backup file
 * makes their delta, which is merged onto the copy. The file backup then
 * backs up the copies, reading their data from the host (a VMware set's sources are read through
 * its ResourceSource).
 */
public final class VMwareBackupSet implements Callback, ResourceSource
{
    /**
     * One unit for the changed-area map, the read buffer and the delta process: block n covers
     * bytes n*65536 up to the next 65536.
     */
    private static final int CLUSTER_SIZE = 65536;

    private final BackupSetType profile;
    /**
     * Reset at the start of each execute; grows by every cluster copied and by each delta
     * generator's raw read size.
     */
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
        // "<context home>/VMware/<set id>"; mergeDelta keeps its files in the sibling "<set
        // id>.delta".
        return new File(new File(profile.getContext().getHomeDir(), "VMware"), profile.getId());
    }

    /** Bytes read from the disks in the last run. */
    public final long getBytesRead()
    {
        return bytesRead;
    }

    public void execute()
    {
        // A fresh event and an empty job id.
        execute(new BackupSetEvent(), "");
    }

    /** Brings the copies up to date for the backup job backupJob, logging to event. */
    public void execute(BackupSetEvent event, String backupJob)
    {
        bytesRead = 0;
        VmwareBackupOptions options = null;
        try
        {
            options = new VmwareBackupOptions(profile);
            // The host must be a VddkVMHost; another type fails the cast and is wrapped like any
            // other failure.
            final VddkVMHost vm = (VddkVMHost) options.getHost();
            VmBackupFileHandler handler = new VmBackupFileHandler(vm);
            LocalCopyBackup copy = new LocalCopyBackup(profile.getProjectInfo(), new BackupFileDB(), handler, event, true, handler.buildTree(profile));
            // Every entry the walk hands on goes to copyFile with the same host, event and job.
            copy.run(file -> copyFile(vm, file, event, backupJob), false);
        }
        catch (Exception e)
        {
            // Every failure, checked ones from the copy callback included, leaves as an unchecked
            // exception with the class prefix.
            throw new RuntimeException("[VMwareBackupSet] " + e.getMessage(), e);
        }
        finally
        {
            // Release runs on success and failure; it is skipped only when the options could not
            // be built.
            if (options != null) options.release();
        }
    }

    /** Brings the local copy of a file the VM tree's walk records up to date: a disk; a VM's folder comes with its disks. */
    private void copyFile(VmContext vm, BackupFileLocal file, BackupSetEvent event, String backupJob) throws IOException
    {
        // Only VDDK disk entries are copied; folders and other entries return here.
        if (!IConstants.Type.VddkDataFile.toString().equals(file.getExtType()))
            return;
        String diskId = file.getFullPath();
        // Splits at the last "/": "vm1/disk.vmdk" gives VM "vm1" and disk "disk.vmdk".
        copyDisk(vm, diskId.substring(0, diskId.lastIndexOf('/')), diskId.substring(diskId.lastIndexOf('/') + 1), event, backupJob);
    }

    /** The disk of a local copy, read from the host through VDDK. */
    public InputStream openStream(String path) throws IOException
    {
        // "<spool>/vm1/disk.vmdk" gives "vm1/disk.vmdk" with "/" separators, so the path must lie
        // under the spool folder; the length passed is the local copy's, and every call opens its
        // own session.
        String diskId = path.substring(getSpoolDir().getAbsolutePath().length() + 1).replace(File.separatorChar, '/');
        return new VddkInputStream(new VddkSession(profile.getVMwareHost()), diskId, "", new File(path).length(), null);
    }

    /** No option changes how a disk is read. */
    public void setOption(String name, String value)
    {
    }

    /** Brings the local copy of one disk up to date: whole, or its changed areas since the recorded change id. */
    private void copyDisk(VmContext vm, String vmName, String disk, BackupSetEvent event, String backupJob) throws IOException
    {
        String diskId = vmName + "/" + disk;
        File copy = new File(getSpoolDir(), diskId);
        File cbt = new File(copy.getPath() + ".cbt");
        // The previous record counts only when both the copy and its ".cbt" exist; otherwise the
        // disk is treated as having no record.
        VddkDeltaInfo last = copy.isFile() && cbt.isFile() ? VddkDeltaInfo.parse(Files.readString(cbt.toPath())) : null;
        long size = vm.getVddkSession().getDiskFile(diskId, "").length();
        VddkDeltaInfo info = VddkDeltaInfo.parse(new VddkDeltaRecord(diskId, size, "*", "", "").toString());
        // Taken before any data is read and recorded as the start point of the next run.
        String nextChangeId = ChangedAreaLoader.getCurrentChangeId(vm, info);
        // The delta path needs a record and a copy whose length equals the disk's current size; a
        // resized disk goes through the direct copy below.
        if (last != null && copy.length() == size)
        {
            VddkDeltaRecord record = new VddkDeltaRecord(diskId, size, last.getNextChangeId(), nextChangeId, "");
            mergeDelta(vm, diskId, copy, record, event, backupJob);
            // Written only after the merge completes, so a failed merge keeps the old change id
            // and the next run covers the same range again.
            Files.writeString(cbt.toPath(), record.toString());
            return;
        }
        VddkDataMap areas = new VddkDataMap(size, CLUSTER_SIZE, null);
        // Loads the clusters reported since the recorded change id, or "*" when there is no
        // record.
        ChangedAreaLoader.loadChangedAreas(vm, last == null ? "*" : last.getNextChangeId(), info, areas);
        copy.getParentFile().mkdirs();
        VddkInputStream in = new VddkInputStream(vm.getVddkSession(), diskId, "", size, null);
        RandomAccessFile out = new RandomAccessFile(copy, "rw");
        try
        {
            byte[] buffer = new byte[CLUSTER_SIZE];
            // Visits set clusters in order and stops past the end: for a 100000-byte disk, cluster
            // 0 reads 65536 bytes and cluster 1 reads 34464 from offset 65536.
            for (int block = areas.nextSetBit(0); block >= 0 && (long) block * CLUSTER_SIZE < size; block = areas.nextSetBit(block + 1))
            {
                long offset = (long) block * CLUSTER_SIZE;
                int length = (int) Math.min(CLUSTER_SIZE, size - offset);
                in.seek(offset);
                int n = 0;
                // A read may return less than asked, so it loops until the cluster is full; an end
                // of stream before that means the disk is shorter than reported and raises
                // VddkException.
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
            // Truncates or extends the copy to the disk's size, so a copy that was longer is cut.
            out.setLength(size);
        }
        finally
        {
            out.close();
            in.close();
        }
        // Only reached when the copy finished, so a failed copy leaves the old record in place.
        Files.writeString(cbt.toPath(), new VddkDeltaRecord(diskId, size, last == null ? "*" : last.getNextChangeId(), nextChangeId, "").toString());
    }

    /**
     * The incremental delta of the disk since the copy was made (its changed areas, read through
     * the VMware backup file), merged onto the copy. The delta and its info are kept beside the
     * spool folder ("<set ID>.delta"), out of the backup.
     */
    private void mergeDelta(VmContext vm, String diskId, File copy, VddkDeltaRecord record, BackupSetEvent event, String backupJob) throws IOException
    {
        // "<spool>.delta/<disk id>" lies beside the spool folder, keeping delta work files out of
        // the backed-up copies.
        File base = new File(getSpoolDir().getPath() + ".delta", diskId);
        base.getParentFile().mkdirs();
        long size = copy.length();
        BackupFileLocal local = new BackupFileLocal("F", backupJob, diskId, "0", 0L, "", false, base.getPath(), size, size, "", 0, 0, "", "", "",
            "", "", "", "", "", IConstants.Type.VddkDataFile.toString(), Long.toString(size), "", diskId, copy.getPath(), base.getPath());
        BackupFile last = new BackupFile();
        last.setFullPath(diskId);
        last.setType(BackupFile.TYPE_INC_DELTA);
        last.setIFDv3(true);
        DeltaInfoFile.write(local, DeltaInfoCodec.compose("<DeltaInfo version=\"2\">", record.toString()));
        File fDelta = new File(base.getPath() + ".delta");
        VmwareBackupFile file = new VmwareBackupFile(event, profile, diskId, null, diskId, null, vm, null, vm.getVddkSession().getHost(), 0,
            "INCREMENTAL", false);
        DeltaGenerator generator = file.generateDelta(new DeltaProcess(CLUSTER_SIZE, false, false, true), last, local, fDelta, null,
            new BackupSessionContext(backupJob));
        // The generator reads the changed areas from the host, so its raw read size adds to this
        // run's total.
        bytesRead += generator.getRawFileReadSize();
        ArrayList deltas = new ArrayList();
        deltas.add(fDelta);
        // The merge writes to "<base>.new" so the copy is replaced only once the merge has
        // succeeded; a failure leaves the old copy.
        File merged = new File(base.getPath() + ".new");
        BufferedRandomAccessFile full = new BufferedRandomAccessFile(copy, "r", 12, 0x2000000, 20, 0, true, 0);
        try (OutputStream out = new FileOutputStream(merged))
        {
            new DeltaMerger(full, null, null, deltas, null).merge(out);
        }
        finally
        {
            // The copy is closed before the move that replaces it.
            full.close();
        }
        // The merged file is moved over the copy, so no ".new" file is left after success; the
        // delta file is deleted next.
        Files.move(merged.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        fDelta.delete();
    }
}
