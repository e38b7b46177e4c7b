/*
 * Wraps the result of a licence check. load asks the project's licence manager and turns any
 * failure into a reason string; validity and expiry are then derived from the LicenseInfo.
 */
package com.ixdaria.alrero.util.license;

import com.alrero.backupcmd.LicenseInfo;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * The licence of the installation as the screens see it: the one the licence manager confirmed,
 * or, when it could not confirm one, the reason. Only a confirmed licence that has not expired is
 * valid.
 */
public class License
{
	private final LicenseInfo info;
	private final String reason;

	public License(LicenseInfo info, String reason)
	{
		this.info = info;
		this.reason = reason;
	}

	/**
	 * Asks the installation's licence manager (from its cache unless online).
	 */
	public static License load(ProjectInfo projectInfo, boolean online)
	{
		try
		{
			return new License(projectInfo.getLicenseManager().validate(online, false), null);
		}
		catch (Throwable t)
		{
			// Any Throwable gives an invalid licence; its message is kept as the reason, or
			// toString when the message is null.
			return new License(null, t.getMessage() != null ? t.getMessage() : t.toString());
		}
	}

	public boolean isValid()
	{
		return info != null && !info.isExpired();
	}

	public boolean isExpired()
	{
		// Without info, a licence is neither valid nor expired.
		return info != null && info.isExpired();
	}

	public LicenseInfo getInfo()
	{
		return info;
	}

	/** Why there is no valid licence; null when it is valid. */
	public String getReason()
	{
		// A recorded reason wins; otherwise the fixed expired text is returned.
		return isValid() ? null : (reason != null ? reason : "The licence has expired.");
	}
}
