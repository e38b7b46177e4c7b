/*
 * Adapts a destination to a list row, reading the name and type name from it on each call, so the
 * destination must not be null.
 */
package com.ixdaria.obcs;

import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/** The list row of one destination of a backup set. */
public class SimpleDestinationItem implements DestinationItem
{
	private final AbstractDestination destination;

	public SimpleDestinationItem(AbstractDestination destination)
	{
		this.destination = destination;
	}

	public AbstractDestination getDestination()
	{
		return destination;
	}

	public String getName()
	{
		return destination.getName();
	}

	public String getTypeName()
	{
		return destination.getTypeName();
	}
}
