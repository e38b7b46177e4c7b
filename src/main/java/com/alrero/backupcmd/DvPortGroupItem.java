/*
 * Wraps one distributed virtual portgroup as an inventory node that has no children and writes its
 * configuration to a stream. The create factory builds the node, stores the portgroup and passes
 * the listing context to init. loadCustomValues then gathers a config writer, a reference to the
 * owning switch and the uplink flag. writeData emits those after the base node data. writeData
 * reads fields that only loadCustomValues sets, so that call has to come first.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataOutput;
import java.util.ArrayList;

public final class DvPortGroupItem extends InventoryNode
{
    private static final ObjectType objectType = ObjectType.DistributedVirtualPortGroup;
    private PortgroupConfigWriter portgroupConfig = null;
    private EntityReference switchRef = null;
    private boolean uplink = false;

    private DistributedVirtualPortgroup portgroup = null;

    private DvPortGroupItem(ConnectionContext context,
                            DistributedVirtualPortgroup portgroup,
                            ListingContext mapListing)
    {
        // Chains to the raw constructor with placeholder values. The portgroup is stored before
        // init is called, so getEntity and getManagedObject already return it while init runs.
        this(context, (short)0, 0, 0, "<INIT>", InventoryNode.EMPTY_BYTES);
        this.portgroup = portgroup;
        init(mapListing);
    }

    private DvPortGroupItem(ConnectionContext context, short size, int chksum, int op, String name, byte endian[])
    {
        super(context, (short)0, 0, 0, name, endian);
    }

    public static DvPortGroupItem create(ConnectionContext context,
                                         DistributedVirtualPortgroup portgroup,
                                         ListingContext mapListing)
    {
        // Returns null instead of building a node when the context or portgroup is missing. A null
        // listing context is passed through unchanged.
        if (context == null || portgroup == null)
            return null;
        return new DvPortGroupItem(context, portgroup, mapListing);
    }

    @Override
    public final ObjectType getType2()
    {
        return objectType;
    }

    @Override
    public final String getTypeName()
    {
        if (uplink)
            return EntityKind.UplinkPortGroup.toString();
        else
            return EntityKind.DistributedPortGroup.toString();
    }

    @Override
    public final String getDisplayType()
    {
        return "Network";
    }

    @Override
    public final ManagedEntity getEntity()
    {
        return portgroup;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject()
    {
        return portgroup;
    }

    @Override
    protected final ArrayList loadChildren(boolean recursed)
    {
        // Portgroups are leaves, so no child list is ever built.
        return null;
    }

    @Override
    public final void loadCustomValues()
    {
        super.loadCustomValues();

        portgroupConfig = new PortgroupConfigWriter(getContext(), portgroup.getConfig());
        switchRef = new EntityReference(getContext(), portgroup.getConfig().getDistributedVirtualSwitch());
        DistributedVirtualSwitch vds = (DistributedVirtualSwitch)switchRef.getEntity();
        ManagedObjectReference refs[] = vds.getConfig().getUplinkPortgroup();
        ManagedObjectReference pref = portgroup.getMOR();
        // The portgroup is an uplink one when its switch lists it among the uplink portgroups
        uplink = false;
        // Both the type and the value strings must match. For example, with three uplink
        // references where the second matches, the loop sets the flag at index 1 and stops, and
        // getTypeName then reports the uplink kind. A null array leaves the flag false.
        for (int i = 0; (refs != null) && (i < refs.length); i ++)
            if (refs[i].getType().equals(pref.getType()) &&
                refs[i].getVal().equals(pref.getVal())) {
                uplink = true;
                break;
            }
    }

    @Override
    public final void writeData(DataOutput stream)
    {
        // Stream layout: base node data, then the portgroup spec, then the switch reference, with
        // the uplink flag last.
        super.writeData(stream);
        portgroupConfig.writeSpec(stream);
        switchRef.writeTo(stream);
        writeBoolean(stream, uplink);
    }

    @Override
    public final boolean equals(Object object)
    {
        if (object == null)
            return false;
        if (object instanceof DvPortGroupItem) {
            DvPortGroupItem item = (DvPortGroupItem)object;
            // Two items count as equal when their checksums match, whichever portgroups they wrap.
            if (getChecksum() == item.getChecksum())
                return true;
        }
        return false;
    }
}
