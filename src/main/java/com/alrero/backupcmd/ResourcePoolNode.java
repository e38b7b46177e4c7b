/*
 * Inventory node for a vSphere resource pool, or for the root pool of a compute resource when the
 * pool's parent is one; the root case changes the type name and so the path segment.
 * Initialization loads the pool's resource configuration, and writeData appends it to the base
 * payload. Listing builds child nodes for nested pools, virtual apps and virtual machines through
 * a shared ListingContext and flattens them through collect. Equality compares only encoded
 * checksums.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.DataOutput;
import java.util.ArrayList;

public final class ResourcePoolNode extends InventoryNode {
    private static final ObjectType TYPE = ObjectType.ResourcePool;
    private ResourceConfigNode config;
    private ResourcePool pool;
    private boolean isRootPool;

    private ResourcePoolNode(ConnectionContext context, ResourcePool pool, ListingContext node) {
        // Placeholder header values; the pool and the root flag must be set before init because
        // init builds the path from getTypeName.
        this(context, (short)0, 0, 0, "<INIT>", InventoryNode.EMPTY_BYTES);
        this.config = null;
        this.pool = null;
        this.isRootPool = false;
        this.pool = pool;
        // A pool whose direct parent is a compute resource is treated as that resource's root
        // pool.
        ManagedEntity parent = ConnectionContext.getParentEntity(pool);
        if (parent instanceof ComputeResource) {
            this.isRootPool = true;
        }
        init(node);
    }

    private ResourcePoolNode(ConnectionContext context, short flags, int checksum, int dataSize, String identifier, byte[] data) {
        super(context, (short)0, 0, 0, identifier, data);
        this.config = null;
        this.pool = null;
        this.isRootPool = false;
    }

    public static ResourcePoolNode create(ConnectionContext context, ResourcePool pool, ListingContext node) {
        if (context != null && pool != null) {
            return new ResourcePoolNode(context, pool, node);
        }
        return null;
    }

    @Override
    public final ObjectType getType2() {
        return ResourcePoolNode.TYPE;
    }

    @Override
    public final String getTypeName() {
        if (this.isRootPool) {
            return EntityKind.RootResourcePool.toString();
        }
        return EntityKind.ResourcePool.toString();
    }

    @Override
    public final String getDisplayType() {
        return "ResourcePool";
    }

    @Override
    protected final ArrayList loadChildren(boolean recursive) {
        if (this.pool == null) {
            return null;
        }
        ArrayList ls_children = new ArrayList();
        // One ListingContext is shared by all children. Its enabled flag follows recursive, so a
        // non-recursive listing builds children without loading their details.
        ListingContext node = ListingContext.create();
        node.setEnabled(recursive);
        // Fills the shared context from this node's include and exclude lists and the pool before
        // any child is built.
        getContext().fillMappings(node, this.includeList, this.excludeList, this.pool);
        try {
            ResourcePool[] pools = this.pool.getResourcePools();
            for (int i = 0; pools != null && i < pools.length; i++) {
                // Cleared for each child so that a name set by an earlier child is not reused.
                node.setName(null);
                InventoryNode ni;
                // Virtual apps arrive among the resource pools and need their own node type, so
                // they are checked first.
                if (pools[i] instanceof VirtualApp) {
                    ni = VirtualAppNode.create(getContext(), (VirtualApp)pools[i], node);
                } else {
                    ni = create(getContext(), pools[i], node);
                }
                // collect can add the child, skip it as an excluded folder, or put its own
                // children in its place.
                if (ni != null)
                    ni.collect(ls_children, recursive);
            }
            VirtualMachine[] vms = this.pool.getVMs();
            for (int j = 0; vms != null && j < vms.length; j++) {
                node.setName(null);
                VmEntity vn = VmEntity.create(getContext(), vms[j], node, true);
                if (vn != null)
                    vn.collect(ls_children, recursive);
            }
        } catch (Exception fault) {
            // Any failure discards every child gathered so far, and the listing then reports no
            // children.
            reportError(fault, "");
            ls_children.clear();
        }
        // An empty list is returned as null, which listChildren passes on and hasNoChildren treats
        // as having no children.
        if (ls_children.size() > 0)
            return ls_children;
        return null;
    }

    @Override
    public final void loadCustomValues() {
        super.loadCustomValues();
        // Must run during init before encoding, because writeData dereferences config.
        this.config = new ResourceConfigNode(getContext(), this.pool.getConfig());
    }

    @Override
    public final void writeData(DataOutput out) {
        super.writeData(out);
        this.config.writeTo(out);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ResourcePoolNode)) {
            return false;
        }
        ResourcePoolNode pn = (ResourcePoolNode)obj;
        // Two pools count as equal when their encoded blocks have the same CRC.
        if (getChecksum() == pn.getChecksum()) {
            return true;
        }
        return false;
    }

    @Override
    public final ManagedEntity getEntity() {
        return this.pool;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return this.pool;
    }
}
