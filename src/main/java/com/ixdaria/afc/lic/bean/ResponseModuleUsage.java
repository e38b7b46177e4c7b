package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.ShpConstant;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * Represents a module of response license key.
 */
public class ResponseModuleUsage extends Key implements ShpConstant
{
	private long licenseModuleId;
	private int allowed;
	private int used;
	private int usedOnThisComputer;
	
	/**
	 * Constructs a <code>ResponseModuleUsage</code> instance.
	 */
	public ResponseModuleUsage()
	{
		super(ResponseModuleUsage.class.getName());
	}
	
	/**
	 * Constructs a <code>ResponseModuleUsage</code> instance.
	 * @param moduleId the license module ID
	 */
	public ResponseModuleUsage(long moduleId, int allowed, int used, int usedOnThisComputer)
	{
		this();
		this.licenseModuleId = moduleId;
		this.allowed = allowed;
		this.used = used;
		this.usedOnThisComputer = usedOnThisComputer;
	}

	/**
	 * Adds a software compInfo with exceeded license.
	 * @param exceededCompInfo the software compInfo, with exceeded license, to be added
	 */
	public final void addExceededCompInfo(ResponseExceededCompInfo exceededCompInfo)
	{
		addSubKey(exceededCompInfo);
	}
	
	/**
	 * Gets the exceeded quantity.
	 * @return the exceeded quantity
	 */
	public final int getExceededCount()
	{
		// Never negative: allowed 5 and used 7 give 2; allowed 5 and used 3 give 0.
		if (used > allowed)
		{
			return used - allowed;
		}
		
		return 0;
	}

	@Override
	protected void preWrite()
	{
		// clearValues first so only the values below are written.
		clearValues();
		updateValue("license-module-id", licenseModuleId);
		updateValue("allowed", allowed);
		updateValue("used", used);
		// Exceeded is derived on each write and not read back; getExceededCount recomputes it from
		// used and allowed.
		updateValue("exceeded", getExceededCount());
		updateValue("used-on-this-computer", usedOnThisComputer);
	}

	@Override
	protected void postRead() throws ConfigException
	{
		licenseModuleId = getLongValue("license-module-id");
		allowed = getIntegerValue("allowed");
		used = getIntegerValue("used");
		usedOnThisComputer = getIntegerValue("used-on-this-computer");
	}
}
