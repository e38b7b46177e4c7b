/*
 * Static helpers over the current profile's backup sets, found through
 * ProfileHandler.getCurrentProfile or the AppConfig in AppContextHolder. loadBackupSets gives
 * screens copies to edit, and saveBackupSets puts the edited list back into the profile in memory,
 * dropping sets whose IDs are gone; ProfileStore.save is a separate step that writes the profile
 * out. Other helpers build new sets, add a default schedule and ask the user, through a confirm
 * dialog, to grant a Microsoft 365 application's permissions.
 */
package com.ixdaria.alrero.ui;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.DailySchedule;
import com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup-set helpers of the client screens: the sets of a profile, whether a set has unsaved
 * changes, and whether a set stands outside the current profile.
 */
public final class BackupSetUtil
{
	private BackupSetUtil()
	{
	}

	/** The backup sets of the profile (a copy of its list), or null for a null profile or list. */
	public static List<BackupSet> getBackupSets(UserProfile profile)
	{
		// The result is a new ArrayList, so adding or removing entries in it does not alter the
		// list the profile returned; the BackupSet elements themselves are shared, not copied.
		ArrayList sets = profile == null ? null : profile.getBackupSets();
		return sets == null ? null : new ArrayList<BackupSet>(sets);
	}

	/** True when a value of the set was changed since it was built or read. */
	public static boolean needsSave(BackupSet backupSet)
	{
		return backupSet != null && backupSet.isModified();
	}

	/**
	 * True when a profile is loaded and does not hold the set (by ID), e.g. a set read from
	 * elsewhere: the profile's policies do not govern it.
	 */
	public static boolean isOrphanBackupSet(BackupSet backupSet)
	{
		if (backupSet == null)
		{
			return false;
		}
		UserProfile profile = ProfileHandler.getCurrentProfile();
		// An index below 0 means no set in the profile has this ID. With no profile loaded the
		// answer is false, so no set counts as an orphan then.
		return profile != null && User.indexOfBackupSet(profile.getBackupSets(), backupSet.getId()) < 0;
	}

	/**
	 * A new set of the given type ("FILE", or "Office 365 Exchange Online" with its settings) for
	 * the current profile, named after the count of its sets; null without a profile.
	 */
	public static BackupSet createBackupSet(String type)
	{
		AppConfig config = AppContextHolder.getAppConfig();
		UserProfile profile = config == null ? null : config.getUserProfile();
		if (profile == null)
		{
			return null;
		}
		BackupSet set = new BackupSet(config.getProjectInfo());
		set.setType(type);
		// Example: with two sets in the profile, the new set is named the BACKUP_SET message
		// followed by -3.
		set.setName(UiMessages.bundle.getMessage("BACKUP_SET") + "-" + (profile.getBackupSets().size() + 1));
		// Only this type gets application settings; a FILE set or any other type is left without
		// them.
		if ("Office 365 Exchange Online".equals(type))
		{
			set.setApplicationSettings(new Office365ExchangeOnlineSettings());
		}
		return set;
	}

	/** Copies of the current profile's sets (empty without a profile). */
	public static List<BackupSet> loadBackupSets()
	{
		// Each set is copied, so a screen can edit both the list and the sets in it without
		// touching the profile until saveBackupSets.
		List<BackupSet> sets = new ArrayList<BackupSet>();
		List<BackupSet> current = getBackupSets(ProfileHandler.getCurrentProfile());
		if (current != null)
		{
			for (BackupSet set : current)
			{
				sets.add(set.copy());
			}
		}
		return sets;
	}

	/** The given sets become the current profile's sets (in memory; ProfileStore.save stores them). */
	public static void saveBackupSets(List<BackupSet> sets)
	{
		UserProfile profile = ProfileHandler.getCurrentProfile();
		if (profile == null || sets == null)
		{
			return;
		}
		// The caller's sets, taken into a separate list before the profile is changed, serve as
		// the IDs to keep.
		ArrayList<BackupSet> kept = new ArrayList<BackupSet>(sets);
		// Loops over a copy of the profile's list, so removeBackupSet can change that list while
		// the loop runs.
		for (BackupSet old : new ArrayList<BackupSet>(profile.getBackupSetList()))
		{
			if (User.indexOfBackupSet(kept, old.getId()) < 0)
			{
				profile.removeBackupSet(old);
			}
		}
		// Every given set is then handed to addBackupSet in the caller's order, including sets
		// whose IDs the profile already holds.
		for (BackupSet set : sets)
		{
			profile.addBackupSet(set);
		}
	}

	/** A set without a schedule gets the daily one (20:00), run by this computer. */
	@SuppressWarnings("unchecked")
	public static void updateSchedule(AppFrame frame, java.awt.Color color, BackupSet set)
	{
		// Only a set with an empty schedule list is filled; a set with any schedule keeps it
		// unchanged. The 20 and 0 are the hour and minute of the daily run.
		if (set.getScheduleSettings().getScheduleList().isEmpty())
		{
			set.getScheduleSettings().getDailySchedules().add(new DailySchedule("Daily-Schedule", 20, 0, -1, false));
		}
	}

	/** A Microsoft 365 (Office 365 Exchange Online) set. */
	public static boolean isOffice365Set(BackupSet set)
	{
		return set != null && "Office 365 Exchange Online".equals(set.getType());
	}

	/** The tenant's administrator grants the application of the account (as grantAppPermission). */
	public static com.ixdaria.afc.cloud.CloudAccount validateAccount(AppFrame frame, java.awt.Component owner,
		com.ixdaria.afc.cloud.CloudAccount account, String endpoint)
	{
		return grantAppPermission(frame, null, account, endpoint);
	}

	/**
	 * Asks the tenant's administrator to grant the permissions of the application registered for
	 * the account (its client id). The account comes back when granted; null when refused or when
	 * the account holds no registered client id and secret.
	 */
	public static com.ixdaria.afc.cloud.CloudAccount grantAppPermission(AppFrame frame, java.awt.Color color,
		com.ixdaria.afc.cloud.CloudAccount account, String tenant)
	{
		// With a null account, or one whose isPermissionUpdated is false, the user is not asked
		// and null comes back.
		if (account == null || !account.isPermissionUpdated())
		{
			return null;
		}
		com.ixdaria.alrero.uicomponent.ConfirmDialog dialog = new com.ixdaria.alrero.uicomponent.ConfirmDialog(frame);
		if (color != null)
		{
			dialog.setColor(color);
		}
		// The question text is the MS365_GRANT_APP_PERMISSION_MSG entry filled with the account's
		// application client ID and the tenant.
		dialog.addMessage(javax.swing.JOptionPane.QUESTION_MESSAGE,
			com.ixdaria.obcs.ErrorMessages.instance.getMessage("MS365_GRANT_APP_PERMISSION_MSG", account.getAppClientId(), tenant), true);
		// Any answer other than YES gives null.
		return dialog.showDialog() == com.ixdaria.obx.ui.BasicConfirmController.OPTION.YES ? account : null;
	}
}
