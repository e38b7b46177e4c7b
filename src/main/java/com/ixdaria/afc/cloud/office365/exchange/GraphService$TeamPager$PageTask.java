/*
 * Lets the task runner fetch one page of teams for GraphService$TeamPager by calling the service's
 * listTeams.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListGroupsResponse;

/**
 * Task for GraphService$TeamPager. sSkipToken is read from the iterator when it executes, so the current
 * token is used.
 */
class GraphService$TeamPager$PageTask extends GraphTask
{
	final GraphService$TeamPager iterator;

	public ListGroupsResponse listTeams()
	{
		// listTeams reports failures as CloudRuntimeException, so nothing is declared. A null or
		// empty token requests the first page.
		return iterator.service.listTeams(iterator.sSkipToken);
	}

	@Override
	public Object execute()
	{
		return listTeams();
	}

	GraphService$TeamPager$PageTask(GraphService$TeamPager outer)
	{
		iterator = outer;
	}
}
