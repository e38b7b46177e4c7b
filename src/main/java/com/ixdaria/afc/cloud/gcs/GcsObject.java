/*
 * GcsObject.of copies a jets3t object into this class, dropping the service's grouped metadata and
 * turning date headers that arrived as text into dates. setLastModifiedTime stores the file's time
 * as decimal milliseconds under LAST_MODIFIED. getLastModifiedTime reads that value first and
 * falls back to the service's Last-Modified.
 */
package com.ixdaria.afc.cloud.gcs;

import java.util.Date;
import java.util.Map;

import org.jets3t.service.model.GSObject;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.utils.ServiceUtils;

/**
 * An object of Google Cloud Storage that carries the file's own modification time in its
 * metadata ("Last-Modified-Ixdaria", milliseconds); the service's Last-Modified is the upload time.
 */
public class GcsObject extends GSObject
{
	static final String LAST_MODIFIED = "Last-Modified-Ixdaria";

	public GcsObject(String key)
	{
		super(key);
	}

	static GcsObject of(StorageObject object)
	{
		if (object == null) {
			return null;
		}
		GcsObject result = new GcsObject(object.getKey());
		result.setBucketName(object.getBucketName());
		Map<String, Object> metadata = new java.util.HashMap<String, Object>();
		for (Map.Entry<String, Object> e : object.getMetadataMap().entrySet()) {
			// the service's own grouped copies ("__http__", "__complete__"...) are left behind
			if (!e.getKey().startsWith("__")) {
				metadata.put(e.getKey(), e.getValue());
			}
		}
		// Replaces whatever metadata the new object had with the filtered copy.
		result.replaceAllMetadata(metadata);
		// HTTP header names are case-insensitive: a Last-Modified or Date header that came in
		// another case is left as text by the service, so it is read as a date here.
		for (String name : new String[] { "Last-Modified", "Date" }) {
			Object value = result.getMetadata(name);
			if (value instanceof String) {
				result.removeMetadata(name);
				try {
					result.addMetadata(name, ServiceUtils.parseRfc822Date((String) value));
				} catch (java.text.ParseException e) {
					// not a date: left out
				}
			}
		}
		return result;
	}

	/**
	 * The stored modification time, else the service's Last-Modified, else 0.
	 */
	public long getLastModifiedTime()
	{
		Object value = getMetadata(LAST_MODIFIED);
		if (value != null) {
			try {
				// The text is trimmed and read as decimal, so " 1234 " gives 1234. Anything that
				// does not parse falls through to the service's date.
				return Long.parseLong(value.toString().trim());
			} catch (NumberFormatException e) {
				// not written by setLastModifiedTime
			}
		}
		Date date = getLastModifiedDate();
		// 0 when the object carries no date at all.
		return date == null ? 0L : date.getTime();
	}

	public long getLastModified()
	{
		return getLastModifiedTime();
	}

	/**
	 * Adds the entries to the object's metadata.
	 */
	public void setMetadata(Map<String, String> metadata)
	{
		for (Map.Entry<String, String> e : metadata.entrySet()) {
			// Each entry is added to the existing metadata; entries not named in the map stay.
			addMetadata(e.getKey(), e.getValue());
		}
	}

	public void setLastModifiedTime(long time)
	{
		// Stored as decimal text, the form that getLastModifiedTime parses back.
		addMetadata(LAST_MODIFIED, Long.toString(time));
	}
}
