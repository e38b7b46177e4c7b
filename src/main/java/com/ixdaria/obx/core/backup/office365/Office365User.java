/*
 * Immutable value built by Office365BackupManager.toOffice365User from a Graph user.
 */
package com.ixdaria.obx.core.backup.office365;

/**
 * A user of the tenant as a source: the name is the user principal name (the key under
 * "Office 365/Users"); licensed when the user holds at least one licence.
 */
public class Office365User
{
	private final String id;
	private final String name;
	private final String displayName;
	private final boolean licensed;

	/**
	 * No value is checked: a user without a principal name gets a null name, which
	 * Office365Listing then uses as a map key.
	 */
	public Office365User(String id, String name, String displayName, boolean licensed)
	{
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.licensed = licensed;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public boolean isLicensed()
	{
		return licensed;
	}
}
