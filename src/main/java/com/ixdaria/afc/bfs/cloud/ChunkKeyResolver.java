/*
 * Lets the writers and readers of chunked files share one naming scheme per destination, and lets
 * a transfer check for cancellation.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * Says where the chunks of a backup file are kept on a destination, and whether the transfer was
 * cancelled.
 */
public interface ChunkKeyResolver
{
    /**
     * Path of the chunk with this index (0 for a file written whole).
     */
    String resolveKey(BackupFile backupFile, int chunkIndex);

    /**
     * Same path as resolveKey, under the name the reading side uses.
     */
    String getChunkKey(BackupFile backupFile, int chunkIndex);

    /**
     * ChunkedOutputStream checks this on every pass of a write and while waiting for a buffer.
     */
    boolean isCancelled();
}
