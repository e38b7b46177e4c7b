/*
 * Declaration order sets the ordinals, with Null first at 0.
 */
package com.alrero.backupcmd;

/**
 * Type tag of a cluster or storage DRS rule.
 */
public enum RuleType {
    Null, Base, ClusterAffinity, ClusterAntiAffinity, ClusterVmHost, VirtualDiskAntiAffinity;
}
