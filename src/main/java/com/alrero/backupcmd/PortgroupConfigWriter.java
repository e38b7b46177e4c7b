/*
 * Captures a distributed portgroup configuration as a config spec and writes it to a data stream
 * field by field. The constructor copies the config info into a DVPortgroupConfigSpec, or leaves
 * the spec null when no info is given. writeSpec walks the spec in a fixed order and writes a kind
 * tag before each polymorphic part (port setting, VLAN spec, portgroup policy) so the concrete
 * subtype can be told apart. It hands repeated shapes to private helpers for bool, int, long and
 * string policies, traffic shaping, opaque blobs and inherited flags. Each array is written as a
 * count followed by its entries, and a null array is written as a zero count.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.BoolPolicy;
import com.vmware.vim25.DVPortSetting;
import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.DVPortgroupConfigSpec;
import com.vmware.vim25.DVPortgroupPolicy;
import com.vmware.vim25.DVSFailureCriteria;
import com.vmware.vim25.DVSSecurityPolicy;
import com.vmware.vim25.DVSTrafficShapingPolicy;
import com.vmware.vim25.DVSVendorSpecificConfig;
import com.vmware.vim25.DistributedVirtualSwitchKeyedOpaqueBlob;
import com.vmware.vim25.InheritablePolicy;
import com.vmware.vim25.IntPolicy;
import com.vmware.vim25.LongPolicy;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NumericRange;
import com.vmware.vim25.StringPolicy;
import com.vmware.vim25.VMwareDVSPortSetting;
import com.vmware.vim25.VMwareDVSPortgroupPolicy;
import com.vmware.vim25.VMwareUplinkPortOrderPolicy;
import com.vmware.vim25.VmwareDistributedVirtualSwitchPvlanSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchTrunkVlanSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchVlanIdSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchVlanSpec;
import com.vmware.vim25.VmwareUplinkPortTeamingPolicy;

import java.io.DataOutput;

public final class PortgroupConfigWriter extends ConfigNode implements Persistable
{
    private DVPortgroupConfigSpec spec = null;

    public PortgroupConfigWriter(ConnectionContext context, DVPortgroupConfigInfo info)
    {
        super(context);

        DVPortgroupConfigSpec config = null;
        // A null info leaves the spec null, and writeSpec then stops right after writeNullable.
        if (info != null) {
            DVPortgroupConfigSpec spec = new DVPortgroupConfigSpec();
            spec.setAutoExpand(info.getAutoExpand());
            spec.setConfigVersion(info.getConfigVersion());
            spec.setDefaultPortConfig(info.getDefaultPortConfig());
            spec.setDescription(info.getDescription());
            spec.setName(info.getName());
            spec.setNumPorts(info.getNumPorts());
            spec.setPolicy(info.getPolicy());
            spec.setPortNameFormat(info.getPortNameFormat());
            spec.setScope(info.getScope());
            spec.setType(info.getType());
            spec.setVendorSpecificConfig(info.getVendorSpecificConfig());
            config = spec;
        }
        this.spec = config;
    }

    public final void writeSpec(DataOutput stream)
    {
        DVPortgroupConfigSpec spec = this.spec;
        // The rest follows only when writeNullable reports a spec. The field order below is the
        // stream layout, so any reordering changes what is written.
        if (writeNullable(stream, spec) == false)
            return;

        writeInt(stream, spec.getNumPorts());

        DVPortSetting port = spec.getDefaultPortConfig();
        // The port setting is tagged before its fields: Null for none, VmWare for a
        // VMwareDVSPortSetting, and Base for any other DVPortSetting. The VMware subclass has to
        // be tested before the fallback, since it is also a DVPortSetting.
        if (port == null)
            writeEnum(stream, PolicyKind.Null);
        else if (port instanceof VMwareDVSPortSetting) {
            writeEnum(stream, PolicyKind.VmWare);
            VMwareDVSPortSetting _port = (VMwareDVSPortSetting)port;
            if (writeNullable(stream, _port)) {
                VmwareDistributedVirtualSwitchVlanSpec vlan = _port.getVlan();
                // The VLAN spec is tagged as Null, Pvlan, TrunkVlan or VlanId, and any other
                // subtype as Base. Each named branch writes its own fields and then the inherited
                // flag through writeVlanSpec.
                if (vlan == null)
                    writeEnum(stream, VlanKind.Null);
                else if (vlan instanceof VmwareDistributedVirtualSwitchPvlanSpec) {
                    writeEnum(stream, VlanKind.Pvlan);
                    VmwareDistributedVirtualSwitchPvlanSpec _vlan = (VmwareDistributedVirtualSwitchPvlanSpec)vlan;
                    if (writeNullable(stream, _vlan)) {
                        writeInt(stream, _vlan.getPvlanId());
                        writeVlanSpec(stream, _vlan);
                    }
                } else if (vlan instanceof VmwareDistributedVirtualSwitchTrunkVlanSpec) {
                    writeEnum(stream, VlanKind.TrunkVlan);
                    VmwareDistributedVirtualSwitchTrunkVlanSpec _vlan = (VmwareDistributedVirtualSwitchTrunkVlanSpec)vlan;
                    if (writeNullable(stream, _vlan)) {
                        NumericRange ranges[] = _vlan.getVlanId();
                        if (ranges == null)
                            writeShortValue(stream, 0);
                        else {
                            writeShortValue(stream, ranges.length);
                            // Each present range is written as start then end. Two ranges 10-20
                            // and 30-30 give the count 2, then 10, 20, 30, 30, each pair after its
                            // presence marker.
                            for (NumericRange range : ranges) {
                                if (writeNullable(stream, range)) {
                                    writeInt(stream, range.getStart());
                                    writeInt(stream, range.getEnd());
                                }
                            }
                        }
                        writeVlanSpec(stream, _vlan);
                    }
                } else if (vlan instanceof VmwareDistributedVirtualSwitchVlanIdSpec) {
                    writeEnum(stream, VlanKind.VlanId);
                    VmwareDistributedVirtualSwitchVlanIdSpec _vlan = (VmwareDistributedVirtualSwitchVlanIdSpec)vlan;
                    if (writeNullable(stream, _vlan)) {
                        writeInt(stream, _vlan.getVlanId());
                        writeVlanSpec(stream, _vlan);
                    }
                } else {
                    // An unrecognised VLAN subtype gets no presence marker, only the Base tag and
                    // its inherited flag.
                    writeEnum(stream, VlanKind.Base);
                    writeVlanSpec(stream, vlan);
                }

                // After the VLAN part come the QoS tag, uplink teaming, security, IPFIX and
                // transmit-uplink policies, then the fields shared with plain port settings.
                writeIntPolicy(stream, _port.getQosTag());

                VmwareUplinkPortTeamingPolicy teaming = _port.getUplinkTeamingPolicy();
                // Teaming layout: the reverse, notify and rolling-order flags, the failure
                // criteria, the uplink port order, the policy string and finally the teaming
                // inherited flag.
                if (writeNullable(stream, teaming)) {
                    writeBoolPolicy(stream, teaming.getReversePolicy());
                    writeBoolPolicy(stream, teaming.getNotifySwitches());
                    writeBoolPolicy(stream, teaming.getRollingOrder());

                    DVSFailureCriteria fail = teaming.getFailureCriteria();
                    if (writeNullable(stream, fail)) {
                        writeStringPolicy(stream, fail.getCheckSpeed());
                        writeIntPolicy(stream, fail.getSpeed());
                        writeBoolPolicy(stream, fail.getCheckDuplex());
                        writeBoolPolicy(stream, fail.getFullDuplex());
                        writeBoolPolicy(stream, fail.getCheckErrorPercent());
                        writeIntPolicy(stream, fail.getPercentage());
                        writeBoolPolicy(stream, fail.getCheckBeacon());
                        writeInheritable(stream, fail);
                    }

                    VMwareUplinkPortOrderPolicy order = teaming.getUplinkPortOrder();
                    if (writeNullable(stream, order)) {
                        // The active and standby uplink names are each written as a count followed
                        // by the names in order, and the order's inherited flag comes after both
                        // lists.
                        String active[] = order.getActiveUplinkPort();
                        if (active == null)
                            writeShortValue(stream, 0);
                        else {
                            writeShortValue(stream, active.length);
                            for (String pname : active)
                                writeString(stream, pname);
                        }
                        String standby[] = order.getStandbyUplinkPort();
                        if (standby == null)
                            writeShortValue(stream, 0);
                        else {
                            writeShortValue(stream, standby.length);
                            for (String pname : standby)
                                writeString(stream, pname);
                        }
                        writeInheritable(stream, order);
                    }
                    writeStringPolicy(stream, teaming.getPolicy());
                    writeInheritable(stream, teaming);
                }

                DVSSecurityPolicy security = _port.getSecurityPolicy();
                if (writeNullable(stream, security)) {
                    writeBoolPolicy(stream, security.getAllowPromiscuous());
                    writeBoolPolicy(stream, security.getMacChanges());
                    writeBoolPolicy(stream, security.getForgedTransmits());
                    writeInheritable(stream, security);
                }

                writeBoolPolicy(stream, _port.getIpfixEnabled());
                writeBoolPolicy(stream, _port.getTxUplink());
                // The VMware branch ends with the same common tail that the Base branch writes.
                writePortSetting(stream, _port);
            }
        } else {
            writeEnum(stream, PolicyKind.Base);
            // The port is non-null here, so writePortSetting writes its fields with no presence
            // marker of its own.
            writePortSetting(stream, port);
        }

        // After the port config come the name format, scope references, vendor blobs, auto-expand
        // flag, name, type, portgroup policy and description.
        writeString(stream, spec.getPortNameFormat());

        ManagedObjectReference refs[] = spec.getScope();
        if (refs == null)
            writeShortValue(stream, 0);
        else {
            writeShortValue(stream, refs.length);
            for (ManagedObjectReference ref : refs)
                writeManagedObjectReference(stream, ref);
        }

        DistributedVirtualSwitchKeyedOpaqueBlob blobs[] = spec.getVendorSpecificConfig();
        if (blobs == null)
            writeShortValue(stream, 0);
        else {
            writeShortValue(stream, blobs.length);
            for (DistributedVirtualSwitchKeyedOpaqueBlob blob : blobs)
                writeBlob(stream, blob);
        }

        writeBooleanObject(stream, spec.getAutoExpand());
        writeString(stream, spec.getName());
        writeString(stream, spec.getType());

        DVPortgroupPolicy policy = spec.getPolicy();
        // The policy is tagged the same way as the port setting, with the VMware subclass tested
        // before the Base fallback.
        if (policy == null)
            writeEnum(stream, PolicyKind.Null);
        else if (policy instanceof VMwareDVSPortgroupPolicy) {
            writeEnum(stream, PolicyKind.VmWare);
            VMwareDVSPortgroupPolicy _policy = (VMwareDVSPortgroupPolicy)policy;
            if (writeNullable(stream, _policy)) {
                // The VMware branch writes three primitive override flags and the nullable IPFIX
                // flag before the fields shared with base policies.
                writeBoolean(stream, _policy.isVlanOverrideAllowed());
                writeBoolean(stream, _policy.isUplinkTeamingOverrideAllowed());
                writeBoolean(stream, _policy.isSecurityPolicyOverrideAllowed());
                writeBooleanObject(stream, _policy.getIpfixOverrideAllowed());
                writePortgroupPolicy(stream, _policy);
            }
        } else {
            writeEnum(stream, PolicyKind.Base);
            writePortgroupPolicy(stream, policy);
        }

        writeString(stream, spec.getDescription());
    }

    /**
     * Writes the single inherited flag; a null policy writes nothing. Every call site passes a
     * value already known to be non-null.
     */
    private void writeInheritable(DataOutput stream, InheritablePolicy policy)
    {
        if (policy == null)
            return;
        writeBoolean(stream, policy.isInherited());
    }

    private void writeBlob(DataOutput stream, DistributedVirtualSwitchKeyedOpaqueBlob blob)
    {
        if (writeNullable(stream, blob) == false)
            return;
        // The opaque data is written before the key.
        writeString(stream, blob.getOpaqueData());
        writeString(stream, blob.getKey());
    }

    private void writeBoolPolicy(DataOutput stream, BoolPolicy policy)
    {
        // Layout: presence marker, the nullable value, then the inherited flag. The int, long and
        // string policy helpers follow the same pattern.
        if (writeNullable(stream, policy) == false)
            return;
        writeBooleanObject(stream, policy.getValue());
        writeInheritable(stream, policy);
    }

    private void writeTrafficShaping(DataOutput stream, DVSTrafficShapingPolicy shaping)
    {
        if (writeNullable(stream, shaping) == false)
            return;
        // Layout: the enabled flag, then the average, peak and burst policies, then the shaping
        // inherited flag.
        writeBoolPolicy(stream, shaping.getEnabled());
        writeLongPolicy(stream, shaping.getAverageBandwidth());
        writeLongPolicy(stream, shaping.getPeakBandwidth());
        writeLongPolicy(stream, shaping.getBurstSize());
        writeInheritable(stream, shaping);
    }

    private void writeLongPolicy(DataOutput stream, LongPolicy _long)
    {
        if (writeNullable(stream, _long) == false)
            return;
        writeLong(stream, _long.getValue());
        writeInheritable(stream, _long);
    }

    private void writeStringPolicy(DataOutput stream, StringPolicy _string)
    {
        if (writeNullable(stream, _string) == false)
            return;
        writeString(stream, _string.getValue());
        writeInheritable(stream, _string);
    }

    private void writePortSetting(DataOutput stream, DVPortSetting port)
    {
        // A null port writes nothing; both callers pass a non-null setting.
        if (port == null)
            return;
        DVSVendorSpecificConfig config = port.getVendorSpecificConfig();
        // The vendor config is written as a blob count with the blobs, then its inherited flag.
        if (writeNullable(stream, config)) {
            DistributedVirtualSwitchKeyedOpaqueBlob blobs[] = config.getKeyValue();
            if (blobs == null)
                writeShortValue(stream, 0);
            else {
                writeShortValue(stream, blobs.length);
                for (DistributedVirtualSwitchKeyedOpaqueBlob blob : blobs)
                    writeBlob(stream, blob);
            }
            writeInheritable(stream, config);
        }

        // Common tail: the blocked and direct-path flags, inbound and outbound shaping, and the
        // resource pool key.
        writeBoolPolicy(stream, port.getBlocked());
        writeBoolPolicy(stream, port.getVmDirectPathGen2Allowed());
        writeTrafficShaping(stream, port.getInShapingPolicy());
        writeTrafficShaping(stream, port.getOutShapingPolicy());
        writeStringPolicy(stream, port.getNetworkResourcePoolKey());
    }

    private void writeIntPolicy(DataOutput stream, IntPolicy _int)
    {
        if (writeNullable(stream, _int) == false)
            return;
        writeInt(stream, _int.getValue());
        writeInheritable(stream, _int);
    }

    private void writePortgroupPolicy(DataOutput stream, DVPortgroupPolicy policy)
    {
        if (policy == null)
            return;
        // Writes five primitive override flags, then the nullable resource-pool flag. No presence
        // marker is written, since callers have already handled null.
        writeBoolean(stream, policy.isBlockOverrideAllowed());
        writeBoolean(stream, policy.isShapingOverrideAllowed());
        writeBoolean(stream, policy.isVendorConfigOverrideAllowed());
        writeBoolean(stream, policy.isLivePortMovingAllowed());
        writeBoolean(stream, policy.isPortConfigResetAtDisconnect());
        writeBooleanObject(stream, policy.getNetworkResourcePoolOverrideAllowed());
    }

    private void writeVlanSpec(DataOutput stream, VmwareDistributedVirtualSwitchVlanSpec vlan)
    {
        if (vlan == null)
            return;
        // Only the inherited flag is written for the base VLAN part. The subtype-specific fields
        // are written by the caller before this.
        writeInheritable(stream, vlan);
    }
}
