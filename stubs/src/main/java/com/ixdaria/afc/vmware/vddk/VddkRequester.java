package com.ixdaria.afc.vmware.vddk;

/**
 * Stand-in for the VDDK (VMware Virtual Disk Development Kit) requester that opens disks on an
 * ESXi/vCenter host for a VM backup.
 */
public interface VddkRequester
{
}
