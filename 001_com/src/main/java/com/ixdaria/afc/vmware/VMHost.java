package com.ixdaria.afc.vmware;

/**
 * A VMware host that a backup reads its VMs' disks from; {@link VmContext} is the one reached
 * through VDDK.
 */
public interface VMHost
{
}
