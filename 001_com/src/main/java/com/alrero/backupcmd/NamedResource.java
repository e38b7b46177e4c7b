package com.alrero.backupcmd;

/**
 * A resource with a name.
 */
public class NamedResource
{
	public final String getName() { return null; }
}
