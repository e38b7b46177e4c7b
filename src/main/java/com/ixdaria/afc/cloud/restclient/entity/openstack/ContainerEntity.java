/*
 * Jackson bean for one container in a Swift account listing: its name, the number of objects in it
 * and their total bytes.
 */
package com.ixdaria.afc.cloud.restclient.entity.openstack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One container of a Swift account listing (GET /v1/{account}?format=json).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerEntity
{
	private String name;
	/**
	 * Zero when the JSON omits it.
	 */
	private long count;
	private long bytes;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getCount() { return count; }
	public void setCount(long count) { this.count = count; }
	public long getBytes() { return bytes; }
	public void setBytes(long bytes) { this.bytes = bytes; }
}
