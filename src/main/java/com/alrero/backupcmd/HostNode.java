/*
 * Wraps either one HostSystem or a standalone ComputeResource as an inventory node. When built
 * from a compute resource, its first host supplies the version, connection state and managed
 * object, while the resource itself stays the bound entity and its root resource pool is the only
 * child. loadCustomValues reads the product version and compute config, and writeData writes
 * state, version, the compute-resource flag and that config.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ComputeResourceConfigInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataOutput;
import java.util.ArrayList;

public final class HostNode extends InventoryNode {

    private final static ObjectType type = ObjectType.HostSystem;
    /**
     * Product version of the host; null when there is no host. It is also returned as the
     * description.
     */
    private String version = null;
    /**
     * Assigned only in loadCustomValues, so that must run before writeData, which writes it
     * unconditionally.
     */
    private ComputeConfig config = null;
    /**
     * Records which create method was used and picks between the compute resource and the host in
     * getEntity and getDisplayType.
     */
    private boolean hasComputeResource = false;
    private HostSystem host = null;
    private ComputeResource computeResource = null;

    private HostNode(ConnectionContext context, HostSystem host, ComputeResource computeResource, ListingContext syncState) {
        this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.computeResource = computeResource;
        this.host = host;
        if (this.computeResource != null) {
            HostSystem hosts[] = null;
            // For a compute resource the passed host is replaced by its first host; for example, a
            // resource with hosts [h1, h2] uses h1, and one with a null or empty host array leaves
            // host null.
            this.host = ((this.computeResource != null && (hosts = this.computeResource.getHosts()) != null && hosts.length > 0) ? hosts[0] : null);
            this.hasComputeResource = true;
        } else {
            this.hasComputeResource = false;
        }
        this.init(syncState);
    }

    private HostNode(ConnectionContext context, short version, int len, int checksum, String name, byte[] cEntry) {
        super(context, (short) 0, 0, 0, name, cEntry);
    }

    public static HostNode create(ConnectionContext context, ComputeResource computeResource, ListingContext syncState) {
        if (context == null || computeResource == null) {
            return null;
        }
        // This overload always passes a null host, so the node's host comes from the compute
        // resource's host list.
        return new HostNode(context, null, computeResource, syncState);
    }

    public static HostNode create(ConnectionContext context, HostSystem host, ListingContext syncState) {
        if (context == null || host == null) {
            return null;
        }
        return new HostNode(context, host, null, syncState);
    }

    @Override
    public final ObjectType getType2() {
        return type;
    }

    @Override
    public final String getTypeName() {
        return EntityKind.Host.toString();
    }

    @Override
    public final String getDisplayType() {
        if (this.hasComputeResource) {
            return "ComputeResource";
        } else {
            return "HostSystem";
        }
    }

    @Override
    public final ManagedEntity getEntity() {
        if (this.hasComputeResource) {
            return this.computeResource;
        } else {
            return this.host;
        }
    }

    @Override
    protected final ArrayList loadChildren(boolean includeHiddenItems) {
        // A node built directly from a HostSystem has no compute resource and therefore no
        // children.
        if (this.computeResource == null) {
            return null;
        }

        ArrayList newList = new ArrayList();
        ListingContext syncState = ListingContext.create();
        syncState.setEnabled(includeHiddenItems);
        this.getContext().fillMappings(syncState, this.includeList, this.excludeList, this.computeResource);

        try {
            // Only the resource's root pool is listed; its contents are loaded by ResourcePoolNode
            // itself.
            if (this.computeResource.getResourcePool() != null) {
                syncState.setName(null);
                ResourcePoolNode item = ResourcePoolNode.create(this.getContext(), this.computeResource.getResourcePool(), syncState);
                if (item != null) {
                    item.collect(newList, includeHiddenItems);
                }
            }
        } catch (Exception e) {
            String message = "";
            this.reportError(e, message);
            // On failure the error is reported with an empty message and any gathered pool node is
            // dropped, so null is returned.
            newList.clear();
        }

        if (newList.size() > 0)
			return newList;
        else
			return null;
    }

    @Override
    public final void loadCustomValues() {
        // Host may be null when a compute resource has no hosts. For a compute resource this is its
        // first host, while the entity bound is the resource itself.
        super.bindEntity(this.getEntity(), this.host);
        // When the host is null the version stays null, and getDescription then returns null.
        this.version = (this.host != null) ? this.host.getConfig().getProduct().getVersion() : null;
        ComputeResourceConfigInfo cri = null;
        if (this.computeResource != null) {
            // For a plain HostSystem node cri stays null, and ComputeConfig is still built from
            // that null.
            cri = this.computeResource.getConfigurationEx();
        }
        this.config = new ComputeConfig(this.getContext(), cri);
    }

    @Override
    public final void writeData(DataOutput out) {
        // The host and the bound entity are written first, then version, the compute-resource flag
        // and the config, in that order.
        super.writeState(out, this.host, this.getEntity());
        super.writeString(out, this.version);
        super.writeBoolean(out, this.hasComputeResource);
        this.config.writeTo(out);
    }

    @Override
    public final ConnectionState getState() {
        // The host's runtime connection state is mapped one to one; any other value becomes
        // Unknown. Without a host the base class state is used.
        if (this.host != null) {
            HostSystemConnectionState connectionState = this.host.getRuntime().getConnectionState();
            if (connectionState == HostSystemConnectionState.connected) {
                return ConnectionState.Connected;
            } else if (connectionState == HostSystemConnectionState.disconnected) {
                return ConnectionState.Disconnected;
            } else if (connectionState == HostSystemConnectionState.notResponding) {
                return ConnectionState.NotResponse;
            } else {
                return ConnectionState.Unknown;
            }
        } else {
            return super.getState();
        }
    }

    @Override
    public final boolean isRefreshable() {
        // A node can be refreshed only while its host reports connected, so a compute resource
        // with no hosts is refreshable only if the base state is Connected.
        if (this.getState() == ConnectionState.Connected) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof HostNode)) {
            return false;
        }
        HostNode item = (HostNode) obj;
        if (this.getChecksum() == item.getChecksum()) {
            return true;
        }
        return false;
    }

    @Override
    public final String getDescription() {
        return this.version;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        // Returns the host even for a compute-resource node, unlike getEntity, which returns the
        // resource.
        return this.host;
    }
}
