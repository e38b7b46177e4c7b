/*
 * Pairs the name and attributes given to FileAttribute with an object path, which
 * OpenStackStorage.FileCache.addFile uses as the cache key.
 */
package com.ixdaria.afc.cloud.openstack;

import com.ixdaria.afc.cloud.FileAttribute;

/**
 * The attributes of an uploaded object together with its object path in the container (the key
 * the storage caches it under).
 */
class OpenStackFileAtttribute extends FileAttribute
{
	final String path;

	OpenStackFileAtttribute(String path, String name, FileAttribute attribute)
	{
		super(name, attribute);
		this.path = path;
	}
}
