package com.ixdaria.afc.vmware.vddk;

/**
 * Stand-in for a VDDK (VMware Virtual Disk Development Kit, native library) connection to an
 * ESXi/vCenter host. VDDK is unavailable on this platform: nothing opens through it.
 */
public class VddkSession
{
}
