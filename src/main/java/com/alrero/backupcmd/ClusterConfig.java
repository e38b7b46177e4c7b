/*
 * Writes cluster settings to a DataOutput in one fixed field order, from either a
 * ClusterConfigInfoEx or a ClusterConfigSpecEx, whichever the constructor got. Each part starts
 * with writeNullable, which decides whether that part's fields follow, so a reader must read in
 * the same order to stay aligned. serialize and write share the HA, DRS, DPM and rule writers;
 * only write adds an operation and a remove key for each rule.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ClusterConfigInfoEx;
import com.vmware.vim25.ClusterConfigSpecEx;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.ClusterDpmConfigInfo;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.ClusterRuleInfo;
import com.vmware.vim25.ClusterRuleSpec;

import java.io.DataOutput;

/**
 * Writes a cluster's HA, DRS and DPM settings and its rules, from the cluster's configuration
 * (serialize) or from a reconfigure spec of a scheduled task (write).
 */
public final class ClusterConfig extends ConfigNode implements Persistable {
    private ClusterConfigInfoEx info;
    /**
     * Only the one of info and spec that the chosen constructor sets is non-null; the other stays
     * null.
     */
    private ClusterConfigSpecEx spec;

    public ClusterConfig(ConnectionContext context, ClusterConfigInfoEx info) {
        super(context);
        this.info = info;
    }

    public ClusterConfig(ConnectionContext context, ClusterConfigSpecEx spec) {
        super(context);
        this.spec = spec;
    }

    public final void serialize(DataOutput out) {
        // When info is null, no settings follow the marker, as on an object built from a spec.
        if (writeNullable(out, this.info)) {
            writeDas(out, this.info.getDasConfig());
            writeDrs(out, this.info.getDrsConfig());
            writeDpm(out, this.info.getDpmConfigInfo());
            ClusterRuleInfo[] rules = this.info.getRule();
            // The rule count comes before the rules; a null array is written as count 0 with no
            // rules, the same as an empty array.
            writeShortValue(out, rules == null ? 0 : rules.length);
            for (int i = 0; rules != null && i < rules.length; i++) {
                writeRule(out, rules[i]);
            }
        }
    }

    public final void write(DataOutput out) {
        if (writeNullable(out, this.spec)) {
            writeDas(out, this.spec.getDasConfig());
            writeDrs(out, this.spec.getDrsConfig());
            writeDpm(out, this.spec.getDpmConfig());
            ClusterRuleSpec[] rules = this.spec.getRulesSpec();
            writeShortValue(out, rules == null ? 0 : rules.length);
            for (int i = 0; rules != null && i < rules.length; i++) {
                // Each spec rule writes its operation and remove key before the rule info, so the
                // spec and info layouts differ only here.
                writeEnum(out, rules[i].getOperation());
                writeObject(out, rules[i].getRemoveKey());
                writeRule(out, rules[i].getInfo());
            }
        }
    }

    private void writeDas(DataOutput out, ClusterDasConfigInfo das) {
        if (writeNullable(out, das)) {
            writeBooleanObject(out, das.getEnabled());
            writeString(out, das.getVmMonitoring());
            writeString(out, das.getHostMonitoring());
            writeIntegerObject(out, das.getFailoverLevel());
            writeBooleanObject(out, das.getAdmissionControlEnabled());
        }
    }

    private void writeDrs(DataOutput out, ClusterDrsConfigInfo drs) {
        if (writeNullable(out, drs)) {
            writeBooleanObject(out, drs.getEnabled());
            writeBooleanObject(out, drs.getEnableVmBehaviorOverrides());
            writeEnum(out, drs.getDefaultVmBehavior());
            writeIntegerObject(out, drs.getVmotionRate());
        }
    }

    private void writeDpm(DataOutput out, ClusterDpmConfigInfo dpm) {
        if (writeNullable(out, dpm)) {
            writeBooleanObject(out, dpm.getEnabled());
            writeEnum(out, dpm.getDefaultDpmBehavior());
            writeIntegerObject(out, dpm.getHostPowerActionRate());
        }
    }

    private void writeRule(DataOutput out, ClusterRuleInfo rule) {
        if (writeNullable(out, rule)) {
            // The rule's simple class name is written first, so the kind of rule travels with its
            // common fields; fields that only a subclass has are not written.
            writeString(out, rule.getClass().getSimpleName());
            writeString(out, rule.getName());
            writeBooleanObject(out, rule.getEnabled());
            writeBooleanObject(out, rule.getMandatory());
            writeBooleanObject(out, rule.getUserCreated());
            writeEnum(out, rule.getStatus());
        }
    }
}
