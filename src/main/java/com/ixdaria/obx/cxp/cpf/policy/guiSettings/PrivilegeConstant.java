/*
 * Lists the GUI privileges. Each constant's ID is its enum name, so renaming a constant changes
 * the ID that policy keys must carry.
 */
package com.ixdaria.obx.cxp.cpf.policy.guiSettings;

/**
 * The GUI privileges a policy can set (a Privilege key names one by its ID).
 */
public interface PrivilegeConstant
{
	enum Privilege
	{
		Backup, Restore, BackupSets, Settings, Report, Utilities, Information, Profile, Language, Help, Advertisement,
		SocialMediaFacebook, SocialMediaLinkedIn, SocialMediaTwitter, SocialMediaYouTube,
		NewBackupSetDestination, DeduplicationSettings, BackupSetLevelDeduplicationSettings;

		/** The ID a Privilege key carries for this privilege. */
		public String getID()
		{
			return name();
		}
	}
}
