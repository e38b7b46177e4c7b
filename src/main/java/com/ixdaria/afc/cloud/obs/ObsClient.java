/*
 * A package-private RestClient with the default setup. createClient builds one instance and shares
 * it between the storage and the plain service.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.restclient.RestClient;

/**
 * The HTTP client of the backup server (OBS) services, shared by the user and the storage service.
 */
class ObsClient extends RestClient
{
	ObsClient()
	{
		super();
	}
}
