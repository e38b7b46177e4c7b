/*
 * Guards a run-direct start: check throws VmwareException when the host is missing or its "host"
 * lookup is null, or when VMHost.isDatabaseType rejects its "version" lookup.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.vmware.VMHost;
import com.ixdaria.afc.vmware.VmwareException;

/** Run-direct starts a VM on its host straight from the backup: the host must be an ESX/ESXi host, connected. */
public final class HostRunDirectChecker
{
	private HostRunDirectChecker()
	{
	}

	public static void check(VMHost host) throws VmwareException
	{
		if (host == null || host.lookup("host") == null)
			throw new VmwareException("The host is not connected");
		if (!VMHost.isDatabaseType(host.lookup("version")))
			throw new VmwareException("Run-direct needs an ESX/ESXi host, not " + host.lookup("version"));
	}
}
