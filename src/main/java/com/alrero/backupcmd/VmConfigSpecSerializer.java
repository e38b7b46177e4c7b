/*
 * Writes a VM config spec as a null marker followed by its scalar fields, the vmx path, a count of
 * device changes and each change in turn. Each change carries its two operations and, if present,
 * the device's class name, key, unit number and backing, which the second write method emits. The
 * sequence of writes is the format, so reordering any of them changes what is written.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;

import java.io.DataOutput;

/**
 * Writes a VM configuration spec of a scheduled task (name, hardware, files and device changes),
 * and the backing of a device or disk.
 */
public final class VmConfigSpecSerializer extends ConfigNode implements Persistable {
    private final VirtualMachineConfigSpec spec;

    public VmConfigSpecSerializer(ConnectionContext context, VirtualMachineConfigSpec spec) {
        super(context);
        this.spec = spec;
    }

    public final void write(DataOutput out) {
        if (writeNullable(out, this.spec)) {
            writeString(out, this.spec.getName());
            writeString(out, this.spec.getVersion());
            writeString(out, this.spec.getGuestId());
            writeString(out, this.spec.getAnnotation());
            writeIntegerObject(out, this.spec.getNumCPUs());
            writeLongObject(out, this.spec.getMemoryMB());
            // A spec without a files section still writes this field, as a null string, so the
            // field positions stay fixed.
            writeString(out, this.spec.getFiles() == null ? null : this.spec.getFiles().getVmPathName());
            VirtualDeviceConfigSpec[] changes = this.spec.getDeviceChange();
            // The count is written even for an absent list, as 0, so an absent list and an empty
            // one produce the same output.
            writeShortValue(out, changes == null ? 0 : changes.length);
            for (int i = 0; changes != null && i < changes.length; i++) {
                VirtualDeviceConfigSpec change = changes[i];
                // Every array slot gets its own null marker, so a null entry still takes its place
                // and matches the count written above.
                if (writeNullable(out, change)) {
                    writeEnum(out, change.getOperation());
                    writeEnum(out, change.getFileOperation());
                    VirtualDevice device = change.getDevice();
                    if (writeNullable(out, device)) {
                        writeString(out, device.getClass().getSimpleName());
                        writeInt(out, device.getKey());
                        writeIntegerObject(out, device.getUnitNumber());
                        write(out, device.getBacking());
                    }
                }
            }
        }
    }

    /**
     * Writes the backing class's simple name, then the file fields for any file backing and the
     * disk fields for a flat version-2 disk; a flat disk backing is also a file backing, so it
     * writes both groups, file fields first.
     */
    public final void write(DataOutput out, VirtualDeviceBackingInfo backing) {
        if (writeNullable(out, backing)) {
            writeString(out, backing.getClass().getSimpleName());
            if (backing instanceof VirtualDeviceFileBackingInfo) {
                VirtualDeviceFileBackingInfo file = (VirtualDeviceFileBackingInfo) backing;
                writeString(out, getContext().translateName(file.getFileName()));
                writeManagedObjectReference(out, file.getDatastore());
            }
            if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                VirtualDiskFlatVer2BackingInfo disk = (VirtualDiskFlatVer2BackingInfo) backing;
                writeString(out, disk.getDiskMode());
                writeBooleanObject(out, disk.getThinProvisioned());
                writeBooleanObject(out, disk.getEagerlyScrub());
            }
        }
    }
}
