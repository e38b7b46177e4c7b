/*
 * Exposes a destination's name and its type's name for a list row.
 */
package com.ixdaria.obcs;

/** A row of a destination list: the destination's name and the name of its type. */
public interface DestinationItem
{
	String getName();

	String getTypeName();
}
