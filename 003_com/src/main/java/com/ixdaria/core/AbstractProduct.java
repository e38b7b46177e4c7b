package com.ixdaria.core;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.alrero.MenuOption;

/**
 * A product the client can be built as: vendor, version, the storage and encryption choices it
 * offers, and whether it works with a backup server.
 */
public abstract class AbstractProduct
{
	/** The storage destinations the client library serves, one option per destination type. */
	public static final MenuOption[] storageLibraryTypes;

	static
	{
		CloudType[] types = CloudType.values();
		storageLibraryTypes = new MenuOption[types.length];
		for (int i = 0; i < types.length; i++)
		{
			storageLibraryTypes[i] = new MenuOption(types[i].name());
		}
	}

	/** Short product ID used in server paths, e.g. "obm". */
	public abstract String getProductId();

	public abstract String getVendor();

	public abstract String getVersion();

	public abstract String getMajorVersion();

	public abstract String getMinorVersion();

	public abstract MenuOption[] getStorageTypes();

	public abstract MenuOption[] getEncryptionTypes();

	public abstract boolean requiresServer();

	public abstract boolean supportsServerStorage();

	public abstract boolean supportsServerSettings();
}
