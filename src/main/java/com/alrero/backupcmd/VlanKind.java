/*
 * Kinds of distributed port VLAN spec, with Null listed as its own kind.
 */
package com.alrero.backupcmd;

/**
 * Type tag of a distributed port VLAN spec.
 */
public enum VlanKind {
    Null, Base, VlanId, TrunkVlan, Pvlan;
}
