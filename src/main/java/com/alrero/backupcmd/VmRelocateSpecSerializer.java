/*
 * Serializes a VM relocate spec to a DataOutput in a fixed field order: a null marker, the
 * datastore, the disk move type, the disk locators, the host, the pool and the transform. Each
 * locator carries its own null marker, and its backing info is written through a
 * VmConfigSpecSerializer created without a spec.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineRelocateSpecDiskLocator;

import java.io.DataOutput;

public final class VmRelocateSpecSerializer extends ConfigNode implements Persistable
{
    private VirtualMachineRelocateSpec spec;

    public VmRelocateSpecSerializer(ConnectionContext context, VirtualMachineRelocateSpec object)
    {
        super(context);
        spec = object;
    }

    public final void write(DataOutput out)
    {
        VirtualMachineRelocateSpec spec = this.spec;
        // A null spec writes only its marker and none of the fields below.
        if (writeNullable(out, spec))
        {
            writeManagedObjectReference(out, spec.getDatastore());
            writeString(out, spec.getDiskMoveType());

            VirtualMachineRelocateSpecDiskLocator[] disk = spec.getDisk();
            if (disk == null)
            {
                // A null locator array is written as count 0, exactly like an empty array, so the
                // two cannot be told apart when read back.
                writeShortValue(out, 0);
            }
            else
            {
                writeShortValue(out, disk.length);
                VirtualMachineRelocateSpecDiskLocator[] locators = disk;
                int length = locators.length;
                for (int i = 0; i < length; i++)
                {
                    VirtualMachineRelocateSpecDiskLocator d = locators[i];
                    // A null locator still counts in the length written above but contributes only
                    // its null marker.
                    if (writeNullable(out, d))
                    {
                        writeManagedObjectReference(out, d.getDatastore());
                        writeString(out, d.getDiskMoveType());
                        writeInt(out, d.getDiskId());
                        VirtualDeviceBackingInfo diskBackingInfo = d.getDiskBackingInfo();
                        VmConfigSpecSerializer info = new VmConfigSpecSerializer(getContext(), null);
                        info.write(out, diskBackingInfo);
                    }
                }
            }
            writeManagedObjectReference(out, spec.getHost());
            writeManagedObjectReference(out, spec.getPool());
            // The transform comes last, after the host and pool references.
            writeEnum(out, spec.getTransform());
        }
    }
}
