/*
 * Serializes a HostConnectSpec into a DataOutput, writing a null marker first and then, for a
 * non-null spec, its SSL thumbprint, VM folder reference, force flag, account, address, port and
 * login fields.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.HostConnectSpec;

import java.io.DataOutput;

/**
 * Serializes a host connection spec.
 */
public final class HostConnectSpecNode extends ConfigNode implements Persistable {

    private HostConnectSpec spec = null;

    public HostConnectSpecNode(ConnectionContext context, HostConnectSpec spec) {
        super(context);
        this.spec = spec;
    }

    public final void writeTo(DataOutput out) {
        // writeNullable reports whether the spec is present; when it is null, only the marker is
        // written and no field follows.
        if (super.writeNullable(out, this.spec)) {
            super.writeString(out, this.spec.getSslThumbprint());
            writeManagedObjectReference(out, this.spec.getVmFolder());
            super.writeBoolean(out, this.spec.isForce());
            super.writeString(out, this.spec.getVimAccountName());
            super.writeString(out, this.spec.getVimAccountPassword());
            super.writeString(out, this.spec.getManagementIp());
            super.writeString(out, this.spec.getHostName());
            super.writeInt(out, this.spec.getPort());
            super.writeString(out, this.spec.getPassword());
            super.writeString(out, this.spec.getUserName());
        }
    }
}
