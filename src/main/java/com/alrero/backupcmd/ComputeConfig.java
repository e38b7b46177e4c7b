/*
 * Writes three compute resource fields to a DataOutput after writeNullable's presence marker: swap
 * placement, the SPBM flag and the default hardware version key.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ComputeResourceConfigInfo;

import java.io.DataOutput;

/**
 * Writes the configuration of a host's compute resource: swap file placement and default hardware
 * version. A null configuration writes only the absent marker.
 */
public final class ComputeConfig extends ConfigNode implements Persistable {
    private final ComputeResourceConfigInfo info;

    public ComputeConfig(ConnectionContext context, ComputeResourceConfigInfo info) {
        super(context);
        this.info = info;
    }

    public final void writeTo(DataOutput out) {
        if (writeNullable(out, this.info)) {
            writeString(out, this.info.getVmSwapPlacement());
            // The SPBM flag sits between the two strings, so a reader must read it second.
            writeBooleanObject(out, this.info.getSpbmEnabled());
            writeString(out, this.info.getDefaultHardwareVersionKey());
        }
    }
}
