package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * Specifies the software update settings.
 */
public class SoftwareUpdateSettings extends Key
{
	/**
	 * whether software update is enabled
	 */
	private boolean enabled;
	
	/**
	 * Constructs a software update settings key.
	 */
	public SoftwareUpdateSettings()
	{
		// Software update defaults to enabled.
		this(true);
	}
	
	/**
	 * Constructs a software update settings key.
	 *
	 * @param enabled software update enable/disable
	 */
	public SoftwareUpdateSettings(boolean enabled)
	{
		super("com.ixdaria.obx.cxp.cloud.SoftwareUpdateSettings");
		// Only one instance of this key is allowed.
		setAllowMultiple(false);
		this.enabled = enabled;
	}
	
	
	protected void preWrite()
	{
		// Old values are cleared first, so only the current "enable" value is written.
		clearValues();
		updateValue("enable", enabled);
	}
	
	protected void postRead() throws ConfigException
	{
		// Read back from the same "enable" value that preWrite writes.
		enabled = getBooleanValue("enable");
	}
	
	/**
	 * Compares this software update settings key with the given object for equality.
	 *
	 * @param obj the object to be compared
	 * @return true if the given object represents the software update settings key's equivalent to this object; false otherwise
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || obj instanceof SoftwareUpdateSettings == false)
		{
			return false;
		}
		
		SoftwareUpdateSettings value = (SoftwareUpdateSettings) obj;
		if (this.enabled != value.enabled)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Retrieves a string representation of this object's settings.
	 *
	 * @return the software update settings in string format
	 */
	public String toString()
	{
		return new StringBuffer("Software Update Settings: Enabled = ")
		.append(enabled)
		.toString();
	}
	
	/**
	 * Creates a copy of these software update settings.
	 *
	 * @return a new object with the settings of this one
	 */
	public final SoftwareUpdateSettings copy()
	{
		return copyInto(new SoftwareUpdateSettings());
	}
	
	/**
	 * Copies the software update settings of this object into the given object.
	 *
	 * @param value the software update settings to copy into
	 * @return the resultant software update settings object
	 */
	public final SoftwareUpdateSettings copyInto(SoftwareUpdateSettings value)
	{
		if (value == null)
		{
			// A null target gets a new copy. Otherwise the allow-multiple flag and the enabled
			// flag are copied into the given object.
			return copy();
		}
		value.setAllowMultiple(isAllowMultiple());
		value.enabled = enabled;
		return value;
	}
	
	public Object clone()
	{
		return copy();
	}
}
