package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;

/**
 * Specifies the installation location of the ShadowProtect application.
 */
public class ShadowProtectSettings extends AbstractApplicationSettings
{
	/**
	 * the user-specified ShadowProtect installation location
	 */
	private String installLocation;
	
	/**
	 * Constructs a ShadowProtect settings key.
	 */
	public ShadowProtectSettings()
	{
		this("", "");
	}
	
	/**
	 * Constructs a ShadowProtect settings key.
	 *
	 * @param version version of the application
	 * @param installLocation user-specified installation location
	 */
	public ShadowProtectSettings(String version, String installLocation)
	{
		// Adds the install location to the base application settings and persists it under
		// "install-location".
		super("com.ixdaria.obx.cxp.cloud.ShadowProtectSettings");
		// The version is kept by the base class and set through its setter.
		setVersion(version);
		this.installLocation = installLocation;
	}

	/**
	 * Retrieves the user-specified ShadowProtect installation location.
	 *
	 * @return the ShadowProtect installation location
	 */
	public final String getInstallLocation()
	{
		return installLocation;
	}
	
	protected void preWrite()
	{
		// Base values are written first, then the install location.
		super.preWrite();
		updateValue("install-location", installLocation);
	}
	
	protected void postRead() throws ConfigException
	{
		super.postRead();
		installLocation = getStringValue("install-location");
	}
	
	/**
	 * Compares this ShadowProtect setting with the given object for equality.
	 *
	 * @param obj the object to be compared
	 * @return true if the given object represents an ShadowProtect's settings equivalent to this one; false otherwise
	 */
	public boolean equals(Object obj)
	{
		//checks the super class
		if (!super.equals(obj))
		{
			// The base comparison runs first; the type check and the install location follow.
			return false;
		}
		
		if (obj instanceof ShadowProtectSettings == false)
		{
			return false;
		}
		ShadowProtectSettings setting = (ShadowProtectSettings) obj;
		
		if (!StringSplitter.isEqual(installLocation, setting.installLocation))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Retrieves a string representation of the ShadowProtect setting's settings.
	 *
	 * @return the settings in string format
	 */
	public String toString()
	{
		// The version is read directly from the base class field.
		return new StringBuffer("StorageCraft ShadowProtect Settings: Version = ").append(version).append(", Install Location = ").append(installLocation).toString();
	}
	
	/**
	 * Creates a copy of this ShadowProtect setting.
	 *
	 * @return a new object with the settings of this one
	 */
	private ShadowProtectSettings newDefault()
	{
		return copyOf(new ShadowProtectSettings());
	}
	
	/**
	 * Copies the settings of this ShadowProtect setting into the given object.
	 *
	 * @param src the ShadowProtect setting to copy into
	 * @return the resultant ShadowProtect setting object
	 * @throws RuntimeException if the parameter does not contain a valid ShadowProtectSettings object
	 */
	private ShadowProtectSettings copyOf(AbstractApplicationSettings src)
	{
		if (src == null)
		{
			// A null target gets a new default object filled from this one. Any other settings
			// type throws a RuntimeException.
			return newDefault();
		}
		
		if (src instanceof ShadowProtectSettings == false)
		{
			throw new RuntimeException("Incompatible type for cloning, ShadowProtectSettings object is required.");
		}
		
		ShadowProtectSettings dst = (ShadowProtectSettings) src;
		// Base fields are copied into the target before the install location.
		super.cloneInto(dst);
		dst.installLocation = this.installLocation;
		return dst;
	}
	
	public final AbstractApplicationSettings cloneInto(AbstractApplicationSettings src)
	{
		return copyOf(src);
	}
	
	public final AbstractApplicationSettings copy()
	{
		return newDefault();
	}
	
	public Object clone()
	{
		return newDefault();
	}
}
