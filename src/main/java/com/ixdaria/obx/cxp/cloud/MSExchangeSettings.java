/*
 * Holds Exchange server backup settings: the version kept by the base class plus a flag for
 * whether system state is backed up. The flag goes to the stored configuration in preWrite and
 * comes back in postRead under the key backup-system-state, and both equals and toString include
 * it. As in the sibling settings classes, createDefault, copy, clone and copyTo all lead to
 * copyFrom, which writes this object's state into a target instance.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;

public class MSExchangeSettings extends AbstractApplicationSettings
{
	private boolean backupSystemState;

	public MSExchangeSettings()
	{
		// Defaults are an empty version and the system-state flag off.
		this("", false);
	} // MSExchangeSettings constructor ends

	public MSExchangeSettings(String version, boolean backupSystemState)
	{
		super("com.ixdaria.obx.cxp.cloud.MSExchangeSettings");
		setVersion(version);
		this.backupSystemState = backupSystemState;
	} // MSExchangeSettings constructor ends

	// ***********************************************************************
	// PUBLIC METHODS
	// ***********************************************************************

	public final boolean getBackupSystemState()
	{
		return backupSystemState;
	}

	protected void preWrite()
	{
		super.preWrite();
		// Calls the base first so the shared keys are staged before this class adds its flag. The
		// key must match the one postRead reads.
		updateValue("backup-system-state", getBackupSystemState());
	}

	protected void postRead() throws ConfigException
	{
		super.postRead();
		// Runs after the base has loaded its values and replaces whatever the constructor set.
		backupSystemState = getBooleanValue("backup-system-state");
	}

	public boolean equals(Object obj)
	{
		if (!super.equals(obj)) return false;
		if (!(obj instanceof MSExchangeSettings)) return false;
		MSExchangeSettings mseSettings = (MSExchangeSettings) obj;
		if (getBackupSystemState() != mseSettings.getBackupSystemState()) return false;

		return true;
	} // equals ends

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Microsoft Exchange Settings: ");
		sb.append("Version = ").append(version).append(", ");
		sb.append("Backup System State = ").append(getBackupSystemState());
		return sb.toString();
	} // toString ends

	// ***********************************************************************
	// Common
	// ***********************************************************************

	public final MSExchangeSettings createDefault()
	{
		MSExchangeSettings mseSettings = new MSExchangeSettings();
		return copyFrom(mseSettings);
	} // createDefault ends

	private MSExchangeSettings copyFrom(AbstractApplicationSettings appSettings)
	{
		if (appSettings == null)
			return createDefault();
		if (!(appSettings instanceof MSExchangeSettings))
			throw new RuntimeException("Incompatible type for cloning, MSExchangeSettings object is required.");
		MSExchangeSettings mseSettings = (MSExchangeSettings) appSettings;
		super.copyTo(mseSettings);
		// The flag is copied by hand after the base copy because the base class does not copy this
		// field. Any field added here needs the same step.
		mseSettings.backupSystemState = this.backupSystemState;
		return mseSettings;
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

} // MSExchangeSettings ends
