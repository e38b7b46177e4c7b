/*
 * Exposes CloudSettings under another name, adding nothing. It has no user or client id.
 */
package com.ixdaria.afc.cloud;

/**
 * The event dispatcher of a storage manager (its debug, info, warning and error events and the
 * interrupt request), under the name the cached managers and the panels use.
 */
public class CloudContext extends CloudSettings
{
	public CloudContext()
	{
	}
}
