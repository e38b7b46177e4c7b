package com.ixdaria.obc.core.profile;

/**
 * Marks an index of a backup set's files kept on the backup server (as opposed to one kept on a
 * destination).
 */
public interface IRemoteIndex
{
}
