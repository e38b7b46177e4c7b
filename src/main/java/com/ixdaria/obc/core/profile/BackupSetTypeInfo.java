/*
 * Holds one immutable backup set type description, with all three values fixed at construction.
 */
package com.ixdaria.obc.core.profile;

/**
 * One backup set type: its stored name, the resource key of its label, and whether this platform
 * supports it.
 */
public final class BackupSetTypeInfo implements ProfileType
{
	private final String displayName;
	private final String resourceKey;
	private final boolean supported;

	public BackupSetTypeInfo(String displayName, String resourceKey, boolean supported)
	{
		this.displayName = displayName;
		this.resourceKey = resourceKey;
		this.supported = supported;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getResourceKey()
	{
		return resourceKey;
	}

	public boolean isSupported()
	{
		return supported;
	}

	/**
	 * Lists and logs show the stored name, not the label behind the resource key.
	 */
	public String toString()
	{
		return displayName;
	}
}
