/*
 * Lets the task runner build the tenant's TenantInfo from the SharePoint root site and the
 * organization id.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.office365.TenantInfo;

/**
 * Task with no inputs. It returns the TenantInfo from fetchTenantInfoFromSharePoint.
 */
class GraphService$TenantInfoTask extends GraphTask
{
	@Override
	public Object execute()
	{
		return fetchTenantInfo();
	}

	public TenantInfo fetchTenantInfo()
	{
		// Request failures arrive from the service as CloudRuntimeException.
		return service.fetchTenantInfoFromSharePoint();
	}

	GraphService$TenantInfoTask(GraphService graphService)
	{
		service = graphService;
	}

	final GraphService service;
}
