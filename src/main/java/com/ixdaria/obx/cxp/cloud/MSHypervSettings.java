/*
 * Holds the settings for a Hyper-V backup, with only a version and no fields beyond those of
 * AbstractApplicationSettings. createDefault, copy and clone each return a new instance that
 * carries this object's state. copyTo writes that state into a target the caller supplies. All of
 * them go through copyFrom.
 */
package com.ixdaria.obx.cxp.cloud;

public class MSHypervSettings extends AbstractApplicationSettings
{
	public MSHypervSettings()
	{
		this("");
	} // MSHypervSettings constructor ends
	
	public MSHypervSettings(String version)
	{
		super("com.ixdaria.obx.cxp.cloud.MSHypervSettings");
		setVersion(version);
	} // MSHypervSettings constructor ends
	
	// ***********************************************************************
	// PUBLIC METHODS
	// ***********************************************************************
	
	public boolean equals(Object obj)
	{
		if (!super.equals(obj)) return false;
		// Only the class check is added, since there is no own state to compare.
		if (!(obj instanceof MSHypervSettings)) return false;
		return true;
	} // equals ends

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Microsoft Hyper-V Settings: ");
		sb.append("Version = ").append(version);
		return sb.toString();
	} // toString ends
	
	// ***********************************************************************
	// Common
	// ***********************************************************************
	
	public final MSHypervSettings createDefault()
	{
		MSHypervSettings mshSettings = new MSHypervSettings();
		// The new instance is a blank target. copyFrom then overwrites it with this object's
		// values, so the result is a copy, not a set of defaults.
		return copyFrom(mshSettings);
	} // createDefault ends
	
	private MSHypervSettings copyFrom(AbstractApplicationSettings appSettings)
	{
		// A null target falls back to a new copy instead of failing. Any other settings type
		// throws.
		if (appSettings == null)
			return createDefault();
		if (!(appSettings instanceof MSHypervSettings))
			throw new RuntimeException("Incompatible type for cloning, MSHypervSettings object is required.");
		MSHypervSettings mshSettings = (MSHypervSettings) appSettings;
		super.copyTo(mshSettings);
		return mshSettings;
	} // copyFrom ends
	
	public final AbstractApplicationSettings copyTo(AbstractApplicationSettings appSettings)
	{
		return copyFrom(appSettings);
	} // copyTo ends
	
	public final AbstractApplicationSettings copy()
	{
		return createDefault();
	} // copy ends
	
	public Object clone()
	{
		return createDefault();
	} // clone ends
	
} // MSHypervSettings ends
