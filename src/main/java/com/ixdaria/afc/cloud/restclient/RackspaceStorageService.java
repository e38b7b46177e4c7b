/*
 * Adds region handling to the OpenStack storage client: authenticate runs the inherited login,
 * then reports the session's default region, and setLocation points later requests at the URL the
 * session gives for the chosen region.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.AbstractRemoteAccessInfo;
import com.ixdaria.afc.cloud.RackspaceLocation;

/**
 * The Rackspace Cloud Files storage service: OpenStack Swift requests, authenticated by an
 * IdentitySession, at the endpoint of the chosen location.
 */
public final class RackspaceStorageService extends OpenStackStorageService
{
	private final IdentitySession identity;

	public RackspaceStorageService(IdentitySession identity, AbstractRemoteAccessInfo access)
	{
		super(identity, access, null, 0, true);
		this.identity = identity;
	}

	@Override
	public TokenResponse authenticate() throws StorageServiceException
	{
		super.authenticate();
		return new TokenResponse(identity.getDefaultRegion());
	}

	/**
	 * Sends the storage requests to the endpoint of this location.
	 */
	public void setLocation(RackspaceLocation location)
	{
		// The region is switched before the URL is read, so the storage URL taken is the one the
		// session gives after the switch.
		identity.useRegion(location.getCode());
		storageUrl = identity.getStorageUrl();
	}
}
