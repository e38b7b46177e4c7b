/*
 * Copies a jets3t bucket into a GcsBucket, keeping its name, creation date and owner. The location
 * is copied only when the source knows it; otherwise it stays as the null given to the
 * constructor. A null bucket gives null.
 */
package com.ixdaria.afc.cloud.gcs;

import org.jets3t.service.model.GSBucket;
import org.jets3t.service.model.StorageBucket;

/**
 * A bucket of Google Cloud Storage.
 */
public class GcsBucket extends GSBucket
{
	public GcsBucket(String name, String location)
	{
		super(name, location);
	}

	static GcsBucket of(StorageBucket bucket)
	{
		if (bucket == null) {
			return null;
		}
		GcsBucket result = new GcsBucket(bucket.getName(), null);
		result.setCreationDate(bucket.getCreationDate());
		result.setOwner(bucket.getOwner());
		if (bucket.isLocationKnown()) {
			result.setLocation(bucket.getLocation());
		}
		return result;
	}
}
