/*
 * Holds a host's product name and edition, and answers which edition it is by a case-insensitive
 * comparison with free, eval and paid.
 */
package com.ixdaria.afc.vmware;

/**
 * The licence of a VMware host as the host reports it: its product and its edition (free, evaluation
 * or paid). Only shown in the backup's log.
 */
public class HostLicenseInfo
{
	private final String productName;
	private final String edition;

	public HostLicenseInfo(String productName, String edition)
	{
		this.productName = productName;
		// A null edition becomes empty, so all three checks then return false.
		this.edition = edition == null ? "" : edition;
	}

	public String getProductName()
	{
		return productName;
	}

	public boolean isFree()
	{
		return "free".equalsIgnoreCase(edition);
	}

	public boolean isEval()
	{
		return "eval".equalsIgnoreCase(edition);
	}

	public boolean isPaid()
	{
		return "paid".equalsIgnoreCase(edition);
	}
}
