/*
 * Writes a distributed switch capability: a presence marker, three optional operation-support
 * flags, then the compatible host component product specs. The specs are written as a count
 * followed by the product line id and version of each present spec.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.DVSCapability;
import com.vmware.vim25.DistributedVirtualSwitchHostProductSpec;

import java.io.DataOutput;

public final class DvsCapabilityWriter extends ConfigNode implements Persistable
{
    private DVSCapability capability;

    public DvsCapabilityWriter(ConnectionContext context, DVSCapability capability)
    {
        super(context);
        this.capability = capability;
    }

    public final void writeCapability(DataOutput stream)
    {
        DVSCapability capability = this.capability;
        // When the capability is null, nothing follows writeNullable's own output.
        if (writeNullable(stream, capability)) {
            writeBooleanObject(stream, capability.getDvsOperationSupported());
            writeBooleanObject(stream, capability.getDvPortGroupOperationSupported());
            writeBooleanObject(stream, capability.getDvPortOperationSupported());

            DistributedVirtualSwitchHostProductSpec specs[] = capability.getCompatibleHostComponentProductInfo();
            // A null spec array is written as count zero, the same as an empty one. Each spec
            // still passes through writeNullable, so a null entry writes only its marker.
            if (specs == null)
                writeShortValue(stream, 0);
            else {
                writeShortValue(stream, specs.length);
                for (DistributedVirtualSwitchHostProductSpec spec : specs) {
                    if (writeNullable(stream, spec)) {
                        writeString(stream, spec.getProductLineId());
                        writeString(stream, spec.getVersion());
                    }
                }
            }
        }
    }
}
