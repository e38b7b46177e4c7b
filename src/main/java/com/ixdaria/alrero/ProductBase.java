/*
 * Supplies settings shared by product editions: vendor and version strings, a branded product
 * name, server URL paths built from getProductId, and the storage and encryption menus. Subclasses
 * provide the id, and every URL path is composed from it.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.cloud.IConstant;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.alrero.core.Branding;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.core.AbstractProduct;

public abstract class ProductBase extends AbstractProduct
{
	public static final String SUITE_NAME = StringUtil.replace(" o b c ", " ", "");

	@Override
	public String getVendor()
	{
		return "Ixdaria";
	}

	/**
	 * getMajorVersion and getMinorVersion are separate literals matching the parts of this string
	 * around its first dot, so the three must be edited together.
	 */
	@Override
	public String getVersion()
	{
		return "9.3.2.0";
	}

	@Override
	public String getMajorVersion()
	{
		return "9";
	}

	@Override
	public String getMinorVersion()
	{
		return "3.2.0";
	}

	/**
	 * Falls back to the built-in name unless branding is customized and the message is non-null
	 * and not blank after trimming.
	 */
	public static String getProductName()
	{
		String productName = ObcRes.messages.getMessage("CBS_NAME");
		if (Branding.isCustomized() && productName != null)
		{
			productName = productName.trim();
			return "".equals(productName) ? "IxdariaCBS" : productName;
		}
		else
		{
			return "IxdariaCBS";
		}
	}

	/**
	 * For product id acb this is /obs/acb9/; the per-module methods below append their folder,
	 * giving /obs/acb9/mssql/ for example.
	 */
	public String getBaseUrl()
	{
		return "/obs/" + getProductId() + "9" + "/";
	}

	/**
	 * Uses digit 6 instead of 9 plus a file folder, so for acb it yields /obs/acb6/file/, not a
	 * path under getBaseUrl.
	 */
	public String getObsUrl()
	{
		return "/obs/" + getProductId() + "6" + "/" + "file" + "/";
	}

	public String getMssqlUrl()
	{
		return getBaseUrl() + "mssql" + "/";
	}

	public String getMsExchangeUrl()
	{
		return getBaseUrl() + "msexchange" + "/";
	}

	public String getOracleUrl()
	{
		return getBaseUrl() + "oracledb" + "/";
	}

	public String getNotesUrl()
	{
		return getBaseUrl() + "notes" + "/";
	}

	public String getDominoUrl()
	{
		return getBaseUrl() + "domino" + "/";
	}

	public String getMysqlUrl()
	{
		return getBaseUrl() + "mysql" + "/";
	}

	public String getMariadbUrl()
	{
		return getBaseUrl() + "mariadb" + "/";
	}

	public String getSystemStateUrl()
	{
		return getBaseUrl() + "systemstate" + "/";
	}

	public String getShadowProtectUrl()
	{
		return getBaseUrl() + "shadowProtectBareMetal" + "/";
	}

	public String getWinServer2008Url()
	{
		return getBaseUrl() + "winServer2008BareMetal" + "/";
	}

	public String getMapiMailUrl()
	{
		return getBaseUrl() + "mapimail" + "/";
	}

	public String getMsvmUrl()
	{
		return getBaseUrl() + "msvm" + "/";
	}

	public String getVmwareUrl()
	{
		return getBaseUrl() + "vmware" + "/";
	}

	@Override
	public MenuOption[] getStorageTypes()
	{
		return storageTypes;
	}

	@Override
	public MenuOption[] getEncryptionTypes()
	{
		return defaultEncryptions;
	}

	@Override
	public boolean requiresServer()
	{
		return true;
	}

	@Override
	public boolean supportsServerStorage()
	{
		return true;
	}

	@Override
	public boolean supportsServerSettings()
	{
		return true;
	}

	// The server storage first, followed by the base storage types
	protected static final MenuOption[] storageTypes;
	/**
	 * Index 0 is the server storage entry and the library types follow in order; with a null
	 * library list the array holds only that entry, and with three library types it has four.
	 */
	static
	{
		MenuOption[] libraryTypes = AbstractProduct.storageLibraryTypes;
		MenuOption[] types = new MenuOption[(libraryTypes != null ? libraryTypes.length : 0) + 1];
		types[0] = new MenuOption(IConstant.Cloud.OBS.name(), ObcRes.messages.getMessage("CBS_NAME"));
		if (libraryTypes != null)
		{
			for (int i = 0; i < libraryTypes.length; i++)
			{
				types[i + 1] = libraryTypes[i];
			}
		}
		storageTypes = types;
	}

	protected static final MenuOption[] defaultEncryptions = {new MenuOption("DEFAULT"), new MenuOption("PASSWORD"), new MenuOption("CUSTOM")};
}
