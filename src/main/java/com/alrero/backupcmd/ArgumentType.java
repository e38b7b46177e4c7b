/*
 * Lists the kinds of value a scheduled-task method argument can be tagged with.
 */
package com.alrero.backupcmd;

/**
 * Type tag written before a scheduled-task method argument.
 */
public enum ArgumentType {
    Null, Base, Boolean, Byte, Short, Integer, Long, Float, String, MOR, Host, Cluster, ResPool, StoragePod, VMClone, VMConfig, VMRelocate;
}
