package com.ixdaria.afc.vmware.attrib;

/** Progress of a task of the host. */
public abstract class VmProgress
{
}
