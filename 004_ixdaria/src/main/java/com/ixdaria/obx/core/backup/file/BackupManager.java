package com.ixdaria.obx.core.backup.file;

/**
 * The backup manager of a set's application as the set's source pages open it (through
 * BackupManagerFactory): each page takes the manager of its own application.
 */
public interface BackupManager
{
}
