package com.ixdaria.afc.bfs;

/**
 * A backup set's file index that backup tasks look files up in (the local copy of the remote
 * index, or the cloud index).
 */
public interface BackupFileIndex
{
}
