package com.ixdaria.afc.cloud.obs;

import com.ixdaria.obx.cxp.cloud.ServerSettings;

/**
 * Reaches the backup server over the network, at the server that the profile names.
 */
public class RemoteObsManager implements ObsManager
{
	private final ServerSettings server;

	public RemoteObsManager(ServerSettings server)
	{
		this.server = server;
	}

	public final ServerSettings getServer()
	{
		return server;
	}
}
