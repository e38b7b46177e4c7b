/*
 * Wraps a vCenter datacenter as an inventory node that is always a container. create builds it
 * only for a non-null context and datacenter. The private constructor first sets up the superclass
 * with placeholder values, then stores the datacenter and calls init. loadChildren turns each of
 * the four folders into a FolderNode through add, which lets that folder node collect itself into
 * the child list. Two nodes compare equal by checksum alone.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.ArrayList;

/**
 * Inventory node for a datacenter. Its children are its four folders (hosts, VMs, datastores,
 * networks); a VM-only listing keeps just the hosts and VM folders.
 */
public final class DatacenterNode extends InventoryNode {
    private static final ObjectType TYPE = ObjectType.DataCenter;
    private Datacenter datacenter;

    private DatacenterNode(ConnectionContext context, Datacenter datacenter, ListingContext node) {
        // The superclass starts with zero values, the placeholder identifier "<INIT>" and empty
        // data, before the datacenter is stored and init runs.
        this(context, (short) 0, 0, 0, "<INIT>", InventoryNode.EMPTY_BYTES);
        this.datacenter = datacenter;
        init(node);
    }

    private DatacenterNode(ConnectionContext context, short flags, int checksum, int dataSize, String identifier, byte[] data) {
        // The flags, checksum and data size passed in are not forwarded; the superclass always
        // receives zeros along with the given identifier and data.
        super(context, (short) 0, 0, 0, identifier, data);
    }

    public static DatacenterNode create(ConnectionContext context, Datacenter datacenter, ListingContext node) {
        // Returns null instead of a node when the context or the datacenter is missing, so callers
        // must check the result.
        if (context != null && datacenter != null) {
            return new DatacenterNode(context, datacenter, node);
        }
        return null;
    }

    @Override
    public final ObjectType getType2() {
        return TYPE;
    }

    @Override
    public final String getTypeName() {
        return EntityKind.DataCenter.toString();
    }

    @Override
    public final String getDisplayType() {
        return "Datacenter";
    }

    @Override
    public final boolean isContainer() {
        return true;
    }

    @Override
    protected final ArrayList loadChildren(boolean recursive) {
        // Without a datacenter there is nothing to list. Null, not an empty list, is also the
        // result when no folder yields a child.
        if (this.datacenter == null) {
            return null;
        }
        ArrayList children = new ArrayList();
        // One ListingContext is shared by all four folders. It is enabled only for a recursive
        // listing and filled with the include and exclude mappings for this datacenter.
        ListingContext node = ListingContext.create();
        node.setEnabled(recursive);
        getContext().fillMappings(node, this.includeList, this.excludeList, this.datacenter);
        try {
            add(children, this.datacenter.getHostFolder(), FolderType.HostFolder, node, recursive);
            add(children, this.datacenter.getVmFolder(), FolderType.VmFolder, node, recursive);
            add(children, this.datacenter.getDatastoreFolder(), FolderType.DatastoreFolder, node, recursive);
            add(children, this.datacenter.getNetworkFolder(), FolderType.NetworkFolder, node, recursive);
        } catch (Exception fault) {
            reportError(fault, "listDatacenter");
        }
        return children.size() > 0 ? children : null;
    }

    private void add(ArrayList children, Folder folder, FolderType type, ListingContext node, boolean recursive) {
        // The shared context's name is cleared before each folder so that no name from the
        // previous folder carries over.
        node.setName(null);
        // FolderNode.create may return null, in which case the folder adds nothing.
        InventoryNode item = FolderNode.create(getContext(), folder, node, type, false);
        if (item != null) {
            item.collect(children, recursive);
        }
    }

    @Override
    public final ManagedEntity getEntity() {
        return this.datacenter;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return this.datacenter;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality rests only on the checksum; the wrapped datacenter is not compared.
        return (obj instanceof DatacenterNode) && getChecksum() == ((DatacenterNode) obj).getChecksum();
    }
}
