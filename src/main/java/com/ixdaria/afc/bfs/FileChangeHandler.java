package com.ixdaria.afc.bfs;

/**
 * Receives the changes a backup run's scan finds (new, updated, deleted, moved entries) and turns
 * them into file tasks.
 */
public interface FileChangeHandler
{
}
