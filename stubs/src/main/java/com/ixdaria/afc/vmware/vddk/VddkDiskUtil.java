package com.ixdaria.afc.vmware.vddk;

/**
 * Stand-in for the VDDK disk utilities (native guest file-system analysis). Unavailable on this
 * platform.
 */
public class VddkDiskUtil
{
	/** @return false: the effective data range cannot be loaded here */
	public static boolean loadEffectiveDataRange(VddkSession session, String path, String diskName, boolean skipCA, boolean skipSW, VddkDataMap dataMap)
	{
		return false;
	}

	/** No extra disk information is known here. */
	public static String getExtraInfo(VddkSession session, String path, String diskName)
	{
		return "";
	}
}
