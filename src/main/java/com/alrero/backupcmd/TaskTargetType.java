/*
 * Enumerates the object kinds a scheduled task can target, including Unknown.
 */
package com.alrero.backupcmd;

/**
 * Kind of object a scheduled task runs on.
 */
public enum TaskTargetType {
    Unknown, ManagedEntity, Profile, StorageResourceManager;
}
