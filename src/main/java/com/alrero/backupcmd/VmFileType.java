/*
 * Kinds of virtual machine files in a backup, plus a host profile.
 */
package com.alrero.backupcmd;

/**
 * Kind of a file of a virtual machine in the backup (BackupFile2.buildIdentifier()).
 */
public enum VmFileType {
    VmConfigFile, VmHardDiskFile, VmFloppyFile, VmVddkDiskFile, VmVddkDeltaFile, HostProfile;
}
