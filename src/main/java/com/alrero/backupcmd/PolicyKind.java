/*
 * Three fixed tags with no data or behaviour beyond identity and order.
 */
package com.alrero.backupcmd;

/**
 * Type tag of a distributed switch port policy.
 */
public enum PolicyKind {
    Null, Base, VmWare;
}
