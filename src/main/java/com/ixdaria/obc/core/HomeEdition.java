package com.ixdaria.obc.core;

import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.ProfileType;
import com.alrero.backupcmd.BackupUtil;

/**
 * <p>
 * OBC home version
 * </p>
 * 
 */
public class HomeEdition extends LiteEdition
{
	public HomeEdition()
	{
	}

	/**
	 * @inheritDoc
	 */
	public String getEditionName()
	{
		return localize("Acme Backup Home", "\u300C\u793A\u4F8B\u5907\u4EFD\u300D\u5BB6\u7528\u7248",
						"\u300C\u793A\u4F8B\u5099\u4EFD\u300D\u5BB6\u7528\u7248");
	}

	/**
	 * @inheritDoc
	 */
	public String getCode()
	{
		// HomeEdition is also what Edition.forCode returns for any unknown or null code.
		return "cbh";
	}

	/**
	 * @inheritDoc
	 */
	public final boolean allowsLocalBackup()
	{
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public final boolean allowsCloudStorage()
	{
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public final boolean allowsSchedule()
	{
		return false;
	}


	// UI related details
	static
	{
		BackupUtil.parseColor("37B34A");
		BackupUtil.parseColor("004F26");
	}
	
	/**
	 * Only the file backup set type. This one array is handed to every caller.
	 */
	private static final ProfileType[] profiles2 = new ProfileType[]
	{
			BackupSetType.FILE
	};

	/**
	 * Returns all the profile types supported by this product/edition.
	 * 
	 * @return constant array of ProfileType implementations.
	 */
	public final ProfileType[] getProfiles()
	{
		return profiles2;
	}

}
