/*
 * Base for listed entries. It keeps the listing manager and the path, and leaves link handling to
 * subclasses.
 */
package com.ixdaria.afc.cloud;

/**
 * An entry of a cloud folder at a path, of the manager that lists it; the subclass says whether it
 * is a link and to what.
 */
public abstract class CloudEntry
{
	protected final CloudManager cloudManager;

	protected final String path;

	protected CloudEntry(CloudManager cloudManager, String path)
	{
		this.cloudManager = cloudManager;
		this.path = path;
	}

	public abstract boolean isLink();

	public abstract String getLinkTarget();
}
