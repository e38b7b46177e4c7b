package com.ixdaria.alrero.ui;

/** Why a destination's access can't be saved to a backup set. */
public enum AccessError
{
	/** Another destination of the set already stores to the same place (or the same account). */
	DUPLICATE_DESTINATION
}
