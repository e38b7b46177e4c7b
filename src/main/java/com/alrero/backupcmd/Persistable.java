/*
 * Forces a fixed set of vim25 enum classes to be initialized once, through a static field whose
 * initializer calls initialize. Reading Persistable.initialized makes the JVM initialize the
 * interface and so run the method. Later reads just return the stored true.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.AutoStartWaitHeartbeatSetting;
import com.vmware.vim25.CustomizationLicenseDataMode;
import com.vmware.vim25.CustomizationNetBIOSMode;
import com.vmware.vim25.CustomizationSysprepRebootOption;
import com.vmware.vim25.DasVmPriority;
import com.vmware.vim25.DayOfWeek;
import com.vmware.vim25.DpmBehavior;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.FibreChannelPortType;
import com.vmware.vim25.HostFirewallRuleDirection;
import com.vmware.vim25.HostFirewallRulePortType;
import com.vmware.vim25.HostInternetScsiHbaNetworkBindingSupportType;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.MetricAlarmOperator;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.StateAlarmOperator;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachineRelocateTransformation;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.WeekOfMonth;

public abstract interface Persistable {
	// Loads the VMware enum classes up front.
	static boolean initialize() {
		ManagedEntityStatus.values();
		MetricAlarmOperator.values();
		StateAlarmOperator.values();
		DpmBehavior.values();
		DasVmPriority.values();
		DrsBehavior.values();
		SharesLevel.values();
		VirtualSCSISharing.values();
		HostFirewallRulePortType.values();
		HostFirewallRuleDirection.values();
		AutoStartWaitHeartbeatSetting.values();
		FibreChannelPortType.values();
		HostInternetScsiHbaNetworkBindingSupportType.values();
		DayOfWeek.values();
		WeekOfMonth.values();
		ArrayUpdateOperation.values();
		VirtualDeviceConfigSpecOperation.values();
		VirtualDeviceConfigSpecFileOperation.values();
		VirtualMachineMovePriority.values();
		VirtualMachineRelocateTransformation.values();
		CustomizationNetBIOSMode.values();
		CustomizationSysprepRebootOption.values();
		CustomizationLicenseDataMode.values();

		// Always true, so the flag only records that every call above finished without throwing.
		return true;
	}

	/**
	 * This is not a compile-time constant, so the first read of this field triggers interface
	 * initialization and the call above.
	 */
	public static final boolean initialized = initialize();
}
