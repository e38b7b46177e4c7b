/*
 * Pages through the tenant's teams, meaning groups whose resourceProvisioningOptions include Team.
 * fetchNextPage asks the service's listTeams for the page after the inherited sSkipToken, either
 * directly or through the service's task runner. On the runner path, a PageTask reads the token
 * back from this pager when it runs, so the two share that state.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.GroupIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListGroupsResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Iterator over teams. The inherited sSkipToken is passed with every page request.
 */
class GraphService$TeamPager extends GroupIterator
{

	/**
	 * RestClientException is rethrown as is. Any other failure is wrapped with the
	 * "[GraphService.listTeams] Failed. " prefix, and the cause is kept.
	 */
	protected ListGroupsResponse listTeamsPage() throws RestClientException
	{
		final String funcName = "GraphService.listTeams";
		final String prefixError = "[" + funcName + "] Failed. ";
		try
		{
			// Without a task runner the request is made directly
			if (this.service.cache == null)
			{
				// A failed request comes back from listTeams as CloudRuntimeException. It reaches
				// the Throwable branch below and is wrapped there.
				return this.service.listTeams(sSkipToken);
			}
			return this.service.cache.run(funcName, new GraphService$TeamPager$PageTask(this));
		}
		catch (RestClientException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			throw new RestClientException(prefixError + t.getMessage(), t);
		}
	}

	@Override
	protected ListResourceResponse fetchNextPage() throws RestClientException
	{
		return listTeamsPage();
	}

	GraphService$TeamPager(GraphService graphService)
	{
		// Only the service is set here; the skip token comes from GroupIterator.
		service = graphService;
	}

	final GraphService service;
}
