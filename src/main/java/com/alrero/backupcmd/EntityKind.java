/*
 * Kind names of vCenter inventory items, including the settings-folder entries and the disk and
 * file items. Because the name goes into inventory ids, renaming a constant changes the ids it
 * produces.
 */
package com.alrero.backupcmd;

/**
 * Kind names of the vCenter inventory items; the name is the type name written into inventory ids (see ConnectionContext.buildInventoryId).
 */
public enum EntityKind {
    GeneralFolder, RootFolder, RootServer, DataCenter, VmHiddenFolder, HostFolder, Cluster, Host, ResourcePool, RootResourcePool, VApp, Vm, VddkVm, VmFolder, GeneralVmFolder, VmTemplate, DatastoreFolder, DatastoreCluster, Datastore, NetworkFolder, SwitchNetwork, DistributedSwitch, UplinkPortGroup, DistributedPortGroup, SettingsFolder, VCenterLicensing, VCenterServerSettings, VCenterCustomAttributes, VCenterMessageOfTheDay, VCenterRoles, VCenterHostProfiles, VCenterScheduledTasks, VmHardDisk, VddkVmHardDisk, VmFloppyDrive, File, VddkFile;
}
