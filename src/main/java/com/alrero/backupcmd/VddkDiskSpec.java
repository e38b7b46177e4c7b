/*
 * Describes one virtual disk for a changed-block backup and fills in its extents through the VDDK
 * library. The constructor records the path, names, change id and reference id. readChangedAreas
 * opens the disk, reads its metadata into the shared DiskChangeExtents, appends the start and
 * converted length of each queried changed area, then closes the disk. Because closing zeroes the
 * handle, createReader returns null after readChangedAreas unless openDisk is called again. write
 * serializes the extents, and getTotalLength sums the stored lengths.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Iterator;

public final class VddkDiskSpec extends ConfigNode implements Persistable
{
    private String vmId;
    private int diskKey;
    private String refId; // given reference id or *
    private String changeId;
    private DiskChangeExtents extentData;
    private String diskName;
    private String diskPath;
    private com.ixdaria.afc.vmware.vddk.VddkLibrary vddkLib;
    private long diskHandle;

    public VddkDiskSpec(ConnectionContext context, String resolvedPath, String apiDiskName, VmDriveConfig vmDiskConfig, String snapshotRefId, String perDiskChangeId)
    {
        super(context);
        vmId = null;
        diskKey = -1;
        refId = null;
        changeId = null;
        vddkLib = null;
        diskHandle = 0L;
        diskPath = resolvedPath;
        changeId = perDiskChangeId;
        extentData = new DiskChangeExtents(this, (byte) 0);

        // Because an absent or empty reference becomes "*", refId is never null after
        // construction, so isValid's refId check always passes.
        refId = ((snapshotRefId != null) && (!"".equals(snapshotRefId))) ? snapshotRefId : "*";
        if (vmDiskConfig != null)
        {
            // vmId is the drive's file path (VmDriveConfig.buildBytes returns filePath), and
            // openDisk later passes it to the library as the disk identifier; diskKey is -1 when
            // the drive has no VDDK disk info.
            vmId = vmDiskConfig.buildBytes();
            diskKey = vmDiskConfig.getDiskKey();
        }

        // With no usable API name, the resolved path doubles as the display name.
        if ((apiDiskName != null) && (!"".equals(apiDiskName)))
        {
            diskName = apiDiskName;
        }
        else
        {
            diskName = diskPath;
        }
    }

    public final String getVmId()
    {
        return vmId;
    }

    public final String getRefId()
    {
        return refId;
    }

    public final String getChangeId()
    {
        return changeId;
    }

    public final int getDiskKey()
    {
        return diskKey;
    }

    public final String getDiskName()
    {
        return diskName;
    }

    public final String getDiskPath()
    {
        return diskPath;
    }

    public final boolean isValid()
    {
        // True only once a drive config supplied a key of at least 0, a change id was given, and
        // readChangedAreas stored metadata and at least one changed area.
        return ((diskKey >= 0) && (refId != null) && (changeId != null)) && (extentData.hasData());
    }

    public final void write(DataOutput out)
    {
        DiskChangeExtents extentData = this.extentData;
        // Layout: a null marker, a short count of metadata strings (0 when metadata is absent)
        // with each string, then a short count of pairs and each start/length pair. The pair loop
        // relies on startOffsets and lengths having equal sizes, which readChangedAreas keeps by
        // adding to both for every area.
        if (writeNullable(out, extentData))
        {
            if (extentData.offsets == null)
            {
                writeShortValue(out, 0);
            }
            else
            {
                writeShortValue(out, extentData.offsets.size());
                Iterator offsets = extentData.offsets.iterator();
                while (offsets.hasNext())
                {
                    String offset = (String) offsets.next();
                    writeString(out, offset);
                }
            }
            int l = extentData.lengths.size();
            writeShortValue(out, l);
            for (int i = 0; i < l; i++)
            {
                writeLongObject(out, (Long) extentData.startOffsets.get(i));
                writeLongObject(out, (Long) extentData.lengths.get(i));
            }
        }
    }

    public final void openDisk(com.ixdaria.afc.vmware.vddk.VddkLibrary vddkLib, com.ixdaria.afc.vmware.vddk.VddkConnection socket, boolean isRefIfNull) throws com.ixdaria.afc.vmware.vddk.VddkException
    {
        // Any handle already open is closed first, so reopening does not leave the previous one
        // behind.
        if (diskHandle != 0L)
        {
            closeDisk();
        }

        // The library is stored before the checks so closeDisk can use it later.
        this.vddkLib = vddkLib;
        String id = vmId;
        boolean oneDiskEachOpen = true;
        if (vddkLib == null)
        {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to initialize library (VDDK)");
        }
        if (socket == null)
        {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to connect VM (VDDK)");
        }
        if ((id == null) || ("".equals(id)))
        {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to connect VM disk (VDDK)");
        }

        // A zero handle means the open failed, and the library's last error is attached to the
        // exception.
        long handle = vddkLib.openDisk(socket, id, oneDiskEachOpen);
        if (handle == 0L)
        {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to connect VM disk (VDDK)", vddkLib.getLastError());
        }
        diskHandle = handle;
    }

    public final void closeDisk()
    {
        com.ixdaria.afc.vmware.vddk.VddkLibrary lib = vddkLib;
        long base = diskHandle;
        // With no library or no open handle this only resets the handle to 0, so repeated calls do
        // nothing further.
        if ((lib != null) && (base != 0L))
        {
            lib.closeDisk(base);
        }
        diskHandle = 0L;
    }

    public final void readChangedAreas(com.ixdaria.afc.vmware.vddk.VddkLibrary vddkLib, com.ixdaria.afc.vmware.vddk.VddkConnection socket, ArrayList<DiskChangeInfo> diskAreas) throws com.ixdaria.afc.vmware.vddk.VddkException
    {
        openDisk(vddkLib, socket, true);
        DiskChangeExtents extentData = this.extentData;
        long diskHandle = this.diskHandle;
        com.ixdaria.afc.vmware.vddk.VddkLibrary lib = vddkLib;
        if (lib == null)
        {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to initialize library (VDDK)");
        }
        if (diskHandle == 0L)
        {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to connect VM disk (VDDK)");
        }
        // Null metadata marks a failed read; the areas are then skipped and the exception is
        // raised only after the disk is closed below.
        extentData.offsets = lib.readMetadata(diskHandle);
        if (this.extentData.offsets != null)
        {
            // collect start and length of every changed area
            for (DiskChangeInfo diskAread : diskAreas)
            {
                DiskChangeExtent[] changedAreas = diskAread.getChangedArea();
                if (changedAreas != null)
                {
                    DiskChangeExtent[] extents = changedAreas;
                    int count = changedAreas.length;
                    for (int i = 0; i < count; i++)
                    {
                        DiskChangeExtent changedArea = extents[i];
                        // Entries are appended, never cleared, so a second call adds to the areas
                        // already stored.
                        this.extentData.startOffsets.add(changedArea.getStart());
                        ArrayList lengths = this.extentData.lengths;
                        long length = changedArea.getLength();
                        long offset = diskHandle;
                        // The byte length is passed through lengthToBlocks and then blocksToLength
                        // for this disk handle, and that result is stored instead of the raw
                        // length.
                        lengths.add(lib.blocksToLength(offset, lib.lengthToBlocks(offset, length)));
                    }

                }
            }
        }
        // Closing before the null check keeps a failed metadata read from leaving the disk open.
        closeDisk();
        if (this.extentData.offsets == null)
        {
            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to read meta data (VDDK)");
        }
    }

    //@ return value may be null
    public final com.ixdaria.afc.vmware.vddk.VddkDiskReader createReader()
    {
        // Needs a library, a handle that is still open and stored extents; otherwise null.
        return (vddkLib != null) && (diskHandle != 0L) && (extentData.hasData()) ? new com.ixdaria.afc.vmware.vddk.VddkDiskReader(vddkLib, diskHandle, extentData.startOffsets, extentData.lengths) : null;
    }

    public final long getTotalLength()
    {
        // Returns 0 when no metadata or lengths exist; for example, stored lengths 4096 and 8192
        // give 12288.
        long total = 0L;
        if (extentData.hasData())
        {
            for (Long l : (ArrayList<Long>) extentData.lengths)
            {
                total += l;
            }
        }
        return total;
    }
}
