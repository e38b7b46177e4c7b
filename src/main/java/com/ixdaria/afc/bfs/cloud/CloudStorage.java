/*
 * Defines a CloudItem subtype with no added state or behaviour.
 */
package com.ixdaria.afc.bfs.cloud;

public class CloudStorage extends CloudItem
{
	public CloudStorage(String sRelPath) 
	{
		// Path is passed unchanged to CloudItem.
		super(sRelPath);
	}
}
