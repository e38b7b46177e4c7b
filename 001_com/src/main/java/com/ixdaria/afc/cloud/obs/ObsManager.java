package com.ixdaria.afc.cloud.obs;

/**
 * The way a client reaches its backup server's data: through the server over the network
 * (RemoteObsManager).
 */
public interface ObsManager extends ObsTransport
{
}
