package com.ixdaria.afc.cloud;

/**
 * Common view of every storage target. Implementations may return null for location or proxy.
 */
public interface IAccessInfo extends CloudConstants
{
	String getCloudName();
	String getEncryptKey();
	String getTopDir();

	/** The storage's root folder: its top folder. */
	default String getCloudRoot()
	{
		return getTopDir();
	}
	String getLocation();
	
	ProxyInfo getProxyInfo();
}
