package com.ixdaria.afc.bfs.cloud;

/** A file task that writes to a destination through the bfs cloud manager. */
public interface CloudBackupTask extends Runnable
{
}
