package com.ixdaria.afc.bfs;

/**
 * The index of a backup set kept in a block database: the settings its implementations share.
 */
public interface IBackupSetIndex
{
    /** Debug logging of every index, set by the system property com.ixdaria.afc.bfs.debug. */
    boolean DEBUG_ALL = Boolean.getBoolean("com.ixdaria.afc.bfs.debug");

    /** Where an index keeps its block cache; ${top-dir} stands for the index folder. */
    String CACHE_PATH_TEMPLATE = "${top-dir}/cache";
}
