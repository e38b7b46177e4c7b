/*
 * Holds the settings for an Exchange mailbox-level backup. It adds no fields to the shared state
 * kept by AbstractApplicationSettings, only a version set at construction. Every copy method ends
 * in copyFrom: createDefault, copy and clone build a new instance and have this object's state
 * written into it, and copyTo writes into a target the caller supplies.
 */
package com.ixdaria.obx.cxp.cloud;

public class MSExMailboxSettings extends AbstractApplicationSettings
{
	public MSExMailboxSettings()
	{
		// Delegates with an empty version so both constructors register the same context string.
		this("");
	} // MSExMailboxSettings constructor ends
	
	public MSExMailboxSettings(String version)
	{
		super("com.ixdaria.obx.cxp.cloud.MSExMailboxSettings");
		setVersion(version);
	} // MSExMailboxSettings constructor ends
	
	// ***********************************************************************
	// PUBLIC METHODS
	// ***********************************************************************
	
	public boolean equals(Object obj)
	{
		if (!super.equals(obj)) return false;
		// The type check runs after the base comparison, so the shared state and the class alone
		// decide equality.
		if (!(obj instanceof MSExMailboxSettings)) return false;
		return true;
	} // equals ends
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Microsoft Exchange Mail Level Settings: ");
		sb.append("Version = ").append(version);
		return sb.toString();
	} // toString ends
	
	// ***********************************************************************
	// Common
	// ***********************************************************************
	
	public final MSExMailboxSettings createDefault()
	{
		MSExMailboxSettings mseMailbox = new MSExMailboxSettings();
		// The result carries this object's state, not defaults, because the blank instance only
		// serves as the target that copyFrom overwrites.
		return copyFrom(mseMailbox);
	} // createDefault ends
	
	/**
	 * Writes this object's state into the argument and returns the argument. A null argument
	 * yields a new copy, and a target of another settings type throws RuntimeException.
	 */
	private MSExMailboxSettings copyFrom(AbstractApplicationSettings appSettings)
	{
		if (appSettings == null)
			return createDefault();
		if (!(appSettings instanceof MSExMailboxSettings))
			throw new RuntimeException("Incompatible type for cloning, MSExMailboxSettings object is required.");
		MSExMailboxSettings mseMailbox = (MSExMailboxSettings) appSettings;
		super.copyTo(mseMailbox);
		return mseMailbox;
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
	
} // MSExMailboxSettings ends
