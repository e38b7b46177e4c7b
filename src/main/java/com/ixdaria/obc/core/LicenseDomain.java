/*
 * Maps a location id to license host names: setting the id caches whether LocationHelper treats it
 * as Hong Kong, and both host getters prefix the domain chosen from that flag.
 */
package com.ixdaria.obc.core;

import com.ixdaria.afc.util.LocationHelper;

/**
 * <p>Description: provide different domains of license and related services</p>
 */
public final class LicenseDomain
{
	private int locationId;
	private boolean hkDomain;

	public LicenseDomain(int locationId)
	{
		this.setLocationId(locationId);
	}

	public final int getLocationId()
	{
		return locationId;
	}

	public final void setLocationId(int value)
	{
		this.locationId = value;
		// The flag is recomputed on every set, and the constructor uses this setter, so hosts
		// always follow the current id.
		this.hkDomain = LocationHelper.isHongKong(locationId);
	}

	private String getDomain()
	{
		if(hkDomain)
		{
			return "vendor-hk.example";
		}

		//By default return the main domain
		return "vendor.example";
	}

	public final String getLicenseHost()
	{
		// A non-Hong Kong id gives "lic.vendor.example".
		return new StringBuffer("lic.").append(getDomain()).toString();
	}

	public final String getLicenseSystemHost()
	{
		return new StringBuffer("lic-system.").append(getDomain()).toString();
	}
}
