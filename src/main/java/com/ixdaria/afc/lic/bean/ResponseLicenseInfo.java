/*
 * Adds a host value to the license usage response, stored under the "host" entry next to the
 * values the parent writes and reads.
 */
package com.ixdaria.afc.lic.bean;

import com.alrero.backupcmd.ConfigException;

public class ResponseLicenseInfo extends ResponseLicenseUsage
{
	private String host;
	
	public ResponseLicenseInfo()
	{
		super(ResponseLicenseInfo.class.getName());
	}

	public ResponseLicenseInfo(String status, String message, long randomNumber, long timestamp, String licenseKey, String randKey, String errorCode, String host)
	{
		super(ResponseLicenseInfo.class.getName(), status, message, randomNumber, timestamp, licenseKey, randKey, errorCode);
		this.host = host;
	}

	@Override
	protected void preWrite()
	{
		super.preWrite();
		// Written after the parent's values, so the parent's entries are set first.
		updateValue("host", host);
	}

	@Override
	protected void postRead() throws ConfigException
	{
		super.postRead();
		host = getStringValue("host");
	}
}
