package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.BackupSetContext;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.DebugConfig;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.KeyNotFoundException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents a module of the request
 */
public class RequestModule extends Key implements ShpConstant
{
	private long licenseModuleId;
	private int buyQuantity;
	
	/**
	 * Constructs a <code>RequestModule</code> instance.
	 */
	public RequestModule()
	{
		// The class name serves as this key's name, the same name getSubKeys looks keys up by.
		super(RequestModule.class.getName());
	}
	
	/**
	 * Constructs a <code>RequestModule</code> instance.
	 * @param licenseModuleId the license module ID
	 * @param buyQuantity the module quantity to buy
	 */
	public RequestModule(long licenseModuleId, int buyQuantity)
	{
		// Runs the no-arg constructor first so the key name is set before the fields.
		this();
		this.licenseModuleId = licenseModuleId;
		this.buyQuantity = buyQuantity;
	}
	
	/**
	 * Adds a usage item.
	 * @param usageItem the usage item to be added
	 */
	public final void addUsageItem(ModuleUsageItem usageItem)
	{
		addSubKey(usageItem);
	}
	
	/**
	 * Gets the usage items.
	 *
	 * @return a collection of usage items
	 */
	public final Collection getUsageItems()
	{
		// Stored usage items take precedence; a KeyNotFoundException only means none are stored.
		try
		{
			return getSubKeys(ModuleUsageItem.class.getName());
		} catch (KeyNotFoundException ex) {}
		
		// if there is no usage item, build items from hostnames
		return buildUsageItemsFromHostNames();
	}
	
	/**
	 * Builds usage items from host names.
	 * @return a list of usage items
	 */
	private ArrayList buildUsageItemsFromHostNames()
	{
		// get host name keys
		Collection hns = null;
		// hns stays null when no host name keys exist, and the method then returns an empty list,
		// never null.
		try
		{
			hns = getSubKeys(RequestHostName.class.getName());
		} catch (KeyNotFoundException ex) {}
		
		// host name can be:
		// pc_name-OPTION
		// where OPTION can be:
		// APPVERSION_VMSERVER1, APPVERSION_VMSERVER2, APPVERSION_WORKSTATION, APPVERSION_WORKSTATION8,
		// APPVERSION_PLAYER, APPVERSION_FUSION, APPVERSION_FUSION5
		ArrayList items = new ArrayList();
		if (hns != null && !hns.isEmpty())
		{
			for (Object obj: hns)
			{
				if (obj instanceof RequestHostName)
				{
					RequestHostName key = (RequestHostName)obj;
					
					ModuleUsageItem item = null;
					if (key != null)
					{
						String hn = key.getHostName();
						// Null or blank host names yield no item; the trimmed name is used from
						// here on.
						if (hn != null && !"".equals((hn = hn.trim())))
						{
							// default
							String divisionName = hn;
							String internationalVersion = "";
							String appVersionKey = "";
							
							// Each suffix includes its dash and must sit at the very end, so names
							// ending in WORKSTATION8 or FUSION5 never match the shorter branches.
							// The substring drops the suffix and dash: "pc1-APPVERSION_PLAYER" has
							// 21 chars, the key 17, and 21 - 17 - 1 = 3 gives "pc1".
							if (hn.endsWith("-APPVERSION_VMSERVER1"))
							{
								appVersionKey = "APPVERSION_VMSERVER1";
								divisionName = hn.substring(0, hn.length() - appVersionKey.length() - 1);
								internationalVersion = DebugConfig.VM_VERSION_NAMES[BackupSetContext.VM_SERVER1.ordinal()];
							}
							else if (hn.endsWith("-APPVERSION_VMSERVER2"))
							{
								appVersionKey = "APPVERSION_VMSERVER2";
								divisionName = hn.substring(0, hn.length() - appVersionKey.length() - 1);
								internationalVersion = DebugConfig.VM_VERSION_NAMES[BackupSetContext.VM_SERVER2.ordinal()];
							}
							else if (hn.endsWith("-APPVERSION_WORKSTATION"))
							{
								appVersionKey = "APPVERSION_WORKSTATION";
								divisionName = hn.substring(0, hn.length() - appVersionKey.length() - 1);
								internationalVersion = DebugConfig.VM_VERSION_NAMES[BackupSetContext.VM_WORKSTATION.ordinal()];
							}
							else if (hn.endsWith("-APPVERSION_WORKSTATION8"))
							{
								appVersionKey = "APPVERSION_WORKSTATION8";
								divisionName = hn.substring(0, hn.length() - appVersionKey.length() - 1);
								internationalVersion = DebugConfig.VM_VERSION_NAMES[BackupSetContext.VM_WORKSTATION8.ordinal()];
							}
							else if (hn.endsWith("-APPVERSION_PLAYER"))
							{
								appVersionKey = "APPVERSION_PLAYER";
								divisionName = hn.substring(0, hn.length() - appVersionKey.length() - 1);
								internationalVersion = DebugConfig.VM_VERSION_NAMES[BackupSetContext.VM_PLAYER.ordinal()];
							}
							else if (hn.endsWith("-APPVERSION_FUSION"))
							{
								appVersionKey = "APPVERSION_FUSION";
								divisionName = hn.substring(0, hn.length() - appVersionKey.length() - 1);
								internationalVersion = DebugConfig.VM_VERSION_NAMES[BackupSetContext.VM_FUSION.ordinal()];
							}
							else if (hn.endsWith("-APPVERSION_FUSION5"))
							{
								appVersionKey = "APPVERSION_FUSION5";
								divisionName = hn.substring(0, hn.length() - appVersionKey.length() - 1);
								internationalVersion = DebugConfig.VM_VERSION_NAMES[BackupSetContext.VM_FUSION5.ordinal()];
								
							}
							
							// if internationalVersion is not set, set it as divisionName
							if ("".equals(internationalVersion))
							{
								internationalVersion = divisionName;
							}
							
							// Without a known suffix the item gets the whole host name as both
							// division name and international version, and an empty app version
							// key.
							item = new ModuleUsageItem(divisionName, internationalVersion, appVersionKey);
						}
					}
					
					if (item != null)
					{
						items.add(item);
					}
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Gets the license module ID.
	 * @return license module ID
	 */
	public final long getLicenseModuleId()
	{
		return licenseModuleId;
	}
	
	/**
	 * Gets the buy quantity.
	 * @return buy quantity
	 */
	public final int getBuyQuantity()
	{
		return buyQuantity;
	}

	@Override
	protected void preWrite()
	{
		clearValues();
		// clearValues first so only these two values are written; the names must match those read
		// in postRead.
		updateValue("license-module-id", licenseModuleId);
		updateValue("buy-quantity", buyQuantity);
	}

	@Override
	protected void postRead() throws ConfigException
	{
		// Reads back the value names written in preWrite.
		licenseModuleId = getLongValue("license-module-id");
		buyQuantity = getIntegerValue("buy-quantity");
	}
}
