/*
 * Wraps an IConstants.Type so that a backup file can record it, by its toString, as its extended
 * type.
 */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.IConstants;

/** What kind of VMware item a backup file holds (its extended type). */
public class VmExtAttrib
{
	private final IConstants.Type type;

	public VmExtAttrib(IConstants.Type type)
	{
		this.type = type;
	}

	public String getExtType()
	{
		return type.toString();
	}
}
