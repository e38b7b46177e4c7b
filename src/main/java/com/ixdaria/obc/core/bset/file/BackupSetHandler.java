package com.ixdaria.obc.core.bset.file;

/**
 * The handler of an application set that its backup command is handed (the Lotus set's backup):
 * the command takes it as the set's file accessor and casts it to the kind it needs.
 */
public interface BackupSetHandler extends FileAccessor
{
}
