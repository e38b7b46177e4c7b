package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VmContext;
import com.ixdaria.afc.vmware.vddk.VddkCbtException;
import com.ixdaria.afc.vmware.vddk.VddkDataMap;

/**
 * Stand-in for the loader of VMware changed block tracking areas (QueryChangedDiskAreas on the
 * host). Unavailable on this platform.
 */
public class ChangedAreaLoader
{
	public static void loadChangedAreas(VmContext vm, String changeId, VddkDeltaInfo info, VddkDataMap dataMap) throws VddkCbtException
	{
		throw new VddkCbtException("VMware changed block tracking is unavailable on this platform");
	}
}
