/*
 * Writes a clone spec as a null marker and, when the spec is present, the relocate spec, the
 * template and power-on flags, the config spec and the snapshot reference, in that fixed order.
 * The nested specs are written by their own serializers with this node's context, so their output
 * sits inline in the same stream.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.VirtualMachineCloneSpec;

import java.io.DataOutput;

/**
 * Writes a VM clone spec of a scheduled task: target location, template and power-on flags, the
 * configuration changes and the source snapshot.
 */
public final class VmCloneSpecSerializer extends ConfigNode implements Persistable {
    private final VirtualMachineCloneSpec spec;

    public VmCloneSpecSerializer(ConnectionContext context, VirtualMachineCloneSpec spec) {
        super(context);
        this.spec = spec;
    }

    public final void write(DataOutput out) {
        if (writeNullable(out, this.spec)) {
            new VmRelocateSpecSerializer(getContext(), this.spec.getLocation()).write(out);
            writeBoolean(out, this.spec.isTemplate());
            writeBoolean(out, this.spec.isPowerOn());
            new VmConfigSpecSerializer(getContext(), this.spec.getConfig()).write(out);
            writeManagedObjectReference(out, this.spec.getSnapshot());
        }
    }
}
