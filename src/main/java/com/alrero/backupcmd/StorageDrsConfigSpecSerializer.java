/*
 * Turns Storage DRS configuration into a flat binary record on a DataOutput. The source is either
 * a live config info, converted to an equivalent spec first, or a spec given directly. Both
 * constructors only fill the single configSpec field, and write walks it depth-first: pod
 * settings, then the space and I/O balance thresholds, then rules, options and finally the per-VM
 * settings. Each nullable object is guarded by writeNullable, and each array is preceded by a
 * short count, with a null array written as count 0. Rule entries carry a RuleType tag that picks
 * which fields follow.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.ArrayUpdateSpec;
import com.vmware.vim25.ClusterAffinityRuleSpec;
import com.vmware.vim25.ClusterAntiAffinityRuleSpec;
import com.vmware.vim25.ClusterRuleInfo;
import com.vmware.vim25.ClusterRuleSpec;
import com.vmware.vim25.ClusterVmHostRuleInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.StorageDrsConfigInfo;
import com.vmware.vim25.StorageDrsConfigSpec;
import com.vmware.vim25.StorageDrsIoLoadBalanceConfig;
import com.vmware.vim25.StorageDrsOptionSpec;
import com.vmware.vim25.StorageDrsPodConfigInfo;
import com.vmware.vim25.StorageDrsPodConfigSpec;
import com.vmware.vim25.StorageDrsSpaceLoadBalanceConfig;
import com.vmware.vim25.StorageDrsVmConfigInfo;
import com.vmware.vim25.StorageDrsVmConfigSpec;
import com.vmware.vim25.VirtualDiskAntiAffinityRuleSpec;

import java.io.DataOutput;

public final class StorageDrsConfigSpecSerializer extends ConfigNode
		implements Persistable {
	/**
	 * Holds the spec that write serializes; null is allowed, and write then stops after the
	 * writeNullable call for it.
	 */
	private StorageDrsConfigSpec configSpec = null;

	/**
	 * Converts the info form through toConfigSpec, so a null info yields a null spec.
	 */
	public StorageDrsConfigSpecSerializer(ConnectionContext context,
			StorageDrsConfigInfo sdrsConfig) {
		super(context);
		this.configSpec = toConfigSpec(sdrsConfig);
	}

	public StorageDrsConfigSpecSerializer(ConnectionContext context,
			StorageDrsConfigSpec configSpec) {
		super(context);
		this.configSpec = configSpec;
	}

	/**
	 * The order of the calls below is the record layout: every field, count and tag is positional,
	 * so reordering, adding or dropping a call changes the stream format.
	 */
	public final void write(final DataOutput out) {
		StorageDrsConfigSpec sdrsConfigSpec = this.configSpec;
		if (writeNullable(out, sdrsConfigSpec)) {
			StorageDrsPodConfigSpec podConfigSpec = sdrsConfigSpec
					.getPodConfigSpec();
			// Pod settings are written only when the pod spec is present; the VM section after
			// this block is written either way.
			if (writeNullable(out, podConfigSpec)) {
				// write the configuration info
				writeBooleanObject(out, podConfigSpec.getEnabled());
				writeBooleanObject(out,
						podConfigSpec.getIoLoadBalanceEnabled());
				writeString(out, podConfigSpec.getDefaultVmBehavior());
				writeIntegerObject(out,
						podConfigSpec.getLoadBalanceInterval());
				writeBooleanObject(out,
						podConfigSpec.getDefaultIntraVmAffinity());

				StorageDrsSpaceLoadBalanceConfig spaceLBConfig = podConfigSpec
						.getSpaceLoadBalanceConfig();
				if (writeNullable(out, spaceLBConfig)) {
					writeIntegerObject(out,
							spaceLBConfig.getSpaceUtilizationThreshold());
					writeIntegerObject(out,
							spaceLBConfig.getMinSpaceUtilizationDifference());
				}
				StorageDrsIoLoadBalanceConfig ioLBConfig = podConfigSpec
						.getIoLoadBalanceConfig();
				if (writeNullable(out, ioLBConfig)) {
					writeIntegerObject(out, ioLBConfig.getIoLatencyThreshold());
					writeIntegerObject(out,
							ioLBConfig.getIoLoadImbalanceThreshold());
				}
				// write the rules
				ClusterRuleSpec[] rulesSpec = podConfigSpec.getRule();
				if (rulesSpec == null) {
					writeShortValue(out, 0);
				} else {
					writeShortValue(out, rulesSpec.length);
					for (ClusterRuleSpec rule : rulesSpec) {
						if (writeNullable(out, rule)) {
							ClusterRuleInfo ruleInfo = rule.getInfo();
							if (ruleInfo == null) {
								writeEnum(out, RuleType.Null);
							} else if (ruleInfo instanceof ClusterAffinityRuleSpec) {
								writeEnum(out, RuleType.ClusterAffinity);
								ClusterAffinityRuleSpec caSpec = (ClusterAffinityRuleSpec) ruleInfo;
								if (writeNullable(out, caSpec)) {
									ManagedObjectReference[] vmMoRefs = caSpec
											.getVm();
									if (vmMoRefs == null) {
										writeShortValue(out, 0);
									} else {
										writeShortValue(out, vmMoRefs.length);
										for (ManagedObjectReference vmRef : vmMoRefs) {
											writeManagedObjectReference(out,
													vmRef);
										}
									}
									writeClusterRuleInfo(out, caSpec);
								}
							} else if (ruleInfo instanceof ClusterAntiAffinityRuleSpec) {
								writeEnum(out, RuleType.ClusterAntiAffinity);
								ClusterAntiAffinityRuleSpec caaSpec = (ClusterAntiAffinityRuleSpec) ruleInfo;
								if (writeNullable(out, caaSpec)) {
									ManagedObjectReference[] vmMoRefs = caaSpec
											.getVm();
									if (vmMoRefs == null) {
										writeShortValue(out, 0);
									} else {
										writeShortValue(out, vmMoRefs.length);
										for (ManagedObjectReference vmRef : vmMoRefs) {
											writeManagedObjectReference(out,
													vmRef);
										}
									}
									writeClusterRuleInfo(out, caaSpec);
								}
							} else if (ruleInfo instanceof ClusterVmHostRuleInfo) {
								writeEnum(out, RuleType.ClusterVmHost);
								ClusterVmHostRuleInfo vhInfo = (ClusterVmHostRuleInfo) ruleInfo;
								if (writeNullable(out, vhInfo)) {
									writeString(out, vhInfo.getVmGroupName());
									writeString(out,
											vhInfo.getAffineHostGroupName());
									writeString(out,
											vhInfo.getAntiAffineHostGroupName());
									writeClusterRuleInfo(out, vhInfo);
								}
							} else if (ruleInfo instanceof VirtualDiskAntiAffinityRuleSpec) {
								writeEnum(out, RuleType.VirtualDiskAntiAffinity);
								writeVirtualDiskAntiAffinityRule(out,
										(VirtualDiskAntiAffinityRuleSpec) ruleInfo);
							} else {
								// Any rule info type not matched above is tagged Base and carries
								// only the common fields from writeClusterRuleInfo.
								writeEnum(out, RuleType.Base);
								writeClusterRuleInfo(out, ruleInfo);
							}
							writeArrayUpdateSpec(out, rule);
						}
					}
				}
				// Each option is written as value then key, followed by its update operation; a
				// null OptionValue still gets the operation of its spec written.
				StorageDrsOptionSpec[] optionsSpec = podConfigSpec.getOption();
				if (optionsSpec == null) {
					writeShortValue(out, 0);
				} else {
					writeShortValue(out, optionsSpec.length);
					for (StorageDrsOptionSpec optionSpec : optionsSpec) {
						if (writeNullable(out, optionSpec)) {
							OptionValue optionVal = optionSpec.getOption();
							if (writeNullable(out, optionVal)) {
								writeObject(out, optionVal.getValue());
								writeString(out, optionVal.getKey());
							}
							writeArrayUpdateSpec(out, optionSpec);
						}
					}
				}
			}
			// Per-VM entries reuse writeVirtualDiskAntiAffinityRule for the intra-VM anti-affinity
			// rule, so that nested rule has its own presence check and disk count.
			StorageDrsVmConfigSpec[] vmConfigSpec = sdrsConfigSpec
					.getVmConfigSpec();
			if (vmConfigSpec == null) {
				writeShortValue(out, 0);
			} else {
				writeShortValue(out, vmConfigSpec.length);
				for (StorageDrsVmConfigSpec vmSpec : vmConfigSpec) {
					if (writeNullable(out, vmSpec)) {
						StorageDrsVmConfigInfo vmConfigInfo = vmSpec.getInfo();
						if (writeNullable(out, vmConfigInfo)) {
							writeManagedObjectReference(out,
									vmConfigInfo.getVm());
							writeBooleanObject(out,
									vmConfigInfo.getEnabled());
							writeString(out, vmConfigInfo.getBehavior());
							writeBooleanObject(out,
									vmConfigInfo.getIntraVmAffinity());
							writeVirtualDiskAntiAffinityRule(out,
									vmConfigInfo.getIntraVmAntiAffinity());
						}
						writeArrayUpdateSpec(out, vmSpec);
					}
				}
			}
		}
	}

	/**
	 * Builds a pod spec from the read-only info; scalar settings and both balance configs are set
	 * straight from the info's getters.
	 */
	private static StorageDrsPodConfigSpec toPodConfigSpec(
			StorageDrsPodConfigInfo podConfigInfo) {
		if (podConfigInfo == null) {
			return null;
		}
		StorageDrsPodConfigSpec podConfigSpec = new StorageDrsPodConfigSpec();
		podConfigSpec.setDefaultIntraVmAffinity(podConfigInfo
				.getDefaultIntraVmAffinity());
		podConfigSpec.setDefaultVmBehavior(podConfigInfo.getDefaultVmBehavior());
		podConfigSpec.setEnabled(podConfigInfo.isEnabled());
		podConfigSpec.setIoLoadBalanceConfig(podConfigInfo
				.getIoLoadBalanceConfig());
		podConfigSpec.setIoLoadBalanceEnabled(podConfigInfo
				.isIoLoadBalanceEnabled());
		podConfigSpec.setLoadBalanceInterval(podConfigInfo
				.getLoadBalanceInterval());

		OptionValue[] options = podConfigInfo.getOption();
		StorageDrsOptionSpec[] optionSpecArray = null;
		// Each existing option is wrapped with operation add. Null and empty option arrays both
		// leave the spec's array null, which write emits as count 0. Example: three options give
		// three specs, all marked add.
		if (options != null && options.length > 0) {
			optionSpecArray = new StorageDrsOptionSpec[options.length];
			for (int i = 0; i < options.length; i++) {
				optionSpecArray[i] = new StorageDrsOptionSpec();
				optionSpecArray[i].setOperation(ArrayUpdateOperation.add);
				optionSpecArray[i].setOption(options[i]);
			}
		}
		podConfigSpec.setOption(optionSpecArray);

		ClusterRuleInfo[] ruleInfos = podConfigInfo.getRule();
		ClusterRuleSpec[] ruleSpecArray = null;
		// Rule specs get only their info set and no operation, so writeArrayUpdateSpec later
		// writes whatever getOperation returns for them.
		if (ruleInfos != null && ruleInfos.length > 0) {
			ruleSpecArray = new ClusterRuleSpec[ruleInfos.length];
			for (int i = 0; i < ruleInfos.length; i++) {
				ruleSpecArray[i] = new ClusterRuleSpec();
				ruleSpecArray[i].setInfo(ruleInfos[i]);
			}
		}
		podConfigSpec.setRule(ruleSpecArray);

		podConfigSpec.setSpaceLoadBalanceConfig(podConfigInfo
				.getSpaceLoadBalanceConfig());

		return podConfigSpec;
	}

	/**
	 * A null info gives null. Otherwise each VM config entry is wrapped one-to-one in a spec with
	 * only its info set, and an empty list becomes null.
	 */
	private static StorageDrsConfigSpec toConfigSpec(
			StorageDrsConfigInfo configInfo) {
		if (configInfo == null) {
			return null;
		}
		StorageDrsConfigSpec configSpec = new StorageDrsConfigSpec();
		configSpec.setPodConfigSpec(toPodConfigSpec(configInfo.getPodConfig()));

		StorageDrsVmConfigInfo[] vmConfigInfo = configInfo.getVmConfig();
		StorageDrsVmConfigSpec[] vmSpecs = null;
		if (vmConfigInfo != null && vmConfigInfo.length > 0) {
			vmSpecs = new StorageDrsVmConfigSpec[vmConfigInfo.length];
			for (int i = 0; i < vmConfigInfo.length; i++) {
				vmSpecs[i] = new StorageDrsVmConfigSpec();
				vmSpecs[i].setInfo(vmConfigInfo[i]);
			}
		}
		configSpec.setVmConfigSpec(vmSpecs);
		return configSpec;
	}

	/**
	 * Writes nothing at all for a null spec, with no presence marker; in write every caller passes
	 * a spec already found non-null, so the layout stays fixed.
	 */
	private void writeArrayUpdateSpec(DataOutput out, ArrayUpdateSpec arraySpec) {
		if (arraySpec == null) {
			return;
		}
		writeEnum(out, arraySpec.getOperation());
		writeObject(out, arraySpec.getRemoveKey());
	}

	private void writeVirtualDiskAntiAffinityRule(DataOutput out,
			VirtualDiskAntiAffinityRuleSpec virtualDiskRuleSpec) {
		// Returns right after the presence check when the rule is null, so callers need no guard
		// of their own.
		if (!writeNullable(out, virtualDiskRuleSpec)) {
			return;
		}
		// Disk ids follow a short count, each written as a full int; a null array is written as
		// count 0 with no ids.
		int[] disks = virtualDiskRuleSpec.getDiskId();
		if (disks == null) {
			writeShortValue(out, 0);
		} else {
			writeShortValue(out, disks.length);
			for (int disk : disks) {
				writeInt(out, disk);
			}
		}
		writeClusterRuleInfo(out, virtualDiskRuleSpec);
	}

	/**
	 * Common tail for every rule type: four nullable flags, the name and the status enum. Unlike
	 * writeVirtualDiskAntiAffinityRule it writes no marker at all for null.
	 */
	private void writeClusterRuleInfo(DataOutput out, ClusterRuleInfo ruleInfo) {
		if (ruleInfo == null) {
			return;
		}
		writeBooleanObject(out, ruleInfo.getEnabled());
		writeBooleanObject(out, ruleInfo.getMandatory());
		writeBooleanObject(out, ruleInfo.getUserCreated());
		writeBooleanObject(out, ruleInfo.getInCompliance());
		writeString(out, ruleInfo.getName());
		writeEnum(out, ruleInfo.getStatus());
	}
}
