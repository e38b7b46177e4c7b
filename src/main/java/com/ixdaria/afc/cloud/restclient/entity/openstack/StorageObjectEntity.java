/*
 * Jackson bean for one row of a Swift container listing; object rows and pseudo-folder rows share
 * this type.
 */
package com.ixdaria.afc.cloud.restclient.entity.openstack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One row of a Swift container listing with format=json: an object (name, bytes, last_modified)
 * or, with a delimiter, a pseudo folder (subdir only).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StorageObjectEntity
{
	private String name;
	/**
	 * Set only on pseudo-folder rows, which carry no name, so a non-null subdir marks a folder.
	 */
	private String subdir;
	/**
	 * Zero for pseudo-folder rows and whenever the JSON has no size.
	 */
	private long bytes;
	private String hash;
	private String content_type;
	/**
	 * Kept as the service's text; nothing here parses it into a time.
	 */
	private String last_modified;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSubdir() { return subdir; }
	public void setSubdir(String subdir) { this.subdir = subdir; }
	public long getBytes() { return bytes; }
	public void setBytes(long bytes) { this.bytes = bytes; }
	public String getHash() { return hash; }
	public void setHash(String hash) { this.hash = hash; }
	public String getContent_type() { return content_type; }
	public void setContent_type(String content_type) { this.content_type = content_type; }
	public String getLast_modified() { return last_modified; }
	public void setLast_modified(String last_modified) { this.last_modified = last_modified; }
}
