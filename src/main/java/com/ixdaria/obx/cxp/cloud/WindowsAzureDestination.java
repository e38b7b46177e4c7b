/*
 * Storage destination whose credentials are an account name and key. The base class stores them as
 * its access key id and secret, under the keys that getAccessKeyIdKey and getAccessSecretKeyKey
 * return, and the top dir holds the container. setAccessInfo unpacks an access info into those
 * base values, and getAccountName reads the name back.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.AzureAccessInfo;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;

/**
 * A Microsoft Azure storage destination: the storage account's name and key (kept as the access
 * key id and secret) and the container as the top folder.
 */
public class WindowsAzureDestination extends CloudStorageDestination
{
	public WindowsAzureDestination(String id, String name, AzureAccessInfo azureInfo, boolean isUsingProxy)
	{
		super("com.ixdaria.obx.cxp.cloud.WindowsAzureDestination", id, name, azureInfo, isUsingProxy);
	}

	public final String getTypeName()
	{
		return CloudType.Azure.name();
	}

	protected final String getAccessKeyIdKey()
	{
		return "account-name";
	}

	protected final String getAccessSecretKeyKey()
	{
		return "account-key";
	}

	/** Only an AzureAccessInfo is accepted; any other type throws IllegalArgumentException. */
	public final void setAccessInfo(IAccessInfo config)
	{
		if (!(config instanceof AzureAccessInfo))
			throw new IllegalArgumentException("[WindowsAzureDestination.setAccessInfo] Incompatible type, IAccessInfo.Azure object is required.");
		AzureAccessInfo azureInfo = (AzureAccessInfo) config;
		// Top dir, account name and account key are all replaced together from the same access
		// info.
		setTopDir(azureInfo.getTopDir());
		setAccessKeyId(azureInfo.getAccountName());
		setAccessSecretKey(azureInfo.getAccountKey());
	}

	/** The storage account, as the destination list shows it. */
	public final String getAccountName()
	{
		return getAccessKeyId();
	}
}
