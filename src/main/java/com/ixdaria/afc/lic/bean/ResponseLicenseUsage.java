package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.KeyNotFoundException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Response holding a license key, a random key, an error code and, as subkeys, per-module usage
 * records.
 */
public class ResponseLicenseUsage extends AbstractShopRespApi
{
	private String licKey;
	private String randKey;
	private String errorCode;
	
	/**
	 * Constructs a <code>ResponseLicenseUsage</code> instance.
	 */
	public ResponseLicenseUsage()
	{
		this(ResponseLicenseUsage.class.getName());
	}
	
	/**
	 * Constructs a <code>ResponseLicenseUsage</code> instance.
	 * @param className the class name
	 */
	protected ResponseLicenseUsage(String className)
	{
		// For subclasses, which pass their own class name as the key name.
		super(className);
	}

	/**
	 * Constructs a <code>ResponseLicenseUsage</code> instance.
	 * @param status the status
	 * @param message the message
	 * @param randomNumber the random number
	 * @param timestamp the time stamp
	 * @param licKey the license key
	 * @param randKey the random key
	 * @param errorCode the error code
	 */
	public ResponseLicenseUsage(String status, String message, long randomNumber, long timestamp, String licKey, String randKey, String errorCode)
	{
		this(ResponseLicenseUsage.class.getName(), status, message, randomNumber, timestamp, licKey, randKey, errorCode);
	}
	
	/**
	 * Constructs a <code>ResponseLicenseUsage</code> instance.
	 * @param className the class name
	 * @param status the status
	 * @param message the message
	 * @param randomNumber the random number
	 * @param timestamp the time stamp
	 * @param licKey the license key
	 * @param randKey the random key
	 * @param errorCode the error code
	 */
	protected ResponseLicenseUsage(String className, String status, String message, long randomNumber, long timestamp, String licKey, String randKey, String errorCode)
	{
		super(className, status, message, randomNumber, timestamp);
		this.licKey = licKey;
		this.randKey = randKey;
		this.errorCode = errorCode;
	}

	/**
	 * Gets usage of a license module.
	 * @return collection module usage items
	 */
	public final Collection getModuleUsages()
	{
		try
		{
			// Returns an empty list, never null, when no module usage subkeys exist.
			return getSubKeys(ResponseModuleUsage.class.getName());
		} catch (KeyNotFoundException ex) {}
		
		return new ArrayList();
	}

	/**
	 * Gets the license key.
	 * @return the license key
	 */
	public final String getLicKey()
	{
		return licKey;
	}
	
	/**
	 * Gets the randKey.
	 * @return the randKey
	 */
	public final String getRandKey()
	{
		return randKey;
	}
	
	@Override
	protected void preWrite()
	{
		// Base response fields go first; the value names here must match those read in postRead.
		super.preWrite();
		updateValue("lic-key", licKey);
		updateValue("rand-key", randKey);
		updateValue("error-code", errorCode);
	}

	@Override
	protected void postRead() throws ConfigException
	{
		// Reads in the same order and under the same names that preWrite writes.
		super.postRead();
		licKey = getStringValue("lic-key");
		randKey = getStringValue("rand-key");
		errorCode = getStringValue("error-code");
	}
}
