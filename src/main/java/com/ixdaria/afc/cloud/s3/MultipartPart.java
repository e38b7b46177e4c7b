/*
 * S3 object type that stores a file time as a metadata string and reads it back, falling back to
 * the server's Last-Modified; of copies an existing object's key, bucket and metadata into this
 * type.
 */
package com.ixdaria.afc.cloud.s3;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.jets3t.service.model.S3Object;
import org.jets3t.service.model.StorageObject;

/**
 * An S3 object (or one part of a multipart upload) that carries the file's own modification time
 * in its metadata, because S3 sets an object's Last-Modified to the upload time.
 */
public final class MultipartPart extends S3Object
{
	/**
	 * Metadata name under which setLastModified stores the milliseconds as decimal text.
	 */
	static final String LAST_MODIFIED = "Last-Modified-Ixdaria";

	public MultipartPart(String key)
	{
		super(key);
	}

	public MultipartPart(String key, byte[] data) throws NoSuchAlgorithmException, IOException
	{
		super(key, data);
	}

	/**
	 * Copies key and metadata (not the data stream) of a listed or fetched object.
	 */
	public static MultipartPart of(StorageObject object)
	{
		MultipartPart part = new MultipartPart(object.getKey());
		part.setBucketName(object.getBucketName());
		// Replaces any metadata of the new object with the source's map.
		part.replaceAllMetadata(object.getMetadataMap());
		return part;
	}

	public static MultipartPart fromObjectDetails(StorageObject object)
	{
		return of(object);
	}

	/**
	 * The stored modification time, else the object's Last-Modified, else 0.
	 */
	public long getLastModified()
	{
		Object value = getMetadata(LAST_MODIFIED);
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		// Example: stored text " 12345 " trims and parses to 12345; text such as "abc" falls
		// through to the server time, and with no server time either the result is 0.
		if (value != null) {
			try {
				return Long.parseLong(value.toString().trim());
			} catch (NumberFormatException e) {
				// not written by setLastModified; fall back to the server time
			}
		}
		Date date = getLastModifiedDate();
		return date == null ? 0L : date.getTime();
	}

	public long getLastModifiedTime()
	{
		return getLastModified();
	}

	public void setLastModified(long time)
	{
		addMetadata(LAST_MODIFIED, Long.toString(time));
	}
}
