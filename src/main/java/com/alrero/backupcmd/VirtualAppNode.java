/*
 * Represents a vApp in the inventory tree. It lists nested resource pools, nested vApps and VMs as
 * child nodes, loads the vApp's resource, vApp and parent-folder configuration, and writes them
 * after the base node data. A node is made through create, which builds it with placeholder name
 * and info and then runs init with the listing context. loadCustomValues must run before
 * writeData, since the three config fields stay null until then. State is derived by walking VM
 * power states through the pool tree.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.DataOutput;
import java.util.ArrayList;

public final class VirtualAppNode extends InventoryNode
{
    private static final ObjectType TYPE = ObjectType.VirtualApp;

    /**
     * These three stay null from construction until loadCustomValues fills them, and writeData
     * dereferences all three.
     */
    private ResourceConfigNode config;
    private VAppConfigRecord vAppConfig; // VApp config
    private EntityReference folder;
    private VirtualApp vApp;

    /**
     * Starts from placeholder values (name <INIT> and empty info) and then hands the listing
     * context to init.
     */
    private VirtualAppNode(final ConnectionContext context,
            final VirtualApp vApp, final ListingContext listCtx) {
        this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.config = null;
        this.vAppConfig = null;
        this.folder = null;
        this.vApp = vApp;
        init(listCtx);
    }

    /**
     * Forwards only name and info; the base always receives zero for level and both reference
     * numbers, whatever is passed here.
     */
    private VirtualAppNode(final ConnectionContext context, final short level,
            final int referenceCount, final int referenceIndex,
            final String name, final byte[] info) {
        super(context, (short) 0, 0, 0, name, info);
    }

    /**
     * Returns null for a missing context or vApp, so callers must check the result, as
     * loadChildren does.
     */
    public static VirtualAppNode create(final ConnectionContext context,
            final VirtualApp vapp, final ListingContext listCtx) {
        if ((context == null) || (vapp == null)) {
            return null;
        }
        return new VirtualAppNode(context, vapp, listCtx);
    }

    @Override
    public final ObjectType getType2() {
        return VirtualAppNode.TYPE;
    }

    @Override
    public final String getTypeName() {
        return EntityKind.VApp.toString();
    }

    @Override
    public final String getDisplayType() {
        return "VirtualApp";
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected final ArrayList loadChildren(final boolean addChildren) {
        if (this.vApp == null) {
            return null;
        }

        // One listing context is shared by all children; its name is cleared before each child so
        // none inherits the previous child's name.
        final ArrayList tasks = new ArrayList();
        final ListingContext listCtx = ListingContext.create();
        InventoryNode item = null;

        listCtx.setEnabled(addChildren);
        getContext().fillMappings(listCtx, includeList, excludeList,
                this.vApp);
        try {
            final ResourcePool[] childPools = this.vApp.getResourcePools();

            for (int i = 0; (childPools != null) && (i < childPools.length); i++) {
                listCtx.setName(null);
                // Nested vApps come back from getResourcePools as resource pools and are told
                // apart by instanceof, so each gets the matching node type.
                if (childPools[i] instanceof VirtualApp) {
                    item = VirtualAppNode.create(getContext(),
                            (VirtualApp) childPools[i], listCtx);
                } else {
                    item = ResourcePoolNode.create(getContext(), childPools[i],
                            listCtx);
                }
                if (item != null) {
                    item.collect(tasks, addChildren);
                }
            }
            // Handle VMs
            final VirtualMachine[] vmList = this.vApp.getVMs();

            for (int i = 0; (vmList != null) && (i < vmList.length); i++) {
                listCtx.setName(null);
                item = VmEntity.create(getContext(), vmList[i], listCtx, true);
                if (item != null) {
                    item.collect(tasks, addChildren);
                }
            }
        } catch (final Exception vixExc) {
            // Any failure reports the error and discards the children gathered so far, so a
            // partial list is never returned.
            reportError(vixExc, "");
            tasks.clear();
        }
        // An empty result is returned as null rather than as an empty list.
        if (tasks.size() > 0) {
            return tasks;
        }
        return null;
    }

    @Override
    public final void loadCustomValues() {
        super.loadCustomValues();
        // Set the info for the resource pool
        this.config = new ResourceConfigNode(getContext(),
                this.vApp.getConfig());
        // Other data
        this.vAppConfig = new VAppConfigRecord(getContext(),
                this.vApp.getVAppConfig());
        this.folder = new EntityReference(getContext(),
                (ManagedEntity) null);
        Folder temp;
        // If fetching the parent folder or resolving its name throws, the folder reference keeps a
        // null entity instead of failing the load.
        try {
            temp = this.vApp.getParentFolder();
            getContext().getEntityName(temp);
        } catch (final Exception vixExc1) {
            temp = null;
        }
        this.folder.setEntity(temp);
    }

    @Override
    public final void writeData(final DataOutput out) {
        super.writeData(out);
        this.config.writeTo(out);
        this.vAppConfig.writeConfig(out);
        this.folder.writeTo(out);
    }

    /**
     * Walks the pool tree depth-first, checking this pool's VMs before recursing into child pools.
     * Any powered-on VM returns Running at once; otherwise a suspended VM anywhere gives
     * Suspended, and everything else stays Stopped. Example: VMs off, suspended and off plus a
     * child pool with one running VM give Running; without that child the result is Suspended.
     */
    private ConnectionState computeState(final ResourcePool pool) {
        ConnectionState state = ConnectionState.Stopped;

        if (this.vApp != null) {
            state = ConnectionState.Stopped;
            try {
                final VirtualMachine[] vmList = pool.getVMs();
                ConnectionState state2 = ConnectionState.PowerOff;

                for (int i = 0; (vmList != null) && (i < vmList.length); i++) {
                    if (vmList[i] != null) {
                        final VirtualMachinePowerState currState = vmList[i]
                                .getRuntime().getPowerState();

                        if (currState == VirtualMachinePowerState.poweredOn) {
                            state2 = ConnectionState.PowerOn;
                        } else if (currState == VirtualMachinePowerState.poweredOff) {
                            state2 = ConnectionState.PowerOff;
                        } else if (currState == VirtualMachinePowerState.suspended) {
                            state2 = ConnectionState.Suspended;
                        } else {
                            state2 = ConnectionState.PowerOff;
                        }
                    } else {
                        // A null VM entry counts as powered off.
                        state2 = ConnectionState.PowerOff;
                    }
                    if (state2 == ConnectionState.PowerOn) {
                        // One running VM is enough
                        return ConnectionState.Running;
                    } else if (state2 == ConnectionState.Suspended) {
                        state = ConnectionState.Suspended;
                    }
                }
                final ResourcePool[] childPools = pool.getResourcePools();

                for (int i = 0; (childPools != null) && (i < childPools.length); i++) {
                    state2 = computeState(childPools[i]);
                    if (state2 == ConnectionState.Running) {
                        return state2;
                    } else if (state2 == ConnectionState.Suspended) {
                        state = state2;
                    }
                }
            } catch (final Exception vixExc) {
                // keep the state found so far
            }
        }
        return state;
    }

    @Override
    public final ConnectionState getState() {
        // The vApp itself is passed as the root pool.
        final ConnectionState state = computeState(this.vApp);

        return state;
    }

    @Override
    public final boolean equals(final Object vApps) {
        if (vApps == null) {
            return false;
        }
        if (!(vApps instanceof VirtualAppNode)) {
            return false;
        }
        final VirtualAppNode vapp2 = (VirtualAppNode) vApps;

        // Equality rests only on the two nodes' checksums, so nodes for different vApps with equal
        // checksums compare equal.
        if (getChecksum() == vapp2.getChecksum()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final ManagedEntity getEntity() {
        return this.vApp;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return this.vApp;
    }
}
