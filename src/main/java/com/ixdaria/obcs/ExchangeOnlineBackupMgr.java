package com.ixdaria.obcs;

import com.ixdaria.obx.core.backup.file.BackupManager;

/**
 * The backup manager of Exchange Online (Microsoft 365) mailboxes: a request task reads the items through it (no part holds its
 * client yet).
 */
public abstract class ExchangeOnlineBackupMgr implements BackupManager
{
}
