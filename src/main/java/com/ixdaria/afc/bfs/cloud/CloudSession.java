/*
 * Base for a storage manager's session: subclasses supply flushing and keep-alive, and the
 * settings given at construction are kept for the session's life.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.cloud.CloudSettings;

/**
 * The session a storage manager works in: its event sink and the periodic upkeep of the
 * connection. A manager without a session returns null from getSession.
 */
public abstract class CloudSession
{
	/**
	 * Set once in the constructor; getCloudSettings always hands back this same object.
	 */
	private final CloudSettings settings;

	protected CloudSession(CloudSettings settings)
	{
		this.settings = settings;
	}

	public final CloudSettings getCloudSettings()
	{
		return settings;
	}

	/**
	 * Writes what the session has buffered.
	 */
	public abstract void flush() throws java.io.IOException;

	/**
	 * Keeps the connection of the session open.
	 */
	public abstract void keepAlive() throws java.io.IOException;
}
