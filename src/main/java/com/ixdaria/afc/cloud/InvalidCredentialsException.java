/*
 * Adds the kind of storage for cases without an access info.
 */
package com.ixdaria.afc.cloud;


/**
 * The storage rejected the credentials (of an access info, or of a kind of storage).
 */
public class InvalidCredentialsException extends InvalidCredentialException
{
	public InvalidCredentialsException(IAccessInfo accessInfo, Throwable cause)
	{
		super(accessInfo, cause);
	}

	public InvalidCredentialsException(CloudType cloudType, Throwable cause)
	{
		// This path leaves getAccessInfo null and is the only one that sets cloudType; the other
		// constructor leaves it null.
		super(null, cause);
		this.cloudType = cloudType;
	}

	private CloudType cloudType;

	public final CloudType getCloudType()
	{
		return cloudType;
	}
}
