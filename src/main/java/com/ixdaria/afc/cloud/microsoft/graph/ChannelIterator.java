/*
 * Keeps a start address for a channel listing; a subclass reads it back through getStartUrl when
 * it requests the first page.
 */
package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.microsoft.graph.resource.Channel;

/**
 * Pages through the channels of a team; the subclass requests each page.
 */
public abstract class ChannelIterator extends ResourceIterator<Channel>
{
	protected String sStartUrl;

	public ChannelIterator(String sStartUrl)
	{
		this.sStartUrl = sStartUrl;
	}

	public String getStartUrl()
	{
		return sStartUrl;
	}
}
