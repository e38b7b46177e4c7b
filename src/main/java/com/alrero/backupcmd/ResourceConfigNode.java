/*
 * Serializes a resource pool's CPU and memory allocation settings: reservation,
 * expandable-reservation flag, limit and shares for each.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.SharesInfo;

import java.io.DataOutput;

public final class ResourceConfigNode extends ConfigNode implements Persistable {
    private ResourceConfigSpec spec;

    public ResourceConfigNode(ConnectionContext context, ResourceConfigSpec spec) {
        super(context);
        this.spec = spec;
    }

    public final void writeTo(DataOutput out) {
        ResourceConfigSpec md = this.spec;
        if (writeNullable(out, md)) {
            // A null string is written in a slot ahead of the two allocations.
            writeString(out, null);
            writeAllocation(out, md.getCpuAllocation());
            writeAllocation(out, md.getMemoryAllocation());
        }
    }

    /**
     * Each level is guarded by writeNullable, so a missing allocation or shares object stops
     * output at that level.
     */
    private void writeAllocation(DataOutput out, ResourceAllocationInfo info) {
        if (writeNullable(out, info)) {
            writeLong(out, info.getReservation());
            writeBooleanObject(out, info.getExpandableReservation());
            writeLong(out, info.getLimit());
            SharesInfo shares = info.getShares();
            if (writeNullable(out, shares)) {
                writeInt(out, shares.getShares());
                writeEnum(out, shares.getLevel());
            }
        }
    }
}
