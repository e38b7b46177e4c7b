package com.ixdaria.afc.bfs.cloud;

/**
 * A stream that carries the data of one backup file to or from its destinations.
 */
public interface BackupFileSource
{
    /**
     * Default size of one chunk of a chunked backup file.
     */
    public static final int DEFAULT_CHUNK_SIZE = 32 * 1024 * 1024;
}
