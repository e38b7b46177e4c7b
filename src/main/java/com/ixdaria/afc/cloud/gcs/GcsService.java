/*
 * Extends jets3t's GoogleStorageService so the lookups GcsStorageManager makes return GcsBucket
 * and GcsObject. Each override or fetch method calls the library and passes its result through
 * GcsBucket.of or GcsObject.of, which keep null as null.
 */
package com.ixdaria.afc.cloud.gcs;

import lombok.SneakyThrows;

import org.apache.http.client.CredentialsProvider;
import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.StorageBucket;
import org.jets3t.service.model.StorageObject;

/**
 * The Google Cloud Storage (XML API) client of GcsStorageManager; it hands out buckets and objects
 * as GcsBucket and GcsObject. The endpoint is the service's setting (gsservice.gs-endpoint in the
 * "jets3t.properties.gcs" property set).
 */
public class GcsService extends GoogleStorageService
{
	public GcsService(GcsCredentials credentials) throws ServiceException
	{
		super(credentials);
	}

	public GcsService(GcsCredentials credentials, String invokingApplicationDescription, CredentialsProvider credentialsProvider, Jets3tProperties properties) throws ServiceException
	{
		super(credentials, invokingApplicationDescription, credentialsProvider, properties);
	}

	@Override
	public GcsBucket getBucket(String bucketName) throws ServiceException
	{
		return GcsBucket.of(super.getBucket(bucketName));
	}

	@Override
	public GcsBucket createBucket(StorageBucket bucket) throws ServiceException
	{
		// Only the name and location of the given bucket are used, and the library call's third
		// argument is left null.
		return GcsBucket.of(createBucket(bucket.getName(), bucket.getLocation(), null));
	}

	public String fetchBucketLocation(String bucketName) throws ServiceException
	{
		return getBucketLocation(bucketName);
	}

	public GcsObject fetchObjectDetails(String bucketName, String objectKey) throws ServiceException
	{
		return GcsObject.of(getObjectDetails(bucketName, objectKey));
	}

	public GcsObject getObjectInfo(String bucketName, String objectKey) throws ServiceException
	{
		// The same call as fetchObjectDetails under another name.
		return fetchObjectDetails(bucketName, objectKey);
	}

	/**
	 * Lombok rethrows the library's checked ServiceException without declaring it, so callers get
	 * it as thrown.
	 */
	@SneakyThrows
	public StorageBucket[] fetchAllBuckets()
	{
		return listAllBuckets();
	}
}
