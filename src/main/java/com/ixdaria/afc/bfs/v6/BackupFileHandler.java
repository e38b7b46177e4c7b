package com.ixdaria.afc.bfs.v6;

/**
 * Takes the backup files of a listing (an index rebuilt from a listing of the backup) into an
 * index.
 */
public interface BackupFileHandler
{
}
