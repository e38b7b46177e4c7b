/*
 * Describes a product edition through abstract getters that each subclass answers: identity and
 * version, the storage and encryption options it offers, server needs, backup modules, feature
 * switches and the backup-set limit. The only shared logic is the static table of storage options
 * built from CloudType, and isEnabled, which works out availability from getModules.
 */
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

	/**
	 * Runs once when the class loads, before any subclass can read the table.
	 */
	static
	{
		CloudType[] types = CloudType.values();
		storageLibraryTypes = new MenuOption[types.length];
		for (int i = 0; i < types.length; i++)
		{
			// One option per CloudType constant, in declaration order, named by the constant's
			// name; a new constant adds an option with no other change.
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

	/** The product's name as the user sees it. */
	public abstract String getName();

	/** The short name used in system texts. */
	public abstract String getSystemName();

	/** The colour of the product's branding. */
	protected abstract java.awt.Color getColor();

	/** The kinds of backup set the product offers. */
	public abstract com.ixdaria.obx.cxp.cloud.BackupSet.Module[] getModules();

	public abstract boolean supportsRemote();

	public abstract boolean supportsLocal();

	public abstract boolean supportsSchedule();

	public abstract boolean supportsMirror();

	/** The most backup sets an account may have. */
	public abstract int getMaxSets();

	public abstract boolean supportsUpgrade();

	/** Whether the product may be used: it offers at least one module. */
	public boolean isEnabled()
	{
		// A null module array and an empty one both mean the product is disabled.
		com.ixdaria.obx.cxp.cloud.BackupSet.Module[] modules = getModules();
		return modules != null && modules.length > 0;
	}
}
