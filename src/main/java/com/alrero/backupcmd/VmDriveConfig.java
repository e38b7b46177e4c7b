/*
 * Models one virtual machine drive, a hard disk or a floppy, as an inventory node under a parent
 * VM entity, and builds VDDK incremental-backup data for it. The main constructor wraps the
 * drive's file. For a non-floppy VirtualDisk under a removable parent it also records a VmDiskInfo
 * with key, capacity, adapter type and disk type. fetchItems lists either one VDDK disk file or
 * the parent's matching regular files. checkVddkSupport and createVddkSpec share
 * createVddkSpecInternal: the check runs a single changed-area query, while createVddkSpec pages
 * through every query, reads extents through VddkDiskSpec and wraps them in a VddkDeltaFile.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskAdapterType;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskVer2BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualDiskType;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.ArrayList;

public final class VmDriveConfig extends InventoryNode
{
    private VmFile2 fileEntry;
    private String filePath;
    private VmEntity parentConfig;
    private ConnectionState settings;
    private String deviceName;
    private VmDiskInfo vddkDisk;
    private String displayName;
    private static ObjectType type = ObjectType.VmDrive;

    //@ VddkDisk may be null
    private VmDriveConfig(ConnectionContext context, VmFile file, ListingContext listingContext, VmEntity p, String dn,
                          ConnectionState s, VirtualDevice device)
    {
        // Chaining to the private constructor resets every field before the rest of this body
        // fills them in.
        this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);

        parentConfig = p;
        displayName = dn;
        // This must be created before isFloppy is called below, which reads its file type.
        fileEntry = VmFile2.create(context, file, null, displayName, getIdentifier(), this, false);
        filePath = file.getPath();
        settings = s;
        deviceName = VmEntity.getDeviceKey(device);

        // create VDDK entry
        if (!isFloppy())
        {
            // Non-disk devices leave vddkDisk null, so the drive is treated as a plain hard disk.
            VirtualDisk disk = (VirtualDisk) ((device instanceof VirtualDisk) ? device : null);
            if ((disk != null) && parentConfig.isRemovable())
            {
                VmFile2 secondInternal = fileEntry;
                String fileName = com.ixdaria.afc.util.NameDecoder.decode(secondInternal.getName2());
                String path = filePath;
                int key = disk.getKey();
                long capacityInKB = disk.getCapacityInKB();
                VirtualDevice ctr = parentConfig.findDevice(disk.getControllerKey());
                // Controller mapping: IDE to ide, BusLogic to busLogic, LSI Logic or LSI Logic SAS
                // to lsiLogic, paravirtual SCSI to "pvscsi"; any other or missing controller gives
                // null.
                String adapterType = (ctr instanceof VirtualIDEController) ? VirtualDiskAdapterType.ide.toString() : ((ctr instanceof VirtualBusLogicController) ? VirtualDiskAdapterType.busLogic.toString() : (((ctr instanceof VirtualLsiLogicController) || (ctr instanceof VirtualLsiLogicSASController)) ? VirtualDiskAdapterType.lsiLogic.toString() : ((ctr instanceof ParaVirtualSCSIController) ? "pvscsi" : null)));
                VirtualDeviceBackingInfo backing = disk.getBacking();

                // Flat v1 maps to preallocated; flat v2 uses its thin and eager-scrub flags;
                // sparse v1 and v2 map to seSparse; any other backing passes null.
                vddkDisk = new VmDiskInfo(context, fileName, path, key, capacityInKB, adapterType,
                        (backing instanceof VirtualDiskFlatVer1BackingInfo) ? getDiskType(Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false)) : ((backing instanceof VirtualDiskFlatVer2BackingInfo) ? getDiskType(((VirtualDiskFlatVer2BackingInfo) backing).getThinProvisioned(), ((VirtualDiskFlatVer2BackingInfo) backing).getEagerlyScrub(), Boolean.valueOf(false)) : ((backing instanceof VirtualDiskSparseVer1BackingInfo) ? getDiskType(Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true)) : ((backing instanceof VirtualDiskSparseVer2BackingInfo) ? getDiskType(Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true)) : null))));
            }
        }

        setAlias(fileEntry.getDisplayName());
        // init runs last, after every field it may rely on has been set.
        init(listingContext);
    }

    private VmDriveConfig(ConnectionContext context, short type, int code, int padding, String uid, byte[] file)
    {
        super(context, (short) 0, 0, 0, uid, file);
        parentConfig = null;
        fileEntry = null;
        filePath = null;
        settings = null;
        deviceName = null;
        vddkDisk = null;
        // displayName starts as an empty string rather than null.
        displayName = "";
    }

    public static VmDriveConfig create(ConnectionContext context, VmFile file, ListingContext listingContext, VmEntity p, String dn, ConnectionState s, VirtualDevice device)
    {
        // Any null argument yields null instead of a half-built drive.
        if ((context == null) || (file == null) || (p == null) || (dn == null) || (s == null) || (device == null))
        {
            return null;
        }
        return new VmDriveConfig(context, file, listingContext, p, dn, s, device);
    }

    @Override
    public final String getLabel2()
    {
        return deviceName;
    }

    @Override
    public final ObjectType getType2()
    {
        return type;
    }

    @Override
    public final String getTypeName()
    {
        // Floppy takes precedence, then a drive with VDDK disk info, then a plain hard disk.
        return isFloppy() ? EntityKind.VmFloppyDrive.toString() : ((vddkDisk != null) ? EntityKind.VddkVmHardDisk.toString() : EntityKind.VmHardDisk.toString());
    }

    @Override
    public final String getDisplayType()
    {
        return "";
    }

    @Override
    public final ExtensibleManagedObject getManagedObject()
    {
        return null;
    }

    @Override
    public final ManagedEntity getEntity()
    {
        return null;
    }

    @Override
    protected final ArrayList loadChildren(boolean recursive)
    {
        return null;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof VmDriveConfig))
        {
            return false;
        }
        VmDriveConfig file = (VmDriveConfig) obj;
        // Equality depends only on the checksum, so two drives with equal checksums are equal
        // regardless of their other fields.
        if (getChecksum() == file.getChecksum())
        {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isContainer()
    {
        return true;
    }

    @Override
    public final String getTitle()
    {
        String title = super.getTitle();
        if (parentConfig != null)
        {
            // The parent's title is prefixed with a slash; for example, "vm1" and "Hard disk 1"
            // give "vm1/Hard disk 1".
            title = parentConfig.getTitle() + "/" + title;
        }
        return title;
    }

    @Override
    public final ArrayList fetchItems()
    {
        if (parentConfig == null)
        {
            return null;
        }
        ArrayList list = new ArrayList();
        // A VDDK drive lists only its disk file, and a failure to create it leaves the list empty.
        if (vddkDisk != null)
        {
            // append vddk file
            try
            {
                list.add(VddkDiskFile.create(getContext(), vddkDisk, null, displayName, getIdentifier(), this));
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // append regular files
            ArrayList files = parentConfig.getFiles2(false);
            for (int i = 0; (files != null) && (i < files.size()); i++)
            {
                BackupFile2 file = (BackupFile2) files.get(i);
                // A parent file matches when its type value (the value isFloppy tests) and its
                // name both equal this drive's file entry; failures creating a wrapper are
                // skipped.
                if ((file.buildIdentifier() == fileEntry.buildIdentifier()) && (file.getName2().equals(fileEntry.getName2())))
                {
                    try
                    {
                        list.add(VmFile2.create(getContext(), (VmFile) file.buildBytes(), null, displayName, getIdentifier(), this, false));
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        // An empty result is returned as null, never as an empty list.
        return list.size() <= 0 ? null : list;
    }

    @Override
    public final ConnectionState getState()
    {
        return settings;
    }

    @Override
    protected final String computeUniqueId()
    {
        // For example, a parent id "host/vm1" and identifier "disk1" give "host/vm1/disk1".
        return (parentConfig != null) ? (parentConfig.getUniqueId() + "/" + getIdentifier()) : getIdentifier();
    }

    @Override
    public final String getRawPath()
    {
        // When the parent has a changed resolved path, no raw path is reported.
        if ((parentConfig != null) && (parentConfig.getChangedResolvedPath() != null))
        {
            return null;
        }
        return super.getRawPath();
    }

    public final String buildBytes()
    {
        // VddkDiskSpec stores this path as its vmId and opens the disk by it.
        return filePath;
    }

    public final VmEntity buildIdentifier()
    {
        return parentConfig;
    }

    private boolean isFloppy()
    {
        return (VmFileType.VmFloppyFile == fileEntry.buildIdentifier());
    }

    public final int getDiskKey()
    {
        // VddkDiskSpec takes this as its diskKey, so a drive without VDDK info gives -1 and the
        // spec's isValid fails.
        return (vddkDisk != null) ? vddkDisk.getControllerKey() : -1;
    }

    private VddkDeltaFile createVddkSpecInternal(VirtualMachineSnapshot snapshot, com.ixdaria.afc.vmware.vddk.VddkLibrary vddkLib, com.ixdaria.afc.vmware.vddk.VddkConnection socket, String refId, String destPath, String pathForm, boolean validate)
    {
        try
        {
            // A snapshot with change tracking enabled is required before anything is queried.
            if (snapshot == null)
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("Not snapshot (VDDK)");
            }
            if (!snapshot.getConfig().getChangeTrackingEnabled())
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("Change tracking option is not enabled (VDDK)");
            }

            //@ get expected disk config
            VirtualDevice[] devices = snapshot.getConfig().getHardware().getDevice();
            VirtualMachine vm = parentConfig.getVirtualMachine();

            long expectSize = 0;
            VirtualDeviceBackingInfo expectBacking = null;
            if (devices != null)
            {
                VirtualDevice[] deviceList = devices;
                int count = deviceList.length;
                for (int i = 0; i < count; i++)
                {
                    VirtualDevice d = deviceList[i];
                    VirtualDisk disk = (VirtualDisk) ((d instanceof VirtualDisk) ? d : null);
                    // The snapshot disk whose key matches the stored key sets the expected size in
                    // bytes, for example 1048576 KB << 10 = 1073741824. With no match, the backing
                    // stays null and the unknown-backing exception below is thrown.
                    if ((disk != null) && (vddkDisk.getControllerKey() == disk.getKey()))
                    {
                        expectSize = disk.getCapacityInKB() << 10;
                        expectBacking = disk.getBacking();
                        break;
                    }
                }
            }
            String expectChangeId;
            // Only backings that expose a change id are accepted; flat v1 and sparse v1 backings
            // fall through to the exception.
            if (expectBacking instanceof VirtualDiskFlatVer2BackingInfo)
            {
                expectChangeId = ((VirtualDiskFlatVer2BackingInfo) expectBacking).getChangeId();
            }
            else if (expectBacking instanceof VirtualDiskRawDiskMappingVer1BackingInfo)
            {
                expectChangeId = ((VirtualDiskRawDiskMappingVer1BackingInfo) expectBacking).getChangeId();
            }
            else if (expectBacking instanceof VirtualDiskRawDiskVer2BackingInfo)
            {
                expectChangeId = ((VirtualDiskRawDiskVer2BackingInfo) expectBacking).getChangeId();
            }
            else if (expectBacking instanceof VirtualDiskSeSparseBackingInfo)
            {
                expectChangeId = ((VirtualDiskSeSparseBackingInfo) expectBacking).getChangeId();
            }
            else if (expectBacking instanceof VirtualDiskSparseVer2BackingInfo)
            {
                expectChangeId = ((VirtualDiskSparseVer2BackingInfo) expectBacking).getChangeId();
            }
            else
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM virtual device) [Reason: Unknown VirtualDeviceBackingInfo]");
            }
            if (expectChangeId == null)
            {
                // The snapshot disk's change id becomes the spec's change id, so a missing one
                // stops here.
                throw new com.ixdaria.afc.vmware.vddk.VddkDeltaException("VDDK not support (VM virtual device) [Reason: No next change ID]");
            }

            //@ query result
            long startOffset = 0L;
            ArrayList queryResults = new ArrayList();
            com.ixdaria.afc.vmware.vddk.VddkDeltaException queryError = null;
            VddkDiskSpec vddkSpec = null;

            try
            {
                // The resolved path comes from destPath and pathForm, and the API name from the
                // same call with nulls; during validation refId is null, so the spec falls back to
                // "*".
                vddkSpec = new VddkDiskSpec(getContext(), vddkDisk.getVddkName(destPath, pathForm), vddkDisk.getVddkName(null, null), this, refId, expectChangeId);
                do
                {
                    //@ expected length is expectSize
                    DiskChangeInfo result = vm.queryChangedDiskAreas(snapshot, getDiskKey(), startOffset, vddkSpec.getRefId());
                    // Each query starts where the previous one ended. For example, with 1073741824
                    // expected bytes and a first result at 0 of length 536870912, the next query
                    // starts at 536870912, and the loop stops once the offset reaches the expected
                    // size.
                    queryResults.add(result);
                    if (validate)
                    {
                        //@ we only need one query call to get extend info
                        break;
                    }
                    startOffset = result.startOffset + result.length;
                }
                while (startOffset < expectSize);
            }
            catch (Exception e)
            {
                // Any failure while building the spec or querying is wrapped with its cause and
                // thrown after the loop.
                queryError = new com.ixdaria.afc.vmware.vddk.VddkDeltaException("Fail to generate delta info (VDDK)", e);
            }

            if (queryError != null)
            {
                throw queryError;
            }
            // Only a real run reads the areas: readChangedAreas opens the disk, fills the extents
            // and closes it before the delta file is created; validation returns null.
            if (!validate)
            {
                vddkSpec.readChangedAreas(vddkLib, socket, queryResults);
                return VddkDeltaFile.create(getContext(), vddkSpec, null, displayName, getIdentifier(), this);
            }
            return null;
        }
        catch (Throwable t)
        {
            // Checked VDDK exceptions leave this method unchecked, so both public callers can
            // raise them.
            throw sneakyThrow(t);
        }
    }

    //@ create VDDK spec with data read from the snapshot
    public final VddkDeltaFile createVddkSpec(com.ixdaria.afc.vmware.vddk.VddkLibrary vddkLib, com.ixdaria.afc.vmware.vddk.VddkConnection socket, String refId, String destPath, String pathForm)
    {
        if (!isFloppy())
        {
            // The reference id is logged before the spec is built from the parent's snapshot.
            getContext().getConnection().logVddk("VmDriveConfig.createVddkSpec() : " + getUniqueId() + " (VDDK refID) : " + refId);
            return createVddkSpecInternal(parentConfig.getSnapshot(), vddkLib, socket, refId, destPath, pathForm, false);
        }
        // Floppy drives produce no spec.
        return null;
    }

    public final boolean checkVddkSupport(com.ixdaria.afc.vmware.vddk.VddkLibrary vddkLib, com.ixdaria.afc.vmware.vddk.VddkConnection socket)
            throws com.ixdaria.afc.vmware.vddk.VddkException
    {
        // Floppies return false; otherwise every failed check throws, and true means one
        // changed-area query succeeded.
        if (!isFloppy())
        {
            if (vddkDisk == null)
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not enabled");
            }
            if (!vddkDisk.isValid())
            {
                throw new com.ixdaria.afc.vmware.vddk.VddkException("VDDK not support (VM virtual device) [Reason: " + vddkDisk.getInvalidReason() + "]");
            }
            createVddkSpecInternal(parentConfig.getSnapshot(), vddkLib, socket, null, null, null, true);
            return true;
        }
        return false;
    }

    private static String getDiskType(Boolean thin, Boolean eagerZeroed, Boolean seSparse)
    {
        // Flags are tested in priority order, and null counts as false; for example, thin and
        // eager-zeroed both true give thin, and all false give preallocated.
        if ((thin != null) && thin.booleanValue())
        {
            return VirtualDiskType.thin.toString();
        }
        if ((eagerZeroed != null) && eagerZeroed.booleanValue())
        {
            return VirtualDiskType.eagerZeroedThick.toString();
        }
        if ((seSparse != null) && seSparse.booleanValue())
        {
            return VirtualDiskType.seSparse.toString();
        }
        return VirtualDiskType.preallocated.toString();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
