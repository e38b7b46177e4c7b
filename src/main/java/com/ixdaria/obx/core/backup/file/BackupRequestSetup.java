/*
 * Supplies a request task with what it works with. BackupRequestTask's constructor reads the set,
 * the event handler and the counters from it, and reads the session context from it only when none
 * is passed.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.Locale;

/**
 * The backup file that a request task uploads for (AbstractBackupFile): it hands each version of
 * the file to a task of its kind, with the set, the job's events and progress counters, and the
 * user's locale.
 */
public interface BackupRequestSetup
{
	BackupSet getBackupSet();

	BackupSetEvent getEventHandler();

	BackupStatUpdater getStatUpdater();

	BackupSessionContext getSessionContext();

	Locale getLocale();
}
