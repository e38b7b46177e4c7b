package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListGroupsResponse;

/**
 * Task for GraphService$38. sSkipToken is read from the iterator when it executes, so the current
 * token is used.
 */
class GraphService$38$1 extends GraphTask
{
	final GraphService$38 iterator;

	public ListGroupsResponse listTeams()
	{
		return iterator.service.listTeams(iterator.sSkipToken);
	}

	@Override
	public Object execute()
	{
		return listTeams();
	}

	GraphService$38$1(GraphService$38 outer)
	{
		iterator = outer;
	}
}
