/*
 * Callbacks a request task makes around an upload: prepare with the entry and its readers before
 * it goes, notifyStart when it starts, and addTransferredSize with both the total and the raw
 * bytes as they pass.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.util.Locale;

/**
 * Who a request task reports its uploads to: each entry before it goes (with the set, the MAPI
 * and application managers it is read through), its start, and the bytes transferred.
 */
public interface BackupFileHandler
{
	void prepare(BackupFileLocal file, BackupSetType backupSet, MAPIExMessageBackupManager msgBackupMgr, BackupManager backupManager, Locale locale);

	void notifyStart(String type, String name);

	void addTransferredSize(long totalReadSize, long rawReadSize);
}
