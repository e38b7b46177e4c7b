/*
 * Six constants with no fields or behaviour; RootFolder covers the root rather than a datacenter's
 * child folder.
 */
package com.alrero.backupcmd;

/**
 * Which child folder of a datacenter (or the root) a FolderNode stands for.
 */
public enum FolderType {
    RootFolder, VmFolder, HostFolder, DatastoreFolder, NetworkFolder, SettingsFolder;
}
