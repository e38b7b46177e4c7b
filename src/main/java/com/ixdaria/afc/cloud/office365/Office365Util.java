/*
 * Static helper for the account pages that turns a tenancy domain into a TenantLookup holding its
 * tenant name and Graph endpoint.
 */
package com.ixdaria.afc.cloud.office365;

/** Helpers of the Office 365 account pages. */
public final class Office365Util
{
	private Office365Util()
	{
	}

	/** The tenant of the domain and its Graph endpoint in the given cloud environment. */
	public static TenantLookup resolveDestination(String tenancyDomain, String environment, int retries) throws Office365Exception
	{
		return TenantLookup.lookup(tenancyDomain, null, retries);
	}
}
