/*
 * Validates a tenant string and pairs its trimmed form with an endpoint chosen at each lookup; no
 * request is sent, and the result is fixed once built.
 */
package com.ixdaria.afc.cloud.office365;

import com.alrero.cbs.CloudClient;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

/**
 * Resolves a tenant (its id or domain) to the tenant's name and the Graph endpoint of its cloud:
 * the endpoint is the Office 365 service URL setting (com.ixdaria.afc.cloud.office365.serviceUrl),
 * Microsoft's Graph URL without it.
 */
public class TenantLookup
{
	public final String tenantName;
	public final String endpoint;

	private TenantLookup(String tenantName, String endpoint)
	{
		this.tenantName = tenantName;
		this.endpoint = endpoint;
	}

	public static TenantLookup lookup(String tenant, ProxySettings proxy, int retries) throws Office365Exception
	{
		// Null, empty or whitespace-only input fails at once with Office365Exception; otherwise "
		// contoso " is stored as "contoso".
		if (tenant == null || tenant.trim().isEmpty()) {
			throw new Office365Exception("[TenantLookup.lookup] No tenant given");
		}
		// Read on every call, so a changed property reaches later lookups; when unset,
		// CloudClient.GRAPH_URL is used.
		String url = System.getProperty(Office365Manager.SERVICE_URL_PROPERTY);
		return new TenantLookup(tenant.trim(), url != null ? url : CloudClient.GRAPH_URL);
	}
}
