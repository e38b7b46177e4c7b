package com.ixdaria.afc.lic.bean;

import com.ixdaria.afc.shop.AbstractShopRespApi;
import com.alrero.backupcmd.ConfigException;

/**
 * A shop response that adds an email to the base status, message, random number and timestamp.
 */
public class ResponseLicenseFile extends AbstractShopRespApi
{
	private String email;
	
	/**
	 * Constructs a <code>ResponseLicenseFile</code> instance.
	 */
	public ResponseLicenseFile()
	{
		super(ResponseLicenseFile.class.getName());
	}
	
	/**
	 * Constructs a <code>ResponseLicenseFile</code> instance.
	 * @param status the status
	 * @param message the message
	 * @param randomNumber the random number
	 * @param timestamp the time stamp
	 * @param email the email
	 */
	public ResponseLicenseFile(String status, String message, long randomNumber, long timestamp, String email)
	{
		super(ResponseLicenseFile.class.getName(), status, message, randomNumber, timestamp);
		this.email = email;
	}

	@Override
	protected void preWrite()
	{
		// Base fields are written before the email; postRead reads in the same order under the
		// same names.
		super.preWrite();
		updateValue("email", email);
	}

	@Override
	protected void postRead() throws ConfigException
	{
		super.postRead();
		email = getStringValue("email");
	}
}
