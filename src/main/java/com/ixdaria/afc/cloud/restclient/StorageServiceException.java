/*
 * Failure of a storage service operation; being a RestClientException, and so an IOException, it
 * is caught by either handler.
 */
package com.ixdaria.afc.cloud.restclient;

/**
 * Failure of an operation of a storage service (AbstractStorageService and its subclasses).
 */
public class StorageServiceException extends RestClientException
{
	public StorageServiceException(String message)
	{
		super(message);
	}

	public StorageServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
