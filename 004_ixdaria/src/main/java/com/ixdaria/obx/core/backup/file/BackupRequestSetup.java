package com.ixdaria.obx.core.backup.file;

/**
 * The backup file that a request task uploads for (AbstractBackupFile): it hands each version of
 * the file to a task of its kind.
 */
public interface BackupRequestSetup
{
}
