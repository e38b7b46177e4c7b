/*
 * The ordinal is what gets stored, so each constant must keep its position. New types go at the
 * end; removing or reordering constants changes how stored headers are read back.
 */
package com.alrero.backupcmd;

/**
 * Type of an inventory node; its ordinal is packed into the node header.
 */
public enum ObjectType {
    Folder, HostSystem, ClusterComputeRes, ResourcePool, VirtualApp, VirtualMachine, VirtualMachineVddk, VmDrive, Datastore, StoragePod, Network, DistributedVirtualSwitch, DistributedVirtualPortGroup, VCenterLicensing, VCenterCustomAttributes, VCenterMessageOfTheDay, VCenterRoles, VCenterHostProfiles, File, FileVm, FileVmVddkDisk, FileVmVddkDelta, FileHostProfile, DataCenter, VCenterServerSettings, VCenterScheduledTasks;
}
