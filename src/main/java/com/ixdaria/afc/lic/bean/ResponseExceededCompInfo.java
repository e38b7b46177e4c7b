package com.ixdaria.afc.lic.bean;

/**
 * Represents a compInfo with exceeded license.
 */
public class ResponseExceededCompInfo extends CompInfo
{
	/**
	 * Constructs a <code>ResponseExceededCompInfo</code> instance.
	 */
	public ResponseExceededCompInfo()
	{
		// Passes its own class name, so these entries are keyed apart from other CompInfo keys.
		super(ResponseExceededCompInfo.class.getName());
	}
	
	/**
	 * Constructs a <code>ResponseExceededCompInfo</code> instance.
	 */
	public ResponseExceededCompInfo(String host, String os, String mbId, String hwId, String localIp)
	{
		super(ResponseExceededCompInfo.class.getName(), host, os, mbId, hwId, localIp);
	}

	/**
	 * Adds a usage item.
	 * @param usageItem the usage item to be added
	 */
	public final void addUsageItem(ModuleUsageItem usageItem)
	{
		addSubKey(usageItem);
	}
}
