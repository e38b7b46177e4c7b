/*
 * Serialises a distributed switch configuration to a DataOutput using the ConfigNode write
 * helpers; a reader must consume the fields in exactly this order.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.DVSConfigInfo;
import com.vmware.vim25.DVSContactInfo;
import com.vmware.vim25.DVSNameArrayUplinkPortPolicy;

import java.io.DataOutput;

/**
 * Writes the settings of a distributed switch: name, ports, uplink names, description and
 * contact.
 */
public final class SwitchConfigItem extends ConfigNode implements Persistable {
    private final DVSConfigInfo config;

    public SwitchConfigItem(ConnectionContext context, DVSConfigInfo config) {
        super(context);
        this.config = config;
    }

    public final void writeData(DataOutput out) {
        // The whole body is written only when writeNullable returns true for the configuration.
        if (writeNullable(out, this.config)) {
            writeString(out, this.config.getName());
            writeInt(out, this.config.getNumStandalonePorts());
            writeInt(out, this.config.getMaxPorts());
            writeString(out, this.config.getDescription());
            writeString(out, this.config.getExtensionKey());
            String[] uplinks = null;
            // Only a name-array uplink policy yields names; any other policy, or none, is written
            // as a count of zero.
            if (this.config.getUplinkPortPolicy() instanceof DVSNameArrayUplinkPortPolicy) {
                uplinks = ((DVSNameArrayUplinkPortPolicy) this.config.getUplinkPortPolicy()).getUplinkPortName();
            }
            // The count precedes the names, e.g. two uplinks write 2 then both names.
            writeShortValue(out, uplinks == null ? 0 : uplinks.length);
            for (int i = 0; uplinks != null && i < uplinks.length; i++) {
                writeString(out, uplinks[i]);
            }
            DVSContactInfo contact = this.config.getContact();
            // The contact gets its own writeNullable check, so a missing contact writes no name or
            // contact strings.
            if (writeNullable(out, contact)) {
                writeString(out, contact.getName());
                writeString(out, contact.getContact());
            }
        }
    }
}
