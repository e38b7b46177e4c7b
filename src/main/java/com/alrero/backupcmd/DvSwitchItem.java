/*
 * Wraps one distributed virtual switch as an inventory node whose children are its portgroups.
 * loadChildren walks the switch's portgroups through DvPortGroupItem.create and collect. It uses a
 * child listing context that is enabled only for recursive loads. loadCustomValues reads the
 * product version, config, capability, network resource pools and uplink portgroup references from
 * the switch. writeData emits them in that same order after the base node data, so
 * loadCustomValues has to run before writeData.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.DVSNetworkResourcePool;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataOutput;
import java.util.ArrayList;

public final class DvSwitchItem extends InventoryNode
{
    private static final ObjectType objectType = ObjectType.DistributedVirtualSwitch;
    private SwitchConfigItem configItem = null;
    private DvsCapabilityWriter capabilityItem = null;
    private NetworkResourcePoolWriter networkResourcePools[] = null;
    private EntityReference uplinkPortgroups[] = null;
    private String productVersion = null;

    private DistributedVirtualSwitch dvs = null;

    private DvSwitchItem(ConnectionContext context,
                         DistributedVirtualSwitch dvs,
                         ListingContext mapListing)
    {
        // The switch is stored before init is called, so getEntity and getManagedObject already
        // return it while init runs.
        this(context, (short)0, 0, 0, "<INIT>", InventoryNode.EMPTY_BYTES);
        this.dvs = dvs;
        init(mapListing);
    }

    private DvSwitchItem(ConnectionContext context, short size, int chksum, int op, String name, byte endian[])
    {
        super(context, (short)0, 0, 0, name, endian);
    }

    public static DvSwitchItem create(ConnectionContext context,
                                      DistributedVirtualSwitch dvs,
                                      ListingContext mapListing)
    {
        // Returns null instead of building a node when the context or switch is missing.
        if (context == null || dvs == null)
            return null;
        return new DvSwitchItem(context, dvs, mapListing);
    }

    @Override
    public final ObjectType getType2()
    {
        return objectType;
    }

    @Override
    public final String getTypeName()
    {
        return EntityKind.DistributedSwitch.toString();
    }

    @Override
    public final String getDisplayType()
    {
        return "DistributedVirtualSwitch";
    }

    @Override
    public final String getDescription()
    {
        // The description is the switch product version, which stays null until loadCustomValues
        // runs.
        return productVersion;
    }

    @Override
    public final ManagedEntity getEntity()
    {
        return dvs;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject()
    {
        return dvs;
    }

    @Override
    protected final ArrayList loadChildren(boolean recursed)
    {
        if (dvs == null)
            return null;

        ArrayList list = new ArrayList();
        // One listing context is shared by all children. It is enabled only when recursed is true,
        // and its mappings come from this node's include and exclude lists for this switch.
        ListingContext childListing = ListingContext.create();
        childListing.setEnabled(recursed);
        getContext().fillMappings(childListing, includeList, excludeList, dvs);

        try {
            DistributedVirtualPortgroup groups[] = dvs.getPortgroup();
            // A switch without portgroups yields null, not an empty list.
            if (groups == null)
                return null;
            for (DistributedVirtualPortgroup group : groups) {
                // Clears any name left on the shared context before each child is created from it.
                childListing.setName(null);
                DvPortGroupItem item = DvPortGroupItem.create(getContext(), group, childListing);
                // A null item is skipped. Each item gets the same result list and the recursed
                // flag.
                if (item != null)
                    item.collect(list, recursed);
            }
        } catch (Exception e) {
            // Any failure is reported and all children collected so far are discarded, so the
            // method returns null rather than a partial list.
            reportError(e, "");
            list.clear();
        }

        // An empty result is reported as null.
        return ((list.size() > 0) ? list : null);
    }

    @Override
    public final void loadCustomValues()
    {
        super.loadCustomValues();
        productVersion = dvs.getConfig().getProductInfo().getVersion();
        configItem = new SwitchConfigItem(getContext(), dvs.getConfig());
        capabilityItem = new DvsCapabilityWriter(getContext(), dvs.getCapability());

        // Reset to null first, so a switch that reports no pools does not keep the array from an
        // earlier load.
        networkResourcePools = null;
        DVSNetworkResourcePool pools[] = dvs.getNetworkResourcePool();
        if (pools != null) {
            // One writer per pool, in the order the switch returns them.
            networkResourcePools = new NetworkResourcePoolWriter[pools.length];
            for (int i = 0; i < pools.length; i ++)
                networkResourcePools[i] = new NetworkResourcePoolWriter(getContext(), pools[i]);
        }

        // Reset the same way as the pools, so a switch without uplink portgroups ends with a null
        // array.
        uplinkPortgroups = null;
        ManagedObjectReference refs[] = dvs.getConfig().getUplinkPortgroup();
        if (refs != null) {
            uplinkPortgroups = new EntityReference[refs.length];
            for (int i = 0; i < refs.length; i ++)
                uplinkPortgroups[i] = new EntityReference(getContext(), refs[i]);
        }
    }

    @Override
    public final void writeData(DataOutput stream)
    {
        super.writeData(stream);
        writeString(stream, productVersion);
        configItem.writeData(stream);
        capabilityItem.writeCapability(stream);

        // A null array and an empty array both come out as a count of zero. Otherwise the count is
        // followed by each pool's data; three pools give the count 3 and then three pool records.
        if (networkResourcePools == null)
            writeShort(stream, 0);
        else {
            writeShort(stream, networkResourcePools.length);
            for (NetworkResourcePoolWriter resourcePool : networkResourcePools)
                resourcePool.writeData(stream);
        }

        // Uses the same count-then-entries layout for the uplink portgroup references, which are
        // written in switch order.
        if (uplinkPortgroups == null)
            writeShort(stream, 0);
        else {
            writeShort(stream, uplinkPortgroups.length);
            for (EntityReference uplinkPortgroup : uplinkPortgroups)
                uplinkPortgroup.writeTo(stream);
        }
    }

    @Override
    public final boolean equals(Object object)
    {
        if (object == null)
            return false;
        if (object instanceof DvSwitchItem) {
            DvSwitchItem item = (DvSwitchItem)object;
            // Equality rests only on the checksum, not on which switch is wrapped.
            if (getChecksum() == item.getChecksum())
                return true;
        }
        return false;
    }
}
