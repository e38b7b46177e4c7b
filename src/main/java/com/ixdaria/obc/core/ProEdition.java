/*
 * Professional edition, which Edition.forCode returns for the code "cbp". It returns true from all
 * four allows methods and from isMultiThread. It also supplies the longest list of backup set
 * types, which Edition.hasProfile searches by display name.
 */
package com.ixdaria.obc.core;

import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.ProfileType;
import com.alrero.backupcmd.BackupUtil;

/**
 * <p>
 * OBC professional version
 * </p>
 * 
 */
public final class ProEdition extends Edition
{
	public ProEdition()
	{
	}

	/**
	 * @inheritDoc
	 */
	public final String getEditionName()
	{
		return localize("Acme Backup Pro", "\u300C\u793A\u4F8B\u5907\u4EFD\u300D\u4E13\u4E1A\u7248",
						"\u300C\u793A\u4F8B\u5099\u4EFD\u300D\u5C08\u696D\u7248");
	}

	/**
	 * @inheritDoc
	 */
	public final String getCode()
	{
		// Edition builds its remote paths from this code. For example, getFilePath yields
		// "/obs/cbp1/file/".
		return "cbp";
	}

	/**
	 * @inheritDoc
	 */
	public final boolean allowsLocalBackup()
	{
		return true;
	}

	/**
	 * @inheritDoc
	 */
	public final boolean allowsRemoteRestore()
	{
		return true;
	}

	/**
	 * @inheritDoc
	 */
	public final boolean allowsCloudStorage()
	{
		return true;
	}

	/**
	 * @inheritDoc
	 */
	public final boolean allowsSchedule()
	{
		return true;
	}

	/**
	 * Overrides Edition's default of false.
	 */
	public final boolean isMultiThread()
	{
		return true;
	}


	// UI related details
	static
	{
		BackupUtil.parseColor("0071BB");
		BackupUtil.parseColor("1A5085");
	}

	/**
	 * One static array shared by all instances and returned directly by getProfiles. hasProfile
	 * walks it in this order.
	 */
	private static final ProfileType[] profiles = new ProfileType[]
	{
		BackupSetType.FILE,
		BackupSetType.LOTUS_DOMINO,
		BackupSetType.LOTUS_NOTES, 
		BackupSetType.MS_EXCHANGE,
		BackupSetType.MS_EXCHANGE_MAPI_MAIL, 
		BackupSetType.MS_SQL,
		BackupSetType.MS_SYSTEM_BACKUP,
		BackupSetType.MS_SYSTEM_STATE,
		BackupSetType.MS_HYPERV,
		BackupSetType.MYSQL, 
		BackupSetType.ORACLE,
		BackupSetType.VMWARE
	};
	

	/**
	 * @inheritDoc
	 */
	public final ProfileType[] getProfiles()
	{
		return profiles;
	}
}
