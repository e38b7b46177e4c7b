package com.ixdaria.obc.core;

import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.ProfileType;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.BackupUtil;

/**
 * <p>
 * OBC lite version. Compared with {@link ProEdition} it disallows remote
 * restore and offers fewer backup set types, e.g. no SQL backup.
 * </p>
 * 
 */
public class LiteEdition extends Edition
{
	public LiteEdition()
	{
	}

	/**
	 * @inheritDoc
	 */
	public String getEditionName()
	{
		return localize("Acme Backup Lite", "\u300C\u793A\u4F8B\u5907\u4EFD\u300D\u7B80\u6613\u7248",
						"\u300C\u793A\u4F8B\u5099\u4EFD\u300D\u7C21\u6613\u7248");
	}

	/**
	 * @inheritDoc
	 */
	public String getCode()
	{
		return "cbl";
	}

	/**
	 * @inheritDoc
	 */
	public boolean allowsLocalBackup()
	{
		return true;
	}

	/**
	 * @inheritDoc
	 */
	public final boolean allowsRemoteRestore()
	{
		// This is final, so HomeEdition and FreeEdition also never allow remote restore.
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public boolean allowsCloudStorage()
	{
		return true;
	}

	/**
	 * @inheritDoc
	 */
	public boolean allowsSchedule()
	{
		return true;
	}

	// UI related details
	static
	{
		BackupUtil.parseColor("EC1C24");
		BackupUtil.parseColor("991122");
	}

	/**
	 * getProfiles returns this array itself, not a copy, so a change made through it is seen
	 * everywhere.
	 */
	private static final ProfileType[] profiles = new ProfileType[]
	{
		BackupSetType.FILE,
		BackupSetType.LOTUS_NOTES, 
		BackupSetType.MS_SYSTEM_BACKUP
	};
	/**
	 * @inheritDoc
	 */
	public ProfileType[] getProfiles()
	{
		return profiles;
	}


	/**
	 * Available only when the licensed flag is set, or when both the
	 * evaluation and activated flags are set.
	 */
	public boolean isAvailable()
	{
		// The licensed flag alone, or evaluation together with activated, defers to
		// Edition.isAvailable. Any other combination reports the edition as unavailable.
		if (AppConfig.licensed)
			return super.isAvailable();
		else if (AppConfig.evaluation && AppConfig.activated)
			return super.isAvailable();
		else
			return false;
	}
}
