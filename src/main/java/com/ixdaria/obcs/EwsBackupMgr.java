package com.ixdaria.obcs;

import com.ixdaria.obx.core.backup.file.BackupManager;

/**
 * The backup manager of Exchange mailboxes read through EWS (Exchange Web Services): a request task reads the items through it (no part holds its
 * client yet).
 */
public abstract class EwsBackupMgr implements BackupManager
{
}
