/*
 * Inventory node for a vSphere network that adds a reference to the network's datacenter to the
 * common node data. The factory returns null when the context or the network is missing; otherwise
 * it builds the node through InventoryNode.init. init calls loadCustomValues, which fills the
 * datacenter reference, and writeData appends that reference after the base payload. A network
 * node has no children, and equality compares only encoded checksums.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;

import java.io.DataOutput;
import java.util.ArrayList;

public final class NetworkNode extends InventoryNode {
    private static final ObjectType TYPE = ObjectType.Network;
    private EntityReference entityRef;
    private Network network;

    private NetworkNode(ConnectionContext context, Network network, ListingContext node) {
        // Starts with placeholder header values and an empty data array so that encoding happens
        // lazily; the network must be set before init because init reads getEntity.
        this(context, (short)0, 0, 0, "<INIT>", InventoryNode.EMPTY_BYTES);
        this.entityRef = null;
        this.network = null;
        this.network = network;
        init(node);
    }

    /**
     * flags, checksum and dataSize are not forwarded; zeros are passed, so those values come from
     * init and from encoding.
     */
    private NetworkNode(ConnectionContext context, short flags, int checksum, int dataSize, String identifier, byte[] data) {
        super(context, (short)0, 0, 0, identifier, data);
        this.entityRef = null;
        this.network = null;
    }

    public static NetworkNode create(ConnectionContext context, Network network, ListingContext node) {
        if (context != null && network != null) {
            return new NetworkNode(context, network, node);
        }
        return null;
    }

    @Override
    public final ObjectType getType2() {
        return NetworkNode.TYPE;
    }

    @Override
    public final String getTypeName() {
        return EntityKind.SwitchNetwork.toString();
    }

    @Override
    public final String getDisplayType() {
        return "Network";
    }

    @Override
    protected final ArrayList loadChildren(boolean recursive) {
        return null;
    }

    @Override
    public final void loadCustomValues() {
        super.loadCustomValues();
        // Runs after the base binding; writeData relies on this reference being set.
        this.entityRef = new EntityReference(getContext(), getContext().findDatacenter(this.network));
    }

    @Override
    public final void writeData(DataOutput out) {
        super.writeData(out);
        // The datacenter reference comes after the base payload, which ends with the permissions.
        this.entityRef.writeTo(out);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof NetworkNode)) {
            return false;
        }
        NetworkNode pn = (NetworkNode)obj;
        // Two nodes count as equal when their encoded blocks have the same CRC, whatever their
        // identifiers.
        if (getChecksum() == pn.getChecksum()) {
            return true;
        }
        return false;
    }

    @Override
    public final ManagedEntity getEntity() {
        return this.network;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return this.network;
    }
}
